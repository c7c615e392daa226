/*
 * Drives the photo detail screen, its likers list, its comments and the full image viewer under
 * Robolectric. Other members act first by posting to the in-process ApiServer, and the logged-in
 * member ME then opens the screen. openDetail logs in, waits for member 1001's card on the home
 * feed, clicks one of its views and picks up the started activity with next(). The helpers row,
 * longPress, texts and total read list rows by adapter position, where position 0 is the header
 * row. frame idles the main looper so that layout and scroll callbacks run. Assertions check both
 * the widgets and the state the server recorded: reports, comment lists and the first image.
 */
package com.norritor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.bean.json.CommentItemBean;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.ImageItemBean;
import com.norritor.bean.json.UserBean;
import com.norritor.widgets.BigPhotoDialog;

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

	/**
	 * Telephone numbers used to log in or to get a session token. The assertions treat ME as
	 * member 1002 (the reporter) and QING as member 1003 (the profile that QING's avatar opens).
	 */
	static final String ME = "13800000002", QING = "13800000003";
	/**
	 * Set by logIn inside openDetail or by the test itself; feed() reads it, so feed() works only
	 * after one of those has run.
	 */
	private AppActivity app;

	@Test
	public void likersRowOpensProfilesAndGroupedPagedList() throws Exception {
		// Registers 21 fresh numbers, 13900000010 to 13900000030, and each one likes photo 1, so
		// the likers total should reach 21.
		for (int i = 0; i < 21; i++)
			post(register("139000000" + (10 + i)), "/app.php/api/feel/addFeel", "toId", "1", "type", "2", "feel", "1", "status", "1");
		ViewGroup row = openDetail().findViewById(R.id.header_score_lin_score_list);
		// The row fills only after its load answers; more than two children means the avatars are
		// in next to the count badge.
		waitFor(() -> row.getChildCount() > 2);
		// The badge is the first child of the row's last child.
		View badge = ((ViewGroup) row.getChildAt(row.getChildCount() - 1)).getChildAt(0);
		assertEquals("21", ((TextView) badge).getText().toString());
		row.getChildAt(1).performClick();
		assertEquals(1025, ((UserBean) next(UserDetailActivity.class).getIntent().getSerializableExtra("user")).memberId);
		row.performClick();
		SupportActivity likers = next(SupportActivity.class);
		ListView list = ((PullToRefreshListView) likers.findViewById(R.id.support_list)).getRefreshableView();
		// The likers list pages: the first answer shows a first-group total of 20, and only the
		// next page brings the count to 21.
		waitFor(() -> total(list).equals("20人"));
		scrollToEnd(likers, R.id.support_list);
		// getCount includes the header and footer views, so the threshold waits for the next
		// page's row and not just for page one.
		waitFor(() -> list.getAdapter().getCount() > 22);
		assertEquals("21人", total(list));
	}

	@Test
	public void commentAndReply() throws Exception {
		comment(token(QING), 1, "真好看");
		ScoreActivity s = openDetail();
		ListView list = s.findViewById(R.id.fscore_list);
		// The comment was posted before the screen opened, so it must come from the screen's first
		// load.
		waitFor(() -> texts(list).equals(Arrays.asList("真好看")));
		// Position 1 is the first comment, since position 0 is the header; clicking it sets up a
		// reply to its writer, shown in the input's hint.
		list.performItemClick(row(list, 1), 1, 0);
		assertEquals("回复 青青：", ((TextView) s.findViewById(R.id.fscore_edt_comment)).getHint().toString());
		// send waits until the list holds two comments, the original and the reply.
		send(s, "谢谢", 2);
		// an empty text sends nothing and drops the reply target
		list.performItemClick(row(list, 2), 2, 0);
		// Sending with the input empty only raises the toast below.
		click(s, R.id.fscore_btn_comment);
		assertEquals("不能为空", ShadowToast.getTextOfLatestToast());
		send(s, "再来", 3);
		// The newest comment is first; "再来" carries no reply prefix, which shows the empty send
		// cleared the reply target.
		assertEquals(Arrays.asList("再来", "回复 青青：谢谢", "真好看"), texts(list));
		// one's own avatar opens nothing, another's opens the profile
		row(list, 1).findViewById(R.id.isc_img_head).performClick();
		// Row 1 is ME's own comment, so no activity may have been started.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Row 3 is QING's original comment.
		row(list, 3).findViewById(R.id.isc_img_head).performClick();
		assertEquals(1003, ((UserBean) next(UserDetailActivity.class).getIntent().getSerializableExtra("user")).memberId);
	}

	@Test
	public void reportOthersCommentDeleteOwn() throws Exception {
		comment(token(QING), 1, "广告");
		comment(token(ME), 1, "我的");
		ListView list = openDetail().findViewById(R.id.fscore_list);
		waitFor(() -> texts(list).equals(Arrays.asList("我的", "广告")));
		// ME's comment is newest, so QING's is at position 2 and ME's at 1.
		View pop = longPress(list, 2);
		// On another member's comment the delete option is hidden; tap also fails if the report
		// option is not visible.
		assertEquals(View.GONE, pop.findViewById(R.id.report_text_delete).getVisibility());
		tap(pop, R.id.report_text_report);
		toast("举报了");
		// The report must name this comment's id, together with the target-type and type codes
		// this popup sends.
		assertReport("" + ((CommentItemBean) list.getItemAtPosition(2)).comment.id, "14", "1");
		tap(longPress(list, 1), R.id.report_text_delete);
		waitFor(() -> texts(list).equals(Arrays.asList("广告")));
		// Checks the server copy as well, so the row was deleted there and not only in the list.
		assertFalse(post(null, "/app.php/api/comment/getCommentList", "imageId", "1").toString().contains("我的"));
	}

	@Test
	public void reportThePhotoAndShowItBig() throws Exception {
		ScoreActivity s = openDetail();
		// no comments yet: the list shows its prompt row
		ListView list = s.findViewById(R.id.fscore_list);
		// With no comments, position 1 holds the prompt row instead of a comment row.
		assertEquals("喜欢就大声说出来", ((TextView) row(list, 1).findViewById(R.id.vsc_text_content)).getText().toString());
		click(s, R.id.ascore_btn_report);
		// The report button opens an option sheet; picking the option sends the report.
		sheet("垃圾广告");
		toast("举报成功！");
		// The photo report records photo id 1 and the codes this sheet option sends, with ME as
		// reporter.
		assertReport("1", "11", "43");
		click(s, R.id.vupd_img_photo);
		Dialog big = ShadowDialog.getLatestDialog();
		assertTrue(big instanceof BigPhotoDialog && big.isShowing());
	}

	@Test
	public void commentPagesReloadFromPageOneAfterSending() throws Exception {
		String qing = token(QING);
		// 21 comments make pages of 10, 10 and 1 at ten per page.
		for (int i = 1; i <= 21; i++)
			comment(qing, 1, "c" + i);
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the member's finger scrolls the list
		// Opened from the card's comment view instead of the photo.
		ScoreActivity s = openDetail(R.id.vupd_view_comment);
		ListView list = s.findViewById(R.id.fscore_list);
		waitFor(() -> texts(list).size() == 10);
		frame();
		// scrolls until page 2 is in, and no further (page 3 would follow); the comment button's
		// jump to the comments is for page 1 only
		waitFor(() -> texts(list).size() > 10 || !scrollToEnd(list));
		assertEquals(20, texts(list).size());
		frame();
		// After page 2 the list was not jumped back near the top.
		assertTrue(list.getFirstVisiblePosition() > 1);
		send(s, "mine", 21);
		// to the end: page 1 replaces the list, then 2 and 3; an empty page removes the footer
		waitFor(() -> scrollToEnd(list) && list.getFooterViewsCount() == 0);
		// 21 "c" comments plus "mine" make 22 distinct texts; a page 1 reloaded on top of old rows
		// would leave duplicates and fewer distinct values.
		assertEquals(22, new HashSet<>(texts(list)).size());
		assertEquals(Arrays.asList("mine", "c21"), texts(list).subList(0, 2));
	}

	@Test
	public void viewerLikesSetsMainPhotoAndComments() throws Exception {
		String me = token(ME);
		app = logIn(ME);
		// ME's current main photo, read before the upload.
		int seed = ApiServer.member(ME).firstImage;
		upload(me);
		// After the upload the server's first image is the new photo; setting the old one back
		// below leaves the new photo as not the main one.
		int photo = ApiServer.member(ME).firstImage;
		post(me, "/app.php/api/image/setFirstImage", "imageId", "" + seed);
		comment(token(QING), photo, "青青说");
		comment(me, photo, "我说");
		// ME's own photo list, parsed into beans to hand to the viewer like the app does; position
		// 0 must be the new photo, since the main-photo click below makes it main.
		ArrayList<ImageItemBean> images = new Gson().fromJson(post(me, "/app.php/api/image/getImageList", "memberId", "1002").get("list"),
				new TypeToken<ArrayList<ImageItemBean>>() {}.getType());
		Intent intent = new Intent(app, ImageViewerActivity.class).putExtra("image_list", images).putExtra("position", 0)
				.putExtra("user", new Gson().fromJson(post(me, "/app.php/api/member/getMemberInfo", "memberId", "1002"), UserBean.class));
		ImageViewerActivity v = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
		assertNotNull(v.findViewById(R.id.photoIm));
		TextView main = v.findViewById(R.id.aimageviewer_text_type);
		// The label offering to make the photo the main one shows only because this photo is not
		// the main one.
		assertEquals(View.VISIBLE, main.getVisibility());
		click(v, R.id.aimageviewer_text_type);
		waitFor(() -> main.getVisibility() == View.INVISIBLE);
		assertEquals(photo, ApiServer.member(ME).firstImage);
		click(v, R.id.aimageviewer_btn_start);
		// The like count on the viewer becomes 1 after the click.
		waitFor(() -> "1".equals(((TextView) v.findViewById(R.id.aimageviewer_text_start)).getText().toString()));
		click(v, R.id.aimageviewer_btn_message);
		CommentActivity c = next(CommentActivity.class);
		ListView list = c.findViewById(R.id.acomment_list);
		waitFor(() -> texts(list).equals(Arrays.asList("我说", "青青说")));
		click(c, R.id.header_comm_btn_message);
		// The header's message button opens a popup editor; its content view holds the input and
		// the send button.
		View edit = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((TextView) edit.findViewById(R.id.popedit_edt_comment)).setText("新的");
		edit.findViewById(R.id.popedit_btn_send).performClick();
		waitFor(() -> texts(list).equals(Arrays.asList("新的", "我说", "青青说")));
		// Row 0 is the header, so position 3 is QING's comment and position 2 is ME's.
		View pop = longPress(list, 3);
		assertEquals(View.GONE, pop.findViewById(R.id.report_text_delete).getVisibility());
		tap(pop, R.id.report_text_report);
		toast("举报了");
		// the long-pressed row is the one deleted (row 0 is the header)
		tap(longPress(list, 2), R.id.report_text_delete);
		waitFor(() -> texts(list).equals(Arrays.asList("新的", "青青说")));
		// the row below the comments (the footer while more pages follow) opens no popup
		list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 0);
		assertFalse(post(null, "/app.php/api/comment/getCommentList", "imageId", "" + photo).toString().contains("我说"));
		// Hands the comment screen's result back to the viewer, as the host does when it finishes.
		shadowOf(v).receiveResult(c.getIntent(), 0, shadowOf(c).getResultIntent());
		assertEquals("3", ((TextView) v.findViewById(R.id.aimageviewer_text_message)).getText().toString());
		// The viewer's own result carries the updated list, so the caller sees the new comment
		// total.
		List<?> back = (List<?>) shadowOf(v).getResultIntent().getSerializableExtra("image_list");
		assertEquals("3", ((ImageItemBean) back.get(0)).totalComment);
	}

	// ---------------------------------------------------------------- the screens

	/** 大海 logs in and taps 小红's photo on the home feed. */
	private ScoreActivity openDetail() {
		return openDetail(R.id.vupd_img_photo);
	}

	/** 大海 logs in and taps that view of 小红's card on the home feed. */
	private ScoreActivity openDetail(int view) {
		// Each call logs in again and replaces app.
		app = logIn(ME);
		// card finds only cards that are laid out, so this waits for the feed to load and draw
		// member 1001's card.
		waitFor(() -> card(feed()) != null);
		card(feed()).findViewById(view).performClick();
		// next gives the started detail activity built from the intent the click asked for.
		return next(ScoreActivity.class);
	}

	private ListView feed() {
		return ((PullToRefreshListView) app.findViewById(R.id.list)).getRefreshableView();
	}

	/**
	 * Scans only the on-screen children, whose tag is the bean of the card they draw; returns null
	 * until member 1001's card is on screen.
	 */
	private static View card(ListView feed) {
		for (int i = 0; i < feed.getChildCount(); i++)
			if (feed.getChildAt(i).getTag() instanceof FetchListItemBean
					&& ((FetchListItemBean) feed.getChildAt(i).getTag()).member.memberId == 1001)
				return feed.getChildAt(i);
		return null;
	}

	private static void send(ScoreActivity s, String text, int rows) {
		type(s, R.id.fscore_edt_comment, text);
		click(s, R.id.fscore_btn_comment);
		// Waits on the number of comment rows, so the caller must know how many comments the list
		// will hold after the send.
		waitFor(() -> texts(s.findViewById(R.id.fscore_list)).size() == rows);
	}

	/**
	 * Keeps only items that are comments, skipping the header, the prompt and the footer; gives
	 * their texts in list order, newest first.
	 */
	private static List<String> texts(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) instanceof CommentItemBean)
				out.add(((CommentItemBean) list.getItemAtPosition(i)).comment.comment);
		return out;
	}

	/** Lets the next frame lay out (scroll callbacks come with it). */
	private static void frame() {
		// Fifty milliseconds of simulated time on the main looper.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Drags the list to its end. */
	private static boolean scrollToEnd(ListView list) {
		// One half-height scroll per item is more than enough to reach the bottom of any list this
		// size. The method always returns true, so it can sit inside waitFor conditions for its
		// effect.
		for (int i = 0; i < list.getCount(); i++)
			list.scrollListBy(list.getHeight() / 2);
		frame();
		return true;
	}

	private static View row(ListView list, int position) {
		// Brings the position on screen first; getChildAt covers only laid-out rows.
		list.setSelection(position);
		frame();
		// Turns the adapter position into a child index: for position 3 with first visible 2,
		// child 1.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The "N人" of the first time group. */
	private static String total(ListView list) {
		// The wrapped adapter holds only the list's own rows, without the pull header or the
		// footer.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Builds row 0's view fresh instead of reading an on-screen child; an empty list gives "",
		// which keeps waitFor polling.
		return rows.isEmpty() ? "" : ((TextView) rows.getView(0, null, list).findViewById(R.id.support_totle)).getText().toString();
	}

	/** Long-presses a row and gives the report popup's view. */
	private static View longPress(ListView list, int position) {
		// Calls the long-click listener directly with the laid-out row, then takes the popup it
		// opened.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static void tap(View pop, int id) {
		// A hidden option fails here instead of being clicked.
		assertEquals(View.VISIBLE, pop.findViewById(id).getVisibility());
		pop.findViewById(id).performClick();
	}

	private static void assertReport(String toId, String toType, String type) {
		// Reads the first recorded report only, so each test expects its report to be the first
		// the server got; 1002 is ME.
		Map<String, String> r = ApiServer.reports().get(0);
		assertEquals(Arrays.asList(toId, toType, type, "1002"), Arrays.asList(r.get("toId"), r.get("toType"), r.get("type"), r.get("reporter")));
	}

	// ---------------------------------------------------------------- other members, over HTTP

	private static void comment(String session, int image, String text) {
		// Posts a comment on the image as the member whose session is given, before or while the
		// screen runs.
		post(session, "/app.php/api/comment/addComment", "toId", "" + image, "type", "2", "comment", text);
	}
}
