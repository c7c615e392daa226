/*
 * Drives the main screen and the home feed as members log in and use them, on server data enlarged
 * before each test. moreMembers copies the seed file, adds 22 members with one photo each, points
 * ApiServer at the copy and resets it, so the feed has 26 cards in pages of 10, 10 and 6. The
 * helpers turn list positions into cards and fake the gestures the feed reacts to: scrollTo
 * selects a card and then reports an idle scroll through letGo, and pull sends a drag from the
 * top. settle and cards let the tests wait for answers. The tests check paging and refresh, the
 * hot tab, the filter, card actions, the detail screen's result, the guide, back handling and
 * sending a member without a nickname to settings.
 */
package com.norritor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.AnimLoadingLayout;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.fragments.PhotoFragment;
import com.norritor.service.ConfigService;
import com.norritor.utils.SharedPreferencesUtils;
import com.norritor.widgets.UserPhotoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.ApiServer;

/** Main screen and home feed, as member 1001 or 1003 runs them. */
public class HomeTest extends AppTest {

	/**
	 * The voice note URL given to member 1001; cardLikeFollowShareVoice registers the player's
	 * media info under the same source.
	 */
	static final String VOICE = "http://api.appserver.example/files/voice-1001.mp3";

	/** The seed's four members and 22 copies with a photo each (feed pages of 10, 10, 6); 1001 has a voice note. */
	@Before
	public void moreMembers() throws Exception {
		JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/server.json")), StandardCharsets.UTF_8)).getAsJsonObject();
		JsonArray ms = d.getAsJsonArray("members");
		for (int i = 0; i < 22; i++) {
			// i % 4 cycles through the four seed members as templates, so the copies share their
			// sex and other fields.
			JsonObject m = ms.get(i % 4).getAsJsonObject().deepCopy();
			// Copies get ids 1101 to 1122 and numbers 13910000000 to 13910000021.
			m.addProperty("memberId", 1101 + i);
			m.addProperty("telephone", "139" + (10000000 + i));
			// Copy 11 (number 13910000011) has an empty nickname, which
			// memberWithoutNicknameIsSentToSettings relies on.
			m.addProperty("nickname", i == 11 ? "" : "m" + i);
			ms.add(m);
		}
		ms.get(0).getAsJsonObject().addProperty("voice", VOICE);
		// A length of 3 matches the "3''" label shown before and after playback.
		ms.get(0).getAsJsonObject().addProperty("voiceTime", "3");
		File f = File.createTempFile("server", ".json");
		Files.write(f.toPath(), d.toString().getBytes(StandardCharsets.UTF_8));
		// The property is set only around the reset, so only this reset reads the temporary file.
		System.setProperty("server.data", f.getPath());
		ApiServer.reset();
		System.clearProperty("server.data");
	}

	private static PullToRefreshListView ptr(AppActivity a) {
		return (PullToRefreshListView) a.findViewById(R.id.list);
	}

	private static int cards(AppActivity a) {
		ListView lv = ptr(a).getRefreshableView();
		// Adapter count minus the header and footer views gives the cards alone.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static UserPhotoView card(AppActivity a, int index) {
		// Lets the list lay out first, since the child lookup below covers only on-screen cards.
		frames();
		ListView lv = ptr(a).getRefreshableView();
		// Converts a card index to a child index via the header count and the first visible
		// position; the card must be on screen.
		return (UserPhotoView) lv.getChildAt(lv.getHeaderViewsCount() + index - lv.getFirstVisiblePosition());
	}

	private static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Until the feed's request (type 1) is answered. */
	private static void settle() {
		// loading() holds the request types still waiting for an answer.
		waitFor(() -> !loading().contains(1));
	}

	/** The scroll the user lets go of with the last card in view. */
	private static void letGo(AppActivity a) {
		((AbsListView.OnScrollListener) ptr(a)).onScrollStateChanged(ptr(a).getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void scrollTo(AppActivity a, int card) {
		// The 1 skips the list's header position, so card 9 is position 10.
		ptr(a).getRefreshableView().setSelection(1 + card);
		frames();
		letGo(a);
	}

	/** The user drags the list down from the top and lets go. */
	private static void pull(AppActivity a) {
		long t = SystemClock.uptimeMillis();
		for (int y = 0; y <= 600; y += 30)
			ptr(a).dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
		ptr(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
		frames();
	}

	@Test
	public void feedPagesEndsAndRefreshes() throws Exception {
		AppActivity a = logIn("13800000001");
		// The first page holds 10 cards, and member 1001 comes first.
		waitFor(() -> cards(a) == 10);
		assertEquals(1001, card(a, 0).getFetchItem().member.memberId);
		scrollTo(a, 9);
		// letting go again while page 2 loads must not skip page 3
		letGo(a);
		waitFor(() -> cards(a) == 20);
		scrollTo(a, 19);
		// Page 3 brings the last 6 cards for 26 in all.
		waitFor(() -> cards(a) == 26);
		// page 4 is empty: the feed ends, and later scrolls ask nothing
		scrollTo(a, 25);
		settle();
		scrollTo(a, 25);
		// The second scroll to the end after the empty page asked for nothing.
		assertFalse(loading().contains(1));
		assertEquals(26, cards(a));
		// a pull shows the cat-claw header and loads page 1 afresh; paging works again
		assertTrue(ptr(a).getChildAt(0) instanceof AnimLoadingLayout);
		scrollTo(a, 0);
		pull(a);
		// The refresh replaces the list with a fresh page 1 of 10 cards.
		waitFor(() -> cards(a) == 10 && !ptr(a).isRefreshing());
		scrollTo(a, 9);
		waitFor(() -> cards(a) == 20);
	}

	@Test
	public void hotTabPutsTheMostLikedFirst() {
		AppActivity a = logIn("13800000003");
		waitFor(() -> cards(a) == 10);
		scrollTo(a, 3);
		UserPhotoView c = card(a, 3);
		// Member 1102 is the fourth card on the newest tab; liking it makes it the most liked for
		// the hot tab.
		assertEquals(1102, c.getFetchItem().member.memberId);
		c.findViewById(R.id.vupd_btn_like).performClick();
		waitFor(() -> c.getFetchItem().image.feel == 1);
		click(a, R.id.fhome_text_hot);
		waitFor(() -> cards(a) == 10 && !ptr(a).isRefreshing());
		assertEquals(1102, card(a, 0).getFetchItem().member.memberId);
		// Scrolling to the last card asks for the hot list's page 2.
		scrollTo(a, 9);
		// the newest tab is chosen while the hot list's page 2 is on its way: its page 1 is shown
		click(a, R.id.fhome_text_new);
		waitFor(() -> cards(a) == 10 && !ptr(a).isRefreshing());
		assertEquals(1001, card(a, 0).getFetchItem().member.memberId);
	}

	private static void filter(AppActivity a, int row) {
		click(a, R.id.fhome_btn_filter);
		// The filter button opens a popup; its row with the given id is clicked.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(row).performClick();
	}

	@Test
	public void filterMapsRowsToSexAndStartsAtPageOne() {
		AppActivity a = logIn("13800000001");
		waitFor(() -> cards(a) == 10);
		// Loads page 2 first, so the filter must bring the list back to a single page of 10.
		scrollTo(a, 9);
		waitFor(() -> cards(a) == 20);
		filter(a, R.id.filter_sex_man);
		waitFor(() -> cards(a) == 10);
		// The man row gives sex 1 and the female row sex 0.
		assertEquals(1, card(a, 0).getFetchItem().member.sex);
		filter(a, R.id.filter_sex_female);
		waitFor(() -> cards(a) == 10 && card(a, 0).getFetchItem().member.sex == 0);
		// the last row is sex 2 ("not said"): nobody here
		filter(a, R.id.filter_sex_all);
		settle();
		assertEquals(0, cards(a));
		// The type row brings back the unfiltered feed.
		filter(a, R.id.filter_type_all);
		waitFor(() -> cards(a) == 10);
	}

	@Test
	public void cardLikeFollowShareVoice() {
		AppActivity a = logIn("13800000003");
		waitFor(() -> cards(a) == 10);
		UserPhotoView c = card(a, 0);
		assertEquals(1001, c.getFetchItem().member.memberId);
		// like: the new average comes back
		c.findViewById(R.id.vupd_btn_like).performClick();
		waitFor(() -> c.getFetchItem().image.feel == 1);
		// After the like the card shows the average the server returned, and the separate integer
		// label reads "0".
		assertEquals("10.0", c.getFetchItem().image.averageFeel);
		assertEquals("0", ((TextView) c.findViewById(R.id.vupd_text_int)).getText());
		// the score is drawn in the app's own font
		assertEquals(Typeface.createFromAsset(a.getAssets(), "fonts/ERASMD.ttf"), ((TextView) c.findViewById(R.id.vupd_text_int)).getTypeface());
		// follow and unfollow
		c.findViewById(R.id.vupd_btn_follow).performClick();
		toast("关注成功");
		// Checks the server's follow map, not just the toast.
		assertTrue(ApiServer.member("13800000003").follows.containsKey(1001));
		c.findViewById(R.id.vupd_btn_follow).performClick();
		toast("已取消");
		assertFalse(ApiServer.member("13800000003").follows.containsKey(1001));
		// share
		c.findViewById(R.id.vupd_view_share).performClick();
		// Sharing adds one to member 1001's share count on the server.
		waitFor(() -> ApiServer.member("13800000001").shares == 1);
		// voice: the host's player knows the note's length; the label counts down, then shows it again
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VOICE), new ShadowMediaPlayer.MediaInfo(3000, 0));
		TextView voice = (TextView) c.findViewById(R.id.vupd_text_voice);
		voice.performClick();
		// About one second into playback the label reads two seconds left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("2''", voice.getText().toString());
		// After playback ends the label shows the full length again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("3''", voice.getText().toString());
	}

	@Test
	public void photoOpensDetailAndItsResultUpdatesTheCard() {
		AppActivity a = logIn("13800000003");
		waitFor(() -> cards(a) == 10);
		card(a, 0).findViewById(R.id.vupd_img_photo).performClick();
		ScoreActivity s = next(ScoreActivity.class);
		// The detail screen gets the card's bean as the "image_item" extra.
		assertEquals(1001, ((FetchListItemBean) s.getIntent().getSerializableExtra("image_item")).member.memberId);
		s.findViewById(R.id.vupd_btn_like).performClick();
		// Liking on the detail screen sets a result whose bean carries the new like.
		waitFor(() -> shadowOf(s).getResultIntent() != null
				&& ((FetchListItemBean) shadowOf(s).getResultIntent().getSerializableExtra("image_item")).image.feel == 1);
		// Passes the result back with the intent the feed started for a result, as the host would,
		// so the card is updated from it.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, 0, shadowOf(s).getResultIntent());
		frames();
		assertEquals(1, card(a, 0).getFetchItem().image.feel);
	}

	@Test
	public void mainScreenGuideTabsAndBack() {
		AppActivity a = logIn("13800000001");
		// first run: the guide covers the screen; a tap opens the photo sheet, and it does not come back
		click(a, R.id.dialogug_view_buttom);
		assertNull(a.findViewById(R.id.dialogug_view_buttom));
		// The flag in shared preferences keeps the guide from showing again.
		assertTrue((Boolean) SharedPreferencesUtils.getParam(a, "is_gui_read", false));
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("photo") instanceof PhotoFragment);
		// Closes the photo sheet the guide's tap opened.
		a.getSupportFragmentManager().popBackStackImmediate();
		// tabs; back goes home, and back on home asks before leaving
		click(a, R.id.btn_square);
		click(a, R.id.btn_person);
		assertTrue(a.findViewById(R.id.btn_person).isSelected());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from another tab selects the home tab instead of leaving.
		assertTrue(a.findViewById(R.id.btn_shouye).isSelected());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Clears services started earlier, so the next started service is the one the confirm
		// button sends.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ConfigService.class.getName(), service.getComponent().getClassName());
		// Leaving starts the config service with type 4.
		assertEquals(4, service.getIntExtra("type", 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void memberWithoutNicknameIsSentToSettings() {
		logIn("13910000011");
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), i.getComponent().getClassName());
		// The settings screen is started with the "type" flag set to true.
		assertTrue(i.getBooleanExtra("type", false));
	}
}
