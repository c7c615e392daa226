package com.norritor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import com.norritor.widgets.UserPhotoView;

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

/** Photo detail, likers, comments and the viewer: 大海 (the member logged in) at 小红's photo (id 1). */
public class DetailTest extends AppTest {

	static final String ME = "13800000002", QING = "13800000003";
	private AppActivity app;

	@Test
	public void likersRowOpensProfilesAndGroupedPagedList() throws Exception {
		for (int i = 0; i < 21; i++)
			api(register(String.format("139000000%02d", i)), "feel/addFeel", "toId", "1", "type", "2", "feel", "1", "status", "1");
		ScoreActivity s = openDetail();
		LinearLayout row = s.findViewById(R.id.header_score_lin_score_list);
		waitFor(() -> row.getChildCount() > 2);
		View badge = ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0);
		assertEquals("21", ((TextView) badge).getText().toString());
		row.getChildAt(1).performClick();
		assertEquals(1025, ((UserBean) next(UserDetailActivity.class).getIntent()
				.getSerializableExtra("user")).memberId);
		row.performClick();
		SupportActivity sup = next(SupportActivity.class);
		PullToRefreshListView ptr = sup.findViewById(R.id.support_list);
		ListView list = ptr.getRefreshableView();
		waitFor(() -> total(list).equals("20人"));
		scrollToEnd(list);
		ptr.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> list.getAdapter().getCount() > 22);
		assertEquals("21人", total(list));
	}

	@Test
	public void commentAndReply() throws Exception {
		api(login(QING), "comment/addComment", "toMemberId", "1001", "toId", "1", "type", "2", "comment", "真好看");
		ScoreActivity s = openDetail();
		ListView list = s.findViewById(R.id.fscore_list);
		waitFor(() -> texts(list).equals(Arrays.asList("真好看")));
		list.performItemClick(row(list, 1), 1, 0);
		TextView edit = s.findViewById(R.id.fscore_edt_comment);
		assertEquals("回复 青青：", edit.getHint().toString());
		type(s, R.id.fscore_edt_comment, "谢谢");
		click(s, R.id.fscore_btn_comment);
		waitFor(() -> texts(list).size() == 2);
		// an empty text sends nothing and drops the reply target
		list.performItemClick(row(list, 2), 2, 0);
		click(s, R.id.fscore_btn_comment);
		assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
		type(s, R.id.fscore_edt_comment, "再来");
		click(s, R.id.fscore_btn_comment);
		waitFor(() -> texts(list).size() == 3);
		List<String> sent = Arrays.asList("再来", "回复 青青：谢谢", "真好看");
		assertEquals(sent, texts(list));
		assertTrue(api(null, "comment/getCommentList", "imageId", "1", "page", "1").matches(".*再来.*回复 青青：谢谢.*真好看.*"));
		// 青青 hears of the reply, 小红 of both comments
		assertTrue(api(login(QING), "message/getSystemMessageList", "page", "1").contains("回复 青青：谢谢"));
		assertTrue(api(login("13800000001"), "message/getSystemMessageList", "page", "1").contains("再来"));
		// one's own avatar opens nothing, another's opens the profile
		row(list, 1).findViewById(R.id.isc_img_head).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		row(list, 3).findViewById(R.id.isc_img_head).performClick();
		assertEquals(1003, ((UserBean) next(UserDetailActivity.class).getIntent().getSerializableExtra("user")).memberId);
	}

	@Test
	public void reportAndDeleteCommentsThroughThePopup() throws Exception {
		api(login(QING), "comment/addComment", "toMemberId", "1001", "toId", "1", "type", "2", "comment", "广告");
		api(login(ME), "comment/addComment", "toMemberId", "1001", "toId", "1", "type", "2", "comment", "我的");
		ScoreActivity s = openDetail();
		ListView list = s.findViewById(R.id.fscore_list);
		waitFor(() -> texts(list).equals(Arrays.asList("我的", "广告")));
		int id = ((CommentItemBean) list.getItemAtPosition(2)).comment.id;
		View pop = longPress(list, 2);
		assertEquals(View.GONE, pop.findViewById(R.id.report_text_delete).getVisibility());
		tap(pop, R.id.report_text_report);
		waitFor(() -> "举报了".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> report = ApiServer.reports().get(0);
		assertEquals(Arrays.asList("" + id, "14", "1002"), Arrays.asList(report.get("toId"), report.get("toType"), report.get("reporter")));
		pop = longPress(list, 1);
		tap(pop, R.id.report_text_delete);
		waitFor(() -> texts(list).equals(Arrays.asList("广告")));
		assertFalse(api(null, "comment/getCommentList", "imageId", "1", "page", "1").contains("我的"));
	}

	@Test
	public void reportThePhotoAndShowItBig() throws Exception {
		ScoreActivity s = openDetail();
		click(s, R.id.ascore_btn_report);
		ViewGroup sheet = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("垃圾广告", ((Button) sheet.getChildAt(1)).getText().toString());
		sheet.getChildAt(1).performClick();
		waitFor(() -> "举报成功！".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> report = ApiServer.reports().get(0);
		assertEquals(Arrays.asList("1", "11", "43"), Arrays.asList(report.get("toId"), report.get("toType"), report.get("type")));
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
		ListView feed = ((PullToRefreshListView) app.findViewById(R.id.list)).getRefreshableView();
		waitFor(() -> ((FetchListItemBean) card(feed).getTag()).image.feel == 1);
	}

	@Test
	public void commentPagesReloadFromPageOneAfterSending() throws Exception {
		String qing = login(QING);
		for (int i = 1; i <= 21; i++)
			api(qing, "comment/addComment", "toMemberId", "1001", "toId", "1", "type", "2", "comment", "c" + i);
		ScoreActivity s = openDetail();
		ListView list = s.findViewById(R.id.fscore_list);
		waitFor(() -> texts(list).size() == 10);
		waitFor(() -> scrolledTo(list, 20));
		type(s, R.id.fscore_edt_comment, "mine");
		click(s, R.id.fscore_btn_comment);
		waitFor(() -> texts(list).size() == 21);
		// to the end: page 1 replaces the list, then 2 and 3, and the footer goes when a page is empty
		waitFor(() -> scrolledTo(list, -1) && list.getFooterViewsCount() == 0);
		assertEquals(22, new HashSet<>(texts(list)).size());
		assertEquals(Arrays.asList("mine", "c21"), texts(list).subList(0, 2));
	}

	@Test
	public void viewerLikesSetsMainPhotoAndComments() throws Exception {
		String me = login(ME);
		app = signIn(ME);
		int photo = json(upload(me)).get("lastId").getAsInt();
		api(login(QING), "comment/addComment", "toMemberId", "1002", "toId", "" + photo, "type", "2", "comment", "青青说");
		api(me, "comment/addComment", "toMemberId", "1002", "toId", "" + photo, "type", "2", "comment", "我说");
		ArrayList<ImageItemBean> images = new Gson().fromJson(json(api(me, "image/getImageList", "memberId", "1002")).get("list"),
				new TypeToken<ArrayList<ImageItemBean>>() {}.getType());
		UserBean user = new Gson().fromJson(json(api(me, "member/getMemberInfo", "memberId", "1002")), UserBean.class);
		Intent intent = new Intent(app, ImageViewerActivity.class).putExtra("image_list", images).putExtra("user", user)
				.putExtra("position", 0);
		ImageViewerActivity v = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		TextView main = v.findViewById(R.id.aimageviewer_text_type);
		assertEquals(View.VISIBLE, main.getVisibility());
		click(v, R.id.aimageviewer_text_type);
		waitFor(() -> main.getVisibility() == View.INVISIBLE);
		assertEquals(photo, json(api(me, "member/getMemberInfo", "memberId", "1002")).get("firstImage").getAsInt());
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
		assertFalse(api(null, "comment/getCommentList", "imageId", "" + photo, "page", "1").contains("我说"));
		shadowOf(v).receiveResult(c.getIntent(), 0, shadowOf(c).getResultIntent());
		assertEquals("3", ((TextView) v.findViewById(R.id.aimageviewer_text_message)).getText().toString());
		List<?> back = (List<?>) shadowOf(v).getResultIntent().getSerializableExtra("image_list");
		assertEquals("3", ((ImageItemBean) back.get(0)).totalComment);
	}

	// ---------------------------------------------------------------- helpers

	/** Logs in through LoginActivity and starts the main screen it asks for. */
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
		ListView feed = ((PullToRefreshListView) app.findViewById(R.id.list)).getRefreshableView();
		waitFor(() -> card(feed) != null);
		card(feed).findViewById(R.id.vupd_img_photo).performClick();
		return next(ScoreActivity.class);
	}

	private static UserPhotoView card(ListView feed) {
		for (int i = 0; i < feed.getChildCount(); i++)
			if (feed.getChildAt(i) instanceof UserPhotoView
					&& ((FetchListItemBean) feed.getChildAt(i).getTag()).member.memberId == 1001)
				return (UserPhotoView) feed.getChildAt(i);
		return null;
	}

	private static FetchListItemBean result(ScoreActivity s) {
		return (FetchListItemBean) shadowOf(s).getResultIntent().getSerializableExtra("image_item");
	}

	private static List<String> texts(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof CommentItemBean)
				out.add(((CommentItemBean) list.getItemAtPosition(i)).comment.comment);
		return out;
	}

	/** Scrolls to the last row; true once the list holds that many comments (-1: any). */
	private static boolean scrolledTo(ListView list, int rows) {
		scrollToEnd(list);
		return rows < 0 || texts(list).size() == rows;
	}

	/** Lets the next frame draw (layout and scroll callbacks wait for it). */
	private static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Drags the list to its end. */
	private static void scrollToEnd(ListView list) {
		for (int i = 0; i < list.getCount(); i++)
			list.scrollListBy(list.getHeight() / 2);
		frame();
	}

	/** The row at that position, scrolled into view. */
	private static View row(ListView list, int position) {
		list.setSelection(position);
		frame();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The "N人" of the first time group. */
	private static String total(ListView list) {
		View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(R.id.support_totle)).getText().toString();
	}

	/** Long-presses a row as the host does and gives the report popup's view. */
	private static View longPress(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		return pop.getContentView();
	}

	/** Taps a choice the popup shows. */
	private static void tap(View pop, int id) {
		assertEquals(View.VISIBLE, pop.findViewById(id).getVisibility());
		pop.findViewById(id).performClick();
	}

	// ---- other members act over HTTP, as their own app would

	private static String api(String session, String path, String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		return send(session, path, "application/x-www-form-urlencoded", b.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String upload(String session) throws Exception {
		String body = "--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.png\"\r\n\r\npng\r\n--b--\r\n";
		return send(session, "image/uploadImage", "multipart/form-data; boundary=b", body.getBytes(StandardCharsets.UTF_8));
	}

	private static String send(String session, String path, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.appserver.example/app.php/api/" + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		if (session != null)
			c.setRequestProperty("Cookie", "PHPSESSID=" + session);
		c.getOutputStream().write(body);
		String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(reply, 0, JsonParser.parseString(reply).getAsJsonObject().get("code").getAsInt());
		return reply;
	}

	private static JsonObject json(String reply) {
		return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data");
	}

	/** A session token of a seed member. */
	private static String login(String phone) throws Exception {
		return json(api(null, "member/login", "telephone", phone, "password", "123456")).getAsJsonObject("member").get("token")
				.getAsString();
	}

	/** Registers a new member; gives its session token. */
	private static String register(String phone) throws Exception {
		api(null, "member/getVerifyCode", "telephone", phone, "type", "0");
		return json(api(null, "member/registerPassword", "telephone", phone, "password", "123456", "verifyCode",
				ApiServer.smsCode(phone))).getAsJsonObject("member").get("token").getAsString();
	}
}
