/*
 * Tests Square, News, contacts, notices and chat with the app logged in as one member while the
 * test plays the other members, posting to the test ApiServer over HTTP. send puts a chat message
 * on the server before or during a test, and the app receives it through its chat client. hotRow,
 * chatTitle and text read rows and screens the app built. Tickers is a shadow that records
 * notification tickers for twoMembersChat, whose static list is cleared at the start of that test.
 */
package com.norritor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.easemob.chat.EMChatManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.widgets.SlideShowView;

import java.util.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import server.ApiServer;

/** Square, News and chat between two members: the app is one member, the test the other's client over HTTP. */
public class SocialTest extends AppTest {

	/** The other member's chat client sends a message. */
	private static void send(String from, String to, String body, long time) {
		// The message id joins sender and time, so two sends from one sender need different times
		// to stay distinct.
		post(null, "/chat/send", "from", from, "to", to, "msgid", from + "-" + time, "body", body, "time", "" + time);
	}

	private static String text(View v, int id) {
		// Looks the id up inside the given view, so it reads a single row rather than the whole
		// screen.
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The title of the chat the app opened. */
	private static String chatTitle() {
		// Reads the name view of the chat screen that next returns, so a chat must be the next
		// screen started when this is called.
		return ((TextView) next(ChatActivity.class).findViewById(R.id.name)).getText().toString();
	}

	/** The row of the hot list showing that member, bound by the list's own adapter. */
	private static View hotRow(ListView list, int memberId) {
		// Position 0 is skipped; each later item is matched by member id, and getView builds a
		// fresh row bound by the adapter, so its buttons carry that member's state; an
		// AssertionError is thrown if no item matches.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			if (((FetchListItemBean) list.getAdapter().getItem(i)).member.memberId == memberId)
				return list.getAdapter().getView(i, null, list);
		throw new AssertionError("no row for " + memberId);
	}

	@Test
	public void squareBannerAndHotListWithTheFollowCheck() throws Exception {
		// Sent before login, so that member already has a conversation when the hot list is built.
		send("1004", "1002", "hi", 1);
		AppActivity a = logIn("13800000001");
		ListView home = ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
		// The home feed must finish loading before the Square tab is opened.
		waitFor(() -> home.getAdapter() != null && home.getAdapter().getCount() > 2);
		click(a, R.id.btn_square);
		ListView list = (ListView) a.findViewById(R.id.fsquare_listview);
		// Waits until the Square list has all five items.
		waitFor(() -> list.getAdapter().getCount() == 5);
		SlideShowView slide = (SlideShowView) a.findViewById(R.id.fsquare_view_slideview);
		waitFor(() -> slide.getVisibility() == View.VISIBLE);
		// Clicks the banner slide view with this id, which must open the web screen with the
		// activity page.
		slide.findViewById(0x6f060001).performClick();
		WebViewActivity web = next(WebViewActivity.class);
		assertEquals("http://mp.photo-rating.example/activity/1.html",
				shadowOf((WebView) web.findViewById(R.id.aweb_webview)).getLastLoadedUrl());
		// someone has chatted with 1002, so his row offers the chat; he and 1001 follow each other
		View talk = hotRow(list, 1002).findViewById(R.id.ihot_btn_talk);
		assertTrue(talk.isEnabled());
		talk.performClick();
		assertEquals("大海", chatTitle());
		// The member's own row: chatting is refused with a toast.
		hotRow(list, 1001).findViewById(R.id.ihot_btn_talk).performClick();
		toast("不可以和自己聊天哦");
		// 1003 puts 1001 on her black list after the list was shown
		post(token("13800000003"), "/app.php/api/follow/addFollow", "memberId", "1001", "type", "2");
		// The block was posted after the list was shown, so the check happens when the button is
		// pressed, not when the row is bound.
		hotRow(list, 1003).findViewById(R.id.ihot_btn_talk).performClick();
		toast("不可以聊天了喔");
		// Neither refusal starts a screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void newsListsConversationsAndDeletesOne() throws Exception {
		long now = System.currentTimeMillis();
		// The two messages are a second apart, so the later one leads the list.
		send("1002", "1001", "早上好", now - 2000);
		send("1003", "1001", "[e2]今天的照片真好看啊哈哈", now - 1000);
		AppActivity a = logIn("13800000001");
		click(a, R.id.btn_info);
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.message_list_view);
		waitFor(() -> rows.getChildCount() == 2 && "大海".equals(text(rows.getChildAt(1), R.id.username)));
		View first = rows.getChildAt(0);
		assertEquals("青青", text(first, R.id.username));
		// One unread message in the newest conversation.
		assertEquals("1", text(first, R.id.unread_msg_number));
		CharSequence digest = ((TextView) first.findViewById(R.id.message)).getText();
		// The digest keeps the emoji code at the start, is cut short and ends with three dots.
		assertEquals("[e2]今天的照片真...", digest.toString());
		// The emoji code is drawn as exactly one image span inside the digest.
		assertEquals(1, ((Spanned) digest).getSpans(0, digest.length(), ImageSpan.class).length);
		// swipe 大海's row open and delete it
		View row = rows.getChildAt(1);
		long t = SystemClock.uptimeMillis();
		// Starts 5 px inside the right edge at mid-height and drags left through the middle to x =
		// 5, which opens the row's right-hand action.
		float y = row.getHeight() / 2f, x = row.getWidth() - 5;
		for (float[] e : new float[][] { { MotionEvent.ACTION_DOWN, x }, { MotionEvent.ACTION_MOVE, x / 2 },
				{ MotionEvent.ACTION_MOVE, 5 }, { MotionEvent.ACTION_UP, 5 } })
			row.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, (int) e[0], e[1], y, 0));
		row.findViewById(R.id.item_right).performClick();
		assertEquals(1, rows.getChildCount());
		// Deleting the row also removes that conversation from the chat client's store.
		assertFalse(EMChatManager.getInstance().getAllConversations().containsKey("1002"));
		click(a, R.id.btn_person);
		click(a, R.id.btn_info);
		// After leaving the tab and coming back, the list is rebuilt from that store and still has
		// one row.
		assertEquals(1, rows.getChildCount());
	}

	@Test
	public void secretaryBadgeAndReadingResetsUnread() throws Exception {
		// A message from account 10000 lights the badge on the dedicated button rather than adding
		// a list row.
		send("10000", "1001", "欢迎来到小秘书", System.currentTimeMillis());
		AppActivity a = logIn("13800000001");
		click(a, R.id.btn_info);
		TextView badge = (TextView) a.findViewById(R.id.xiaomishu_btn).findViewById(R.id.unread_msg_number);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("1", badge.getText().toString());
		click(a, R.id.xiaomishu_btn);
		// Opening that chat hides the badge at once and marks the message read in the chat client.
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals("小秘书", chatTitle());
		assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());
	}

	@Test
	public void contactsAndFansOpenChats() throws Exception {
		AppActivity a = logIn("13800000001");
		click(a, R.id.btn_info);
		click(a, R.id.contacts_btn);
		ContactsActivity contacts = next(ContactsActivity.class);
		ListView friends = (ListView) contacts.findViewById(R.id.friend_list);
		// The friend list holds one contact.
		waitFor(() -> friends.getAdapter().getCount() == 1);
		type(contacts, R.id.search_news, "青");
		// The search filters by name: no friend matches the first character typed.
		assertEquals(0, friends.getAdapter().getCount());
		type(contacts, R.id.search_news, "大");
		// The second search matches the one friend, whose row is built here with getView.
		View friend = friends.getAdapter().getView(0, null, friends);
		assertEquals("大海", text(friend, R.id.username));
		friend.performClick();
		assertEquals("大海", chatTitle());

		click(a, R.id.fans_btn);
		FansActivity fans = next(FansActivity.class);
		ListView list = (ListView) fans.findViewById(R.id.fans_list);
		// Two fans; the row at position 1 is checked, and its chat button opens a chat titled with
		// that fan's name.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View fan = list.getAdapter().getView(1, null, list);
		fan.findViewById(R.id.chat_button).performClick();
		assertEquals(text(fan, R.id.username), chatTitle());
	}

	@Test
	public void noticesListFollowAndLikeAndOpenThePhoto() throws Exception {
		// The other member follows and likes the first photo, giving one notice of each kind.
		String token = token("13800000003");
		int photo = ApiServer.member("13800000001").firstImage;
		post(token, "/app.php/api/follow/addFollow", "memberId", "1001", "type", "1");
		post(token, "/app.php/api/feel/addFeel", "toId", "" + photo, "feel", "1");
		AppActivity a = logIn("13800000001");
		click(a, R.id.btn_info);
		click(a, R.id.notice_btn);
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.notice_list)).getRefreshableView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
		// Notices start after the header views, with the newest at position n: the like, posted
		// after the follow.
		int n = list.getHeaderViewsCount();
		View like = list.getAdapter().getView(n, null, list), follow = list.getAdapter().getView(n + 1, null, list);
		assertEquals("赞了你的照片", text(like, R.id.notice_text));
		assertEquals(View.VISIBLE, like.findViewById(R.id.praise_icon).getVisibility());
		assertEquals("关注了你", text(follow, R.id.notice_text));
		// a recycled row shows only its own notice: the follow has no photo and no praise icon
		View again = list.getAdapter().getView(n + 1, like, list);
		assertEquals(View.GONE, again.findViewById(R.id.praise_icon).getVisibility());
		assertEquals(0, ((ViewGroup) again.findViewById(R.id.photo_image)).getChildCount());
		((ViewGroup) like.findViewById(R.id.photo_image)).getChildAt(0).performClick();
		ScoreActivity score = next(ScoreActivity.class);
		assertEquals("" + photo, ((FetchListItemBean) score.getIntent().getSerializableExtra("image_item")).image.id);
		// once the photo is deleted, the thumbnail shows the server's refusal and opens nothing
		waitFor(() -> loading().isEmpty());
		// Deletes the photo while its thumbnail is still shown.
		post(token("13800000001"), "/app.php/api/image/deleteImage", "imageId", "" + photo);
		((ViewGroup) like.findViewById(R.id.photo_image)).getChildAt(0).performClick();
		toast("照片不存在");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void noticesPageToTheEnd() {
		String token = token("13800000003"), photo = "" + ApiServer.member("13800000001").firstImage;
		// 41 comments make pages of 20, 20 and 1, then an empty page.
		for (int i = 1; i <= 41; i++)
			post(token, "/app.php/api/comment/addComment", "toId", photo, "comment", "评论" + i);
		AppActivity a = logIn("13800000001");
		click(a, R.id.btn_info);
		click(a, R.id.notice_btn);
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.notice_list)).getRefreshableView();
		int n = list.getHeaderViewsCount();
		// The first page holds 20 notices between the header and footer views.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n + 20 + list.getFooterViewsCount());
		scrollToEnd(a, R.id.notice_list);
		// the notice tab again while page 2 is on its way: page 1 afresh
		click(a, R.id.notice_btn);
		waitFor(() -> loading().isEmpty());
		assertEquals(n + 20 + list.getFooterViewsCount(), list.getAdapter().getCount());
		// Newest first: the last comment posted leads page 1.
		assertEquals("评论41", text(list.getAdapter().getView(n, null, list), R.id.notice_text));
		scrollToEnd(a, R.id.notice_list);
		scrollToEnd(a, R.id.notice_list); // again while page 2 is on its way: no page is skipped
		// The two scrolls asked for page 2 once, so the count is exactly 40 notices.
		waitFor(() -> list.getAdapter().getCount() == n + 40 + list.getFooterViewsCount());
		scrollToEnd(a, R.id.notice_list);
		// later pages go below page 1
		waitFor(() -> list.getAdapter().getCount() == n + 41 + list.getFooterViewsCount());
		assertEquals("评论41", text(list.getAdapter().getView(n, null, list), R.id.notice_text));
		// The 41st notice, the oldest comment, is the single item on page 3 and sits at n + 40.
		assertEquals("评论1", text(list.getAdapter().getView(n + 40, null, list), R.id.notice_text));
		scrollToEnd(a, R.id.notice_list); // an empty page: the end
		waitFor(() -> loading().isEmpty());
		// Once an empty page has been met, scrolling to the end starts no further request.
		scrollToEnd(a, R.id.notice_list);
		assertTrue(loading().isEmpty());
	}

	/** Tickers the app posted (it cancels each at once, so only this record keeps them). */
	@Implements(NotificationManager.class)
	public static class Tickers extends ShadowNotificationManager {
		/**
		 * Static, so it outlives each shadow instance; the test that uses it clears it first.
		 */
		static final List<String> sPosted = new ArrayList<>();

		@Implementation
		@Override
		protected void notify(String tag, int id, Notification n) {
			// String.valueOf records a notification with no ticker as "null" instead of failing.
			sPosted.add(String.valueOf(n.tickerText));
			super.notify(tag, id, n);
		}
	}

	@Test
	@Config(shadows = Tickers.class)
	public void twoMembersChat() throws Exception {
		// Empties the record so that only this test's tickers are counted.
		Tickers.sPosted.clear();
		AppActivity b = logIn("13800000002");
		// A writes while B is on the home tab: badge, ticker
		send("1001", "1002", "你好[e1]", System.currentTimeMillis());
		waitFor(() -> EMChatManager.getInstance().getUnreadMsgsCount() == 1);
		// The ticker is sender id, colon, then the body with the emoji code replaced by a text
		// placeholder.
		assertEquals("[1001: 你好[表情]]", Tickers.sPosted.toString());
		// The unread badge is the second child of the News button's parent.
		TextView badge = (TextView) ((ViewGroup) b.findViewById(R.id.btn_info).getParent()).getChildAt(1);
		assertTrue(badge.isShown());
		assertEquals("1", badge.getText().toString());
		// B reads it from the News list and answers
		click(b, R.id.btn_info);
		LinearLayout rows = (LinearLayout) b.findViewById(R.id.message_list_view);
		waitFor(() -> rows.getChildCount() == 1 && "小红".equals(text(rows, R.id.username)));
		assertEquals("1", text(rows, R.id.unread_msg_number));
		// Opening the conversation from its left part marks the message read, bringing the unread
		// count to 0.
		rows.findViewById(R.id.item_left).performClick();
		ChatActivity chat = next(ChatActivity.class);
		assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());
		type(chat, R.id.et_sendmessage, "好的");
		click(chat, R.id.btn_send);
		// A gets the answer and reads it; B sees it read
		List<JsonObject> got = new ArrayList<>();
		waitFor(() -> {
			// Each poll may return other kinds of events; only kind msg is kept, and got grows
			// across polls until something arrives.
			for (JsonElement e : post(null, "/chat/poll", "username", "1001").getAsJsonArray("list"))
				if ("msg".equals(e.getAsJsonObject().get("kind").getAsString()))
					got.add(e.getAsJsonObject());
			return !got.isEmpty();
		});
		assertEquals("好的", got.get(0).get("body").getAsString());
		// Acknowledges the answer as the other member's client would, so the app can show it as
		// read.
		post(null, "/chat/ack", "from", "1001", "to", "1002", "msgid", got.get(0).get("msgid").getAsString());
		ListView list = (ListView) chat.findViewById(R.id.list);
		// The chat shows the received message and the answer; the answer's status must show the
		// read text.
		waitFor(() -> list.getChildCount() == 2 && "已读".equals(text(list.getChildAt(1), R.id.msg_status)));
	}
}
