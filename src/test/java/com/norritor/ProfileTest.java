/*
 * Drives the member's own profile, another member's profile, follow lists, the black list,
 * settings and message settings, with Robolectric's native graphics mode. Screens the app asks for
 * are only queued by Robolectric, so open() takes the next started intent, checks its class and
 * builds the activity itself. result() runs a screen that was started for a result, confirms it
 * and passes its result code and intent back to the caller. rows and row read the list's own rows
 * and the laid-out children. drag sends a finger drag for pulls and swipes, and png writes a real
 * image file where a camera or album result should point.
 */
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
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.DatabaseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import server.ApiServer;

/** Me, another member, follow lists, black list, settings and message settings. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

	private static final String ME = "13800000001";
	/**
	 * Intent taken by the latest open(); result() reads it right after open() returns.
	 */
	private Intent mStarted;

	/** The next screen the app asked for, started as the host starts it (mStarted keeps the intent). */
	private <T extends Activity> T open(Class<T> cls) {
		// getNextStartedActivity below also removes the intent from the queue, so each open()
		// takes the next screen asked for, in order.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		mStarted = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(cls.getName(), mStarted.getComponent().getClassName());
		// setup() runs the activity through create, start and resume with the app's own intent.
		return Robolectric.buildActivity(cls, mStarted).setup().get();
	}

	/** Runs the screen the caller started for a result, confirms it, hands the result back. */
	private <T extends Activity> void result(Activity caller, Class<T> cls, int confirm, String text) {
		T done = open(cls);
		Intent started = mStarted;
		if (text != null)
			type(done, R.id.aedit_edt, text);
		click(done, confirm);
		// Passes the result back with the intent the caller started, so its result handler sees
		// its own request.
		shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		// Runs whatever the caller posts after handling the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PullToRefreshListView ptr(Activity a, int id) {
		return (PullToRefreshListView) a.findViewById(id);
	}

	/** Rows of the list's own adapter. */
	private static int rows(Activity a, int id) {
		// Counts only the list's own rows, without the pull header or footer.
		return ((HeaderViewListAdapter) ptr(a, id).getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
	}

	private static View row(Activity a, int id, int index) {
		// Needs a frame before reading children, since only laid-out rows exist as views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the list out
		ListView lv = ptr(a, id).getRefreshableView();
		// Child index is header count plus index minus the first visible position.
		return lv.getChildAt(lv.getHeaderViewsCount() + index - lv.getFirstVisiblePosition());
	}

	/** A finger drag in thirty steps (a pull down from the top, a swipe of a row). */
	private static void drag(View v, int x, int y, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 30; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * dx / 30, y + i * dy / 30, 0));
		// The UP lands at the full distance, 320 ms after the DOWN.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void png(File f) throws Exception {
		f.getParentFile().mkdirs();
		// A 300 x 200 bitmap in one solid colour, written as PNG; mkdirs creates any missing
		// folders first.
		Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	@Test
	public void meProfilePhotosFollowListsAndDelete() {
		AppActivity a = logIn(ME);
		click(a, R.id.btn_person);
		// Member 1001 starts with one photo, one row in the profile list.
		waitFor(() -> rows(a, R.id.person_lisview) == 1);
		assertEquals("小红", text(a, R.id.person_text_name));
		assertEquals("2", text(a, R.id.person_text_follow));
		assertEquals("2", text(a, R.id.person_text_follower));
		click(a, R.id.person_view_follow);
		FollowListActivity f = open(FollowListActivity.class);
		waitFor(() -> rows(f, R.id.afollow_listview) == 2);
		assertEquals("我关注的", text(f, R.id.afollow_title));
		// The profile stays clickable after open(), since built activities do not replace it.
		click(a, R.id.person_view_follower);
		FollowListActivity fans = open(FollowListActivity.class);
		waitFor(() -> rows(fans, R.id.afollow_listview) == 2);
		assertEquals("关注我的", text(fans, R.id.afollow_title));

		// Position 1 is the first photo, since position 0 is the header.
		ptr(a, R.id.person_lisview).getRefreshableView().performItemClick(row(a, R.id.person_lisview, 0), 1, 0);
		open(ScoreActivity.class);
		click(a, R.id.person_btn_setting);
		assertEquals(1001, ((UserBean) open(SettingActivity.class).getIntent().getSerializableExtra("user")).memberId);

		row(a, R.id.person_lisview, 0).findViewById(R.id.i_pp_btn_delete).performClick();
		toast("图片删除成功！");
		// The row stays until its dismiss animation has run.
		waitFor(() -> rows(a, R.id.person_lisview) == 0); // once the dismiss animation is over
		// Deleting the only photo leaves the server with no first image.
		assertEquals(0, ApiServer.member(ME).firstImage);
	}

	@Test
	public void anotherMemberFollowUnfollowFollowersUnblock() {
		AppActivity a = logIn(ME);
		click(a, R.id.btn_person);
		click(a, R.id.person_view_follow);
		FollowListActivity f = open(FollowListActivity.class);
		waitFor(() -> rows(f, R.id.afollow_listview) == 2);
		// Row 0 of the follow list is member 1002, as the follow checks below show.
		row(f, R.id.afollow_listview, 0).findViewById(R.id.ifollow_avatar).performClick();
		UserDetailActivity d = open(UserDetailActivity.class);
		waitFor(() -> rows(d, R.id.auserdetail_lisview) == 1);
		assertEquals("大海", text(d, R.id.text_title));
		assertEquals("已关注", text(d, R.id.auserdetail_btn_follow));
		click(d, R.id.auserdetail_btn_follow);
		toast("已取消");
		assertEquals("+关注", text(d, R.id.auserdetail_btn_follow));
		assertFalse(ApiServer.member(ME).follows.containsKey(1002));
		click(d, R.id.auserdetail_btn_follow);
		toast("关注成功");
		assertTrue(ApiServer.member(ME).follows.containsKey(1002));
		click(d, R.id.auserdetail_view_follower);
		FollowListActivity his = open(FollowListActivity.class);
		waitFor(() -> rows(his, R.id.afollow_listview) == 1);
		assertEquals("关注ta的", text(his, R.id.afollow_title));

		// unblocking (follow code 3) leaves the member neither blocked nor followed
		ApiServer.member(ME).blacks.put(1004, System.currentTimeMillis());
		UserBean u = new UserBean();
		u.memberId = 1004;
		UserDetailActivity b = Robolectric.buildActivity(UserDetailActivity.class,
				new Intent(a, UserDetailActivity.class).putExtra("user", u)).setup().get();
		waitFor(() -> "已拉黑".equals(text(b, R.id.auserdetail_btn_follow)));
		click(b, R.id.auserdetail_btn_follow);
		toast("已取消");
		assertEquals("+关注", text(b, R.id.auserdetail_btn_follow));
		assertTrue(ApiServer.member(ME).blacks.isEmpty() && !ApiServer.member(ME).follows.containsKey(1004));
	}

	@Test
	public void settingsCameraAvatarNicknameSaveAndMenu() throws Exception {
		AppActivity a = logIn(ME);
		click(a, R.id.btn_person);
		click(a, R.id.person_btn_setting);
		SettingActivity s = open(SettingActivity.class);
		click(s, R.id.setting_nickname);
		// The nickname edit screen returns the typed text, which the settings screen shows at
		// once.
		result(s, EditActivity.class, R.id.aedit_text_comfirm, "小红帽");
		assertEquals("小红帽", text(s, R.id.text_nike));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a cancelled camera took no photo: nothing to crop
		click(s, R.id.setting_head);
		// The sheet gives the camera intent it started; a cancelled result must not start the
		// cropper.
		shadowOf(s).receiveResult(sheet("拍照"), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		click(s, R.id.setting_head);
		Intent camera = sheet("拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes the photo to the path the camera intent asked for, before the OK result is
		// delivered.
		png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(s).receiveResult(camera, Activity.RESULT_OK, null);
		result(s, CropperActivity.class, R.id.btn_acropper, null);
		click(s, R.id.text_comfirm);
		// The confirm button hides once the save has been answered.
		waitFor(() -> s.findViewById(R.id.text_comfirm).getVisibility() == View.INVISIBLE);
		ApiServer.Member m = ApiServer.member(ME);
		assertEquals("小红帽", m.nickname);
		// The server stored a new file URL for the avatar.
		assertTrue(m.avatar.matches("http://api.appserver.example/files/u\\d+\\.\\w+"));
		// The local database copy of member 1001 has the same avatar.
		assertEquals(m.avatar, DatabaseUtils.readUserInfoFromDB(s, 1001).avatar);

		click(s, R.id.setting_level);
		assertEquals("http://mp.photo-rating.example/charm/charm-intro.html#memberId=1001",
				shadowOf((WebView) open(UserLevelActivity.class).findViewById(R.id.aul_webview)).getLastLoadedUrl());
		click(s, R.id.asetting_view_account);
		open(ModifyPwdActivity.class);
		click(s, R.id.asetting_view_message);
		MessageSettingActivity ms = open(MessageSettingActivity.class);
		EMChatOptions o = EMChatManager.getInstance().getChatOptions();
		// Reads the current values, so the checks below hold whatever state other tests left.
		boolean sound = o.getNoticedBySound(), vibrate = o.getNoticedByVibrate();
		click(ms, R.id.amsgset_view_voice); // the row
		click(ms, R.id.amsgset_sb_vibrate); // the switch
		assertEquals(!sound, o.getNoticedBySound());
		assertEquals(!vibrate, o.getNoticedByVibrate());
	}

	/** My info screen, opened with my profile, shows my id; a cancelled camera crops nothing. */
	@Test
	public void myInfoScreen() {
		AppActivity a = logIn(ME);
		// Reads member 1001's profile from the local database that the login wrote.
		Intent intent = new Intent(a, UserInfoActivity.class).putExtra("user", DatabaseUtils.readUserInfoFromDB(a, 1001));
		UserInfoActivity u = Robolectric.buildActivity(UserInfoActivity.class, intent).setup().get();
		assertEquals("1001", text(u, R.id.aui_text_id));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(u, R.id.aui_view_head);
		shadowOf(u).receiveResult(sheet("拍照"), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	/** A member without avatar and nickname is held in settings until both are saved; avatar from the album. */
	@Test
	public void settingsHoldUntilAvatarAndNicknameAlbumAvatar() throws Exception {
		// Clearing both fields makes the login hold the member in settings.
		ApiServer.member("13800000003").nickname = null;
		ApiServer.member("13800000003").avatar = null;
		logIn("13800000003");
		SettingActivity s = open(SettingActivity.class);
		assertTrue(s.getIntent().getBooleanExtra("type", false));
		// Back without avatar and nickname keeps the screen open with a toast.
		s.onBack(null);
		toast("请务必上传一个头像且填写一个昵称");
		assertFalse(s.isFinishing());
		click(s, R.id.setting_head);
		Intent album = sheet("从相册选择");
		assertEquals(Intent.ACTION_PICK, album.getAction());
		File picked = new File(s.getCacheDir(), "album/p.png");
		png(picked);
		// The album answers with the picked file's URI, which goes to the cropper.
		shadowOf(s).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		result(s, CropperActivity.class, R.id.btn_acropper, null);
		// The confirm button shows once there is something to save.
		assertEquals(View.VISIBLE, s.findViewById(R.id.text_comfirm).getVisibility());
		click(s, R.id.setting_nickname);
		result(s, EditActivity.class, R.id.aedit_text_comfirm, "青青");
		click(s, R.id.text_comfirm);
		waitFor(() -> s.findViewById(R.id.text_comfirm).getVisibility() == View.INVISIBLE);
		assertEquals("青青", ApiServer.member("13800000003").nickname);
		assertNotNull(ApiServer.member("13800000003").avatar);
		// With both fields saved, back now closes the screen.
		s.onBack(null);
		assertTrue(s.isFinishing());
	}

	/** Two pages of black list; after a pull paging goes on with page 2. Swipe a row open to unblock. */
	@Test
	public void blackListPagesRefreshAndSwipeToUnblock() {
		// Registers numbers 13900000010 to 13900000030, blocked at times 10000 to 30000 ms, so
		// 13900000030 is the latest; 21 entries make pages of 20 and 1.
		for (int i = 10; i < 31; i++) { // 21 more members, registered as their own clients do
			String tel = "139000000" + i;
			register(tel);
			ApiServer.member(ME).blacks.put(ApiServer.member(tel).memberId, 1000L * i);
		}
		AppActivity a = logIn(ME);
		click(a, R.id.btn_person);
		click(a, R.id.person_btn_setting);
		click(open(SettingActivity.class), R.id.asetting_view_black);
		BlackListActivity b = open(BlackListActivity.class);
		int id = R.id.ablacklist_listview;
		waitFor(() -> rows(b, id) == 20);
		scrollToEnd(b, id);
		waitFor(() -> rows(b, id) == 21);
		// A 600 px pull from just below the top reloads page 1 only.
		drag(ptr(b, id), 50, 5, 0, 600);
		waitFor(() -> rows(b, id) == 20);
		scrollToEnd(b, id);
		waitFor(() -> rows(b, id) == 21);

		View r = row(b, id, 0); // the latest blocked
		// A 400 px swipe to the left from near the right edge opens the row's hidden button.
		drag(r, r.getWidth() - 20, r.getHeight() / 2, -400, 0);
		r.findViewById(R.id.iblack_item_right).performClick();
		// Row 0 is the latest blocked member, 13900000030, who is no longer on the server's list.
		waitFor(() -> !ApiServer.member(ME).blacks.containsKey(ApiServer.member("13900000030").memberId));
		assertEquals(20, rows(b, id));
	}

	@Test
	public void myPhotosPageToTheEnd() {
		AppActivity a = logIn("13800000002");
		String session = token("13800000002");
		// The 23 uploads plus the photo already there give the 24 rows asserted below: pages of
		// 10, 10 and 4.
		for (int i = 0; i < 23; i++)
			upload(session);
		click(a, R.id.btn_person);
		int id = R.id.person_lisview;
		waitFor(() -> rows(a, id) == 10);
		// a pull while page 2 is on its way (the server answers once the test lets go of it): page 1
		// afresh, and paging goes on from there
		synchronized (ApiServer.class) {
			scrollToEnd(a, id);
			drag(ptr(a, id), 50, 5, 0, 600);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// Both answers are in before paging goes on.
		waitFor(() -> loading().isEmpty());
		scrollToEnd(a, id);
		scrollToEnd(a, id); // again while page 2 is on its way: no page is skipped
		waitFor(() -> rows(a, id) == 20);
		scrollToEnd(a, id);
		// Page 3 brings the last 4 photos.
		waitFor(() -> rows(a, id) == 24);
		scrollToEnd(a, id); // an empty page: the end
		waitFor(() -> loading().isEmpty());
		scrollToEnd(a, id);
		assertTrue(loading().isEmpty()); // nothing more is asked for
		drag(ptr(a, id), 50, 5, 0, 600);
		// A pull after the end resets paging to page 1.
		waitFor(() -> rows(a, id) == 10);
	}
}
