package com.norritor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.bean.json.CommentItemBean;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.ImageItemBean;
import com.norritor.bean.json.UserBean;
import com.norritor.widgets.BigPhotoDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/** Photo detail, likers, comments, viewer: 大海 (logged in) at 小红's photo (id 1); others act over HTTP. */
public class DetailTest extends AppTest {

	static final String ME = "13800000002", QING = "13800000003";
	private AppActivity app;

	@Test
	public void likersRowOpensProfilesAndGroupedPagedList() throws Exception {
		for (int i = 0; i < 21; i++) {
			String phone = "139000000" + (10 + i);
			api(null, "member/getVerifyCode", "telephone", phone, "type", "0");
			String s = token(api(null, "member/registerPassword", "telephone", phone, "password", "1", "verifyCode", ApiServer.smsCode(phone)));
			api(s, "feel/addFeel", "toId", "1", "type", "2", "feel", "1", "status", "1");
		}
		ViewGroup row = openDetail().findViewById(R.id.header_score_lin_score_list);
		waitFor(() -> row.getChildCount() > 2);
		View badge = ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0);
		assertEquals("21", ((TextView) badge).getText().toString());
		row.getChildAt(1).performClick();
		assertEquals(1025, ((UserBean) next(UserDetailActivity.class).getIntent().getSerializableExtra("user")).memberId);
		row.performClick();
		PullToRefreshListView ptr = next(SupportActivity.class).findViewById(R.id.support_list);
		ListView list = ptr.getRefreshableView();
		waitFor(() -> total(list).equals("20人"));
		scrollToEnd(list);
		ptr.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getAdapter().getCount() > 22);
		assertEquals("21人", total(list));
	}

	@Test
	public void commentAndReply() throws Exception {
		comment(token(QING), 1, "真好看");
		ScoreActivity s = openDetail();
		ListView list = s.findViewById(R.id.fscore_list);
		waitFor(() -> texts(list).equals(Arrays.asList("真好看")));
		list.performItemClick(row(list, 1), 1, 0);
		assertEquals("回复 青青：", ((TextView) s.findViewById(R.id.fscore_edt_comment)).getHint().toString());
		send(s, "谢谢", 2);
		// an empty text sends nothing and drops the reply target
		list.performItemClick(row(list, 2), 2, 0);
		click(s, R.id.fscore_btn_comment);
		assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
		send(s, "再来", 3);
		assertEquals(Arrays.asList("再来", "回复 青青：谢谢", "真好看"), texts(list));
		assertTrue(api(null, "comment/getCommentList", "imageId", "1").matches(".*再来.*回复 青青：谢谢.*真好看.*"));
		// 青青 hears of the reply, 小红 of the comment
		assertTrue(api(token(QING), "message/getSystemMessageList").contains("回复 青青：谢谢"));
		assertTrue(api(token("13800000001"), "message/getSystemMessageList").contains("再来"));
		// one's own avatar opens nothing, another's opens the profile
		row(list, 1).findViewById(R.id.isc_img_head).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		row(list, 3).findViewById(R.id.isc_img_head).performClick();
		assertEquals(1003, ((UserBean) next(UserDetailActivity.class).getIntent().getSerializableExtra("user")).memberId);
	}

	@Test
	public void reportOthersCommentDeleteOwn() throws Exception {
		comment(token(QING), 1, "广告");
		comment(token(ME), 1, "我的");
		ListView list = openDetail().findViewById(R.id.fscore_list);
		waitFor(() -> texts(list).equals(Arrays.asList("我的", "广告")));
		View pop = longPress(list, 2);
		assertEquals(View.GONE, pop.findViewById(R.id.report_text_delete).getVisibility());
		tap(pop, R.id.report_text_report);
		waitFor(() -> "举报了".equals(ShadowToast.getTextOfLatestToast()));
		assertReport("" + ((CommentItemBean) list.getItemAtPosition(2)).comment.id, "14", "1");
		tap(longPress(list, 1), R.id.report_text_delete);
		waitFor(() -> texts(list).equals(Arrays.asList("广告")));
		assertFalse(api(null, "comment/getCommentList", "imageId", "1").contains("我的"));
	}

	@Test
	public void reportThePhotoAndShowItBig() throws Exception {
		ScoreActivity s = openDetail();
		click(s, R.id.ascore_btn_report);
		ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		sheet.getChildAt(1).performClick();
		waitFor(() -> "举报成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertReport("1", "11", "43");
		click(s, R.id.vupd_img_photo);
		Dialog big = ShadowDialog.getLatestDialog();
		assertTrue(big instanceof BigPhotoDialog && big.isShowing());
	}

	@Test
	public void likeInTheDetailGoesBackToTheFeed() throws Exception {
		ScoreActivity s = openDetail();
		waitFor(() -> shadowOf(s).getResultIntent() != null);
		click(s, R.id.vupd_btn_like);
		waitFor(() -> result(s).image.feel == 1);
		assertEquals(1, result(s).image.totalLike);
		shadowOf(app).receiveResult(s.getIntent(), 0, shadowOf(s).getResultIntent());
		waitFor(() -> ((FetchListItemBean) card(feed()).getTag()).image.feel == 1);
	}

	@Test
	public void commentPagesReloadFromPageOneAfterSending() throws Exception {
		String qing = token(QING);
		for (int i = 1; i <= 21; i++)
			comment(qing, 1, "c" + i);
		ScoreActivity s = openDetail();
		ListView list = s.findViewById(R.id.fscore_list);
		waitFor(() -> texts(list).size() == 10);
		// scrolls until page 2 is in, and no further (page 3 would follow)
		waitFor(() -> texts(list).size() > 10 || !scrollToEnd(list));
		assertEquals(20, texts(list).size());
		send(s, "mine", 21);
		// to the end: page 1 replaces the list, then 2 and 3; an empty page removes the footer
		waitFor(() -> scrollToEnd(list) && list.getFooterViewsCount() == 0);
		assertEquals(22, new HashSet<>(texts(list)).size());
		assertEquals(Arrays.asList("mine", "c21"), texts(list).subList(0, 2));
	}

	@Test
	public void viewerLikesSetsMainPhotoAndComments() throws Exception {
		String me = token(ME);
		app = signIn(ME);
		String upload = "--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.png\"\r\n\r\npng\r\n--b--\r\n";
		int seed = ApiServer.member(ME).firstImage;
		send(me, "image/setFirstImage", "multipart/form-data; boundary=b", upload);
		int photo = ApiServer.member(ME).firstImage;
		api(me, "image/setFirstImage", "imageId", "" + seed);
		comment(token(QING), photo, "青青说");
		comment(me, photo, "我说");
		ArrayList<ImageItemBean> images = new Gson().fromJson(json(api(me, "image/getImageList", "memberId", "1002")).get("list"),
				new TypeToken<ArrayList<ImageItemBean>>() {}.getType());
		Intent intent = new Intent(app, ImageViewerActivity.class).putExtra("image_list", images).putExtra("position", 0)
				.putExtra("user", new Gson().fromJson(json(api(me, "member/getMemberInfo", "memberId", "1002")), UserBean.class));
		ImageViewerActivity v = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		assertNotNull(v.findViewById(R.id.photoIm));
		TextView main = v.findViewById(R.id.aimageviewer_text_type);
		assertEquals(View.VISIBLE, main.getVisibility());
		click(v, R.id.aimageviewer_text_type);
		waitFor(() -> main.getVisibility() == View.INVISIBLE);
		assertEquals(photo, ApiServer.member(ME).firstImage);
		click(v, R.id.aimageviewer_btn_start);
		waitFor(() -> "1".equals(((TextView) v.findViewById(R.id.aimageviewer_text_start)).getText().toString()));
		click(v, R.id.aimageviewer_btn_message);
		CommentActivity c = next(CommentActivity.class);
		ListView list = c.findViewById(R.id.acomment_list);
		waitFor(() -> texts(list).equals(Arrays.asList("我说", "青青说")));
		click(c, R.id.header_comm_btn_message);
		View edit = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((TextView) edit.findViewById(R.id.popedit_edt_comment)).setText("新的");
		edit.findViewById(R.id.popedit_btn_send).performClick();
		waitFor(() -> texts(list).equals(Arrays.asList("新的", "我说", "青青说")));
		View pop = longPress(list, 3);
		assertEquals(View.GONE, pop.findViewById(R.id.report_text_delete).getVisibility());
		tap(pop, R.id.report_text_report);
		waitFor(() -> "举报了".equals(ShadowToast.getTextOfLatestToast()));
		// the long-pressed row is the one deleted (row 0 is the header)
		tap(longPress(list, 2), R.id.report_text_delete);
		waitFor(() -> texts(list).equals(Arrays.asList("新的", "青青说")));
		assertFalse(api(null, "comment/getCommentList", "imageId", "" + photo).contains("我说"));
		shadowOf(v).receiveResult(c.getIntent(), 0, shadowOf(c).getResultIntent());
		assertEquals("3", ((TextView) v.findViewById(R.id.aimageviewer_text_message)).getText().toString());
		List<?> back = (List<?>) shadowOf(v).getResultIntent().getSerializableExtra("image_list");
		assertEquals("3", ((ImageItemBean) back.get(0)).totalComment);
	}

	// ---------------------------------------------------------------- the screens

	private AppActivity signIn(String phone) {
		LoginActivity a = start(LoginActivity.class);
		type(a, R.id.userid_edittext, phone);
		type(a, R.id.password_edittext, "123456");
		click(a, R.id.login_button1);
		return next(AppActivity.class);
	}

	/** 大海 logs in and taps 小红's photo on the home feed. */
	private ScoreActivity openDetail() {
		app = signIn(ME);
		waitFor(() -> card(feed()) != null);
		card(feed()).findViewById(R.id.vupd_img_photo).performClick();
		return next(ScoreActivity.class);
	}

	private ListView feed() {
		return ((PullToRefreshListView) app.findViewById(R.id.list)).getRefreshableView();
	}

	private static View card(ListView feed) {
		for (int i = 0; i < feed.getChildCount(); i++)
			if (feed.getChildAt(i).getTag() instanceof FetchListItemBean
					&& ((FetchListItemBean) feed.getChildAt(i).getTag()).member.memberId == 1001)
				return feed.getChildAt(i);
		return null;
	}

	private static FetchListItemBean result(ScoreActivity s) {
		return (FetchListItemBean) shadowOf(s).getResultIntent().getSerializableExtra("image_item");
	}

	private static void send(ScoreActivity s, String text, int rows) {
		type(s, R.id.fscore_edt_comment, text);
		click(s, R.id.fscore_btn_comment);
		waitFor(() -> texts(s.findViewById(R.id.fscore_list)).size() == rows);
	}

	private static List<String> texts(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof CommentItemBean)
				out.add(((CommentItemBean) list.getItemAtPosition(i)).comment.comment);
		return out;
	}

	/** Lets the next frame lay out (scroll callbacks come with it). */
	private static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Drags the list to its end. */
	private static boolean scrollToEnd(ListView list) {
		for (int i = 0; i < list.getCount(); i++)
			list.scrollListBy(list.getHeight() / 2);
		frame();
		return true;
	}

	private static View row(ListView list, int position) {
		list.setSelection(position);
		frame();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The "N人" of the first time group. */
	private static String total(ListView list) {
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		return rows.isEmpty() ? "" : ((TextView) rows.getView(0, null, list).findViewById(R.id.support_totle)).getText().toString();
	}

	/** Long-presses a row and gives the report popup's view. */
	private static View longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static void tap(View pop, int id) {
		assertEquals(View.VISIBLE, pop.findViewById(id).getVisibility());
		pop.findViewById(id).performClick();
	}

	private static void assertReport(String toId, String toType, String type) {
		Map<String, String> r = ApiServer.reports().get(0);
		assertEquals(Arrays.asList(toId, toType, type, "1002"), Arrays.asList(r.get("toId"), r.get("toType"), r.get("type"), r.get("reporter")));
	}

	// ---------------------------------------------------------------- other members, over HTTP

	private static void comment(String session, int image, String text) throws Exception {
		api(session, "comment/addComment", "toId", "" + image, "type", "2", "comment", text);
	}

	private static String api(String session, String path, String... kv) throws Exception {
		StringBuilder b = new StringBuilder("page=1");
		for (int i = 0; i < kv.length; i += 2)
			b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return send(session, path, "application/x-www-form-urlencoded", b.toString());
	}

	private static String send(String session, String path, String type, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.appserver.example/app.php/api/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		if (session != null)
			c.setRequestProperty("Cookie", "PHPSESSID=" + session);
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(reply, 0, JsonParser.parseString(reply).getAsJsonObject().get("code").getAsInt());
		return reply;
	}

	private static JsonObject json(String reply) {
		return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data");
	}

	/** The session of a seed member (phone), or of the member a login/register reply names. */
	private static String token(String phoneOrReply) throws Exception {
		String reply = phoneOrReply.startsWith("{") ? phoneOrReply
				: api(null, "member/login", "telephone", phoneOrReply, "password", "123456");
		return json(reply).getAsJsonObject("member").get("token").getAsString();
	}
}
