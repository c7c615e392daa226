package com.norritor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nineoldandroids.animation.ValueAnimator;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** Issue 11: me, another member, follow lists, black list, settings, message settings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

	private Intent mStarted;

	/** Requests in flight (HttpUtils' own list); each test leaves none behind. */
	@SuppressWarnings("unchecked")
	private static java.util.List<Integer> loading() {
		try {
			java.lang.reflect.Field f = HttpUtils.class.getDeclaredField("loadingTask");
			f.setAccessible(true);
			return f.get(null) == null ? new java.util.ArrayList<Integer>() : (java.util.List<Integer>) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The previous test's animations died with its looper's queue; stale ones would stall this test's. */
	@Before
	public void noStaleAnimations() {
		ValueAnimator.clearAllAnimations();
	}

	@After
	public void settle() {
		waitFor(() -> loading().isEmpty());
	}

	/** Logs in through the login screen (the main screen). */
	private static AppActivity login(String phone) {
		LoginActivity l = start(LoginActivity.class);
		type(l, R.id.userid_edittext, phone);
		type(l, R.id.password_edittext, "123456");
		click(l, R.id.login_button1);
		return next(AppActivity.class);
	}

	/** The next screen the app asked for, started as the host starts it (mStarted keeps its intent). */
	private <T extends Activity> T open(Class<T> cls) {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		mStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), mStarted.getComponent().getClassName());
		return Robolectric.buildActivity(cls, mStarted).setup().get();
	}

	/** Hands the finished screen's result back to the screen that asked for it. */
	private void back(Activity caller, Activity done, Intent started) {
		shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** Rows of the list's own adapter. */
	private static int rows(Activity a, int id) {
		return ((HeaderViewListAdapter) list(a, id).getAdapter()).getWrappedAdapter().getCount();
	}

	/** The member scrolls to the end of the list. */
	private static void scrollToEnd(Activity a, int id) {
		PullToRefreshListView p = (PullToRefreshListView) a.findViewById(id);
		ListView lv = p.getRefreshableView();
		p.onScroll(lv, 0, lv.getCount(), lv.getCount());
		p.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View row(Activity a, int id, int index) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the list out
		ListView lv = list(a, id);
		return lv.getChildAt(lv.getHeaderViewsCount() + index - lv.getFirstVisiblePosition());
	}

	private static void png(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	private static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void meShowsProfilePhotosFollowListsAndDeletesAPhoto() throws Exception {
		AppActivity a = login("13800000001");
		click(a, R.id.btn_person);
		waitFor(() -> rows(a, R.id.person_lisview) == 1);
		assertEquals("小红", text(a, R.id.person_text_name));
		assertEquals("2", text(a, R.id.person_text_follow));
		assertEquals("2", text(a, R.id.person_text_follower));

		click(a, R.id.person_view_follow);
		FollowListActivity f = open(FollowListActivity.class);
		waitFor(() -> rows(f, R.id.afollow_listview) == 2);
		assertEquals("我关注的", text(f, R.id.afollow_title));
		click(a, R.id.person_view_follower);
		FollowListActivity fans = open(FollowListActivity.class);
		waitFor(() -> rows(fans, R.id.afollow_listview) == 2);
		assertEquals("关注我的", text(fans, R.id.afollow_title));

		list(a, R.id.person_lisview).performItemClick(row(a, R.id.person_lisview, 0), 1, 0);
		open(ScoreActivity.class);
		click(a, R.id.person_btn_setting);
		assertEquals(1001, ((UserBean) open(SettingActivity.class).getIntent().getSerializableExtra("user")).memberId);

		row(a, R.id.person_lisview, 0).findViewById(R.id.i_pp_btn_delete).performClick();
		toast("图片删除成功！");
		waitFor(() -> rows(a, R.id.person_lisview) == 0);
		assertEquals(0, ApiServer.member("13800000001").firstImage);
	}

	@Test
	public void anotherMemberFollowUnfollowAndFollowers() {
		AppActivity a = login("13800000001");
		click(a, R.id.btn_person);
		click(a, R.id.person_view_follow);
		FollowListActivity f = open(FollowListActivity.class);
		waitFor(() -> rows(f, R.id.afollow_listview) == 2);
		row(f, R.id.afollow_listview, 0).findViewById(R.id.ifollow_avatar).performClick(); // 大海
		UserDetailActivity d = open(UserDetailActivity.class);
		waitFor(() -> rows(d, R.id.auserdetail_lisview) == 1);
		assertEquals("大海", text(d, R.id.text_title));
		assertEquals("已关注", text(d, R.id.auserdetail_btn_follow));

		click(d, R.id.auserdetail_btn_follow);
		toast("已取消");
		assertEquals("+关注", text(d, R.id.auserdetail_btn_follow));
		assertFalse(ApiServer.member("13800000001").follows.containsKey(1002));
		click(d, R.id.auserdetail_btn_follow);
		toast("关注成功");
		assertTrue(ApiServer.member("13800000001").follows.containsKey(1002));

		click(d, R.id.auserdetail_view_follower);
		FollowListActivity his = open(FollowListActivity.class);
		waitFor(() -> rows(his, R.id.afollow_listview) == 1); // 小红 follows 大海
		assertEquals("关注ta的", text(his, R.id.afollow_title));
	}

	@Test
	public void settingsAvatarNicknameSaveAndMenu() throws Exception {
		AppActivity a = login("13800000001");
		click(a, R.id.btn_person);
		click(a, R.id.person_btn_setting);
		SettingActivity s = open(SettingActivity.class);
		assertEquals("小红", text(s, R.id.text_nike));

		click(s, R.id.setting_nickname);
		EditActivity e = open(EditActivity.class);
		Intent edit = mStarted;
		type(e, R.id.aedit_edt, "小红帽");
		click(e, R.id.aedit_text_comfirm);
		back(s, e, edit);
		assertEquals("小红帽", text(s, R.id.text_nike));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(s, R.id.setting_head);
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照");
		Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(s).receiveResult(camera, Activity.RESULT_OK, null);
		CropperActivity c = open(CropperActivity.class);
		Intent crop = mStarted;
		click(c, R.id.btn_acropper);
		back(s, c, crop);
		assertEquals(View.VISIBLE, s.findViewById(R.id.text_comfirm).getVisibility());

		click(s, R.id.text_comfirm);
		waitFor(() -> s.findViewById(R.id.text_comfirm).getVisibility() == View.INVISIBLE);
		ApiServer.Member m = ApiServer.member("13800000001");
		assertEquals("小红帽", m.nickname);
		assertTrue(m.avatar.matches("http://api.appserver.example/files/u\\d+\\.\\w+"));
		assertEquals(m.avatar, DatabaseUtils.readUserInfoFromDB(s, 1001).avatar);

		click(s, R.id.setting_level);
		UserLevelActivity l = open(UserLevelActivity.class);
		assertEquals("http://mp.photo-rating.example/charm/charm-intro.html#memberId=1001",
				shadowOf((WebView) l.findViewById(R.id.aul_webview)).getLastLoadedUrl());
		click(s, R.id.asetting_view_account);
		open(ModifyPwdActivity.class);
		click(s, R.id.asetting_view_black);
		open(BlackListActivity.class);
		click(s, R.id.asetting_view_message);
		MessageSettingActivity ms = open(MessageSettingActivity.class);
		EMChatOptions o = EMChatManager.getInstance().getChatOptions();
		boolean sound = o.getNoticedBySound(), vibrate = o.getNoticedByVibrate();
		click(ms, R.id.amsgset_view_voice);
		click(ms, R.id.amsgset_sb_vibrate);
		assertEquals(!sound, o.getNoticedBySound());
		assertEquals(!vibrate, o.getNoticedByVibrate());
	}

	private static void clickText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			v.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				clickText(((ViewGroup) v).getChildAt(i), text);
	}

	@Test
	public void blackListSwipeToUnblock() {
		ApiServer.member("13800000001").blacks.put(1003, System.currentTimeMillis());
		ApiServer.member("13800000001").blacks.put(1004, System.currentTimeMillis() - 1000);
		AppActivity a = login("13800000001");
		click(a, R.id.btn_person);
		click(a, R.id.person_btn_setting);
		SettingActivity s = open(SettingActivity.class);
		click(s, R.id.asetting_view_black);
		BlackListActivity b = open(BlackListActivity.class);
		waitFor(() -> rows(b, R.id.ablacklist_listview) == 2);
		View r = row(b, R.id.ablacklist_listview, 0);
		assertEquals("青青", ((TextView) r.findViewById(R.id.iblack_text_nike)).getText().toString());
		swipe(r);
		assertTrue(r.findViewById(R.id.iblack_item_left).getLeft() < 0);
		r.findViewById(R.id.iblack_item_right).performClick();
		waitFor(() -> !ApiServer.member("13800000001").blacks.containsKey(1003));
		assertEquals(1, rows(b, R.id.ablacklist_listview));
	}

	private static void swipe(View v) {
		long t = SystemClock.uptimeMillis();
		int y = v.getHeight() / 2, x = v.getWidth() - 20;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unblockFromProfileLeavesNoFollow() {
		ApiServer.member("13800000001").blacks.put(1003, System.currentTimeMillis());
		AppActivity a = login("13800000001");
		UserBean u = new UserBean();
		u.memberId = 1003;
		UserDetailActivity d = Robolectric.buildActivity(UserDetailActivity.class,
				new Intent(a, UserDetailActivity.class).putExtra("user", u)).setup().get();
		waitFor(() -> "已拉黑".equals(text(d, R.id.auserdetail_btn_follow)));
		click(d, R.id.auserdetail_btn_follow);
		toast("已取消");
		assertEquals("+关注", text(d, R.id.auserdetail_btn_follow));
		assertTrue(ApiServer.member("13800000001").blacks.isEmpty());
		click(d, R.id.auserdetail_btn_follow);
		toast("关注成功");
		assertTrue(ApiServer.member("13800000001").follows.containsKey(1003));
	}

	@Test
	public void photosPageToTheEndAndOthersPhotoCannotBeDeleted() throws Exception {
		AppActivity a = login("13800000002");
		File f = new File(a.getCacheDir(), "p.png");
		png(f);
		for (int i = 0; i < 10; i++)
			send(a, 19, "files:image", f.getPath(), "isNewVoice", "0");
		assertFalse(send(a, 14, "imageId", "" + ApiServer.member("13800000001").firstImage));
		click(a, R.id.btn_person);
		waitFor(() -> rows(a, R.id.person_lisview) == 10);
		scrollToEnd(a, R.id.person_lisview);
		waitFor(() -> rows(a, R.id.person_lisview) == 11);
		scrollToEnd(a, R.id.person_lisview); // an empty page: the end
		waitFor(() -> loading().isEmpty());
		scrollToEnd(a, R.id.person_lisview);
		assertTrue(loading().isEmpty()); // no more requests after the end
		assertEquals(11, rows(a, R.id.person_lisview));
	}

	/** One request through the app's client; true when the server took it. */
	private static boolean send(Activity a, int type, String... kv) {
		java.util.List<org.apache.http.NameValuePair> p = new java.util.ArrayList<>();
		for (int i = 0; i < kv.length; i += 2)
			p.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		Boolean[] ok = { null };
		HttpUtils.post(a, type, p, (s, c, t, j, o) -> ok[0] = s && c == 0);
		waitFor(() -> ok[0] != null);
		return ok[0];
	}

	@Test
	public void backNeedsAvatarAndNickname() {
		ApiServer.member("13800000003").nickname = null;
		AppActivity a = login("13800000003");
		SettingActivity s = open(SettingActivity.class); // the main screen asks for the missing profile
		assertTrue(s.getIntent().getBooleanExtra("type", false));
		s.onBack(null);
		toast("请务必上传一个头像且填写一个昵称");
		assertFalse(s.isFinishing());
		click(s, R.id.setting_nickname);
		EditActivity e = open(EditActivity.class);
		Intent edit = mStarted;
		type(e, R.id.aedit_edt, "青青");
		click(e, R.id.aedit_text_comfirm);
		back(s, e, edit);
		click(s, R.id.text_comfirm);
		waitFor(() -> "青青".equals(ApiServer.member("13800000003").nickname));
		waitFor(() -> s.findViewById(R.id.text_comfirm).getVisibility() == View.INVISIBLE);
		s.onBack(null);
		assertTrue(s.isFinishing());
	}
}
