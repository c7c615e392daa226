/*
 * Tests the start screen and the request layer beneath every screen, against the in-process server
 * replacement. MainActivity either opens the login screen or the main screen, may first prompt for
 * a newer version, and the main screen opens a photo from an imageid extra. The last test calls
 * HttpUtils.post directly to check how replies become a success flag, a code and a bean, and that
 * a repeated request type is dropped while one is in flight.
 */
package com.norritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.norritor.bean.json.StartBean;
import com.norritor.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ApiServer;

/** The start (MainActivity, request 20) and the HttpUtils rules every request rests on. */
public class StartTest extends AppTest {

	@Test
	public void freshInstallOpensLoginScreen() {
		start(MainActivity.class);
		next(LoginActivity.class);
	}

	@Test
	public void loggedInMemberStartsOnMainScreen() {
		logIn("13800000002");
		// logIn already consumed the AppActivity intent; clearing the queue makes next() see only
		// what this MainActivity starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		start(MainActivity.class);
		next(AppActivity.class);
	}

	/** A link's imageid opens that photo on the main screen; a photo the server refuses opens nothing. */
	@Test
	public void linkOpensPhoto() {
		AppActivity app = logIn("13800000002");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// An imageid the server does not know gives a toast and starts nothing.
		app.onNewIntent(new Intent().putExtra("imageid", "999999"));
		toast("照片不存在");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The seed member's main photo is one the server has, so it opens ScoreActivity.
		app.onNewIntent(new Intent().putExtra("imageid", "" + ApiServer.member("13800000001").firstImage));
		next(ScoreActivity.class);
	}

	@Test
	public void newerVersionPromptsForUpdate() {
		ApiServer.settings().getAsJsonObject("appVersion").addProperty("versionSn", "1.0.10");
		ApiServer.settings().getAsJsonObject("appVersion").addProperty("isForce", 2);
		start(MainActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// isForce 2 keeps the member on the start screen
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// An always-true condition makes waitFor idle the main looper exactly once, letting the
		// button's click run.
		waitFor(() -> true);
		Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());

		// isForce 1 prompts once in 7 days: "cancel" goes on to the login screen, the next start asks no more
		ShadowAlertDialog.reset();
		ApiServer.settings().getAsJsonObject("appVersion").addProperty("isForce", 1);
		start(MainActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Per the comment above, the positive button is the cancel choice here, so the start goes
		// on to LoginActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		next(LoginActivity.class);
		ShadowAlertDialog.reset();
		// Started right after the prompt, so the seven-day wait has not passed and no dialog
		// appears.
		start(MainActivity.class);
		next(LoginActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(MainActivity.needUpdate("2026-01-08 00:00:00", "2026-01-01 00:00:01"));
		// The true case pins the boundary: a gap of exactly seven days, with the second argument
		// the later one, already needs a prompt.
		assertTrue(MainActivity.needUpdate("2026-01-01 00:00:00", "2026-01-08 00:00:00"));
	}

	@Test
	public void postParsesReplyRefusesCodesAndDropsRepeats() {
		List<Object[]> answers = new ArrayList<>();
		// Each answer is stored as success, code and bean so the order of replies can be checked.
		HttpUtils.ResponseListener listener = (success, code, type, json, bean) -> answers.add(new Object[] { success, code, bean });
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("token", "0"));
		HttpUtils.post(RuntimeEnvironment.getApplication(), 20, params, listener);
		// a second post of the same type while the first is in flight is dropped
		HttpUtils.post(RuntimeEnvironment.getApplication(), 20, params, listener);
		// If the repeated post had not been dropped, its reply would be the second answer and the
		// login checks below would fail.
		waitFor(() -> answers.size() == 1);
		assertEquals(true, answers.get(0)[0]);
		StartBean bean = (StartBean) answers.get(0)[2];
		assertEquals("1.0.0", bean.appVersion.versionSn);
		assertEquals(0, bean.logon);

		List<NameValuePair> login = new ArrayList<>();
		login.add(new BasicNameValuePair("telephone", "13800000002"));
		login.add(new BasicNameValuePair("password", "wrong"));
		// Request 27 with a wrong password must come back unsuccessful with a nonzero code.
		HttpUtils.post(RuntimeEnvironment.getApplication(), 27, login, listener);
		waitFor(() -> answers.size() == 2);
		assertEquals(false, answers.get(1)[0]);
		assertTrue((Integer) answers.get(1)[1] != 0);
	}
}
