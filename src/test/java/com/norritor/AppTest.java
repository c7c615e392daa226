package com.norritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChat;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nineoldandroids.animation.ValueAnimator;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.MediaPlayUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ApiServer;

/**
 * Base of the app's tests: the server replacement runs in this JVM, and the test plays the host's part (it idles the
 * main looper while the server answers and starts the activities the app asks for).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startServer() throws Exception {
		ApiServer.start();
		ApiServer.reset();
		// HttpUtils and MediaPlayUtils keep their client, cookie store and player per process; each test's app starts without them
		for (String name : new String[] { "CLIENT", "pcookie", "loadingTask", "dowloadTask", "mDialog" })
			clear(HttpUtils.class, name);
		clear(MediaPlayUtils.class, "mediaUtils");
		// the last test's animations died with its looper; still listed, they would stall this test's
		ValueAnimator.clearAllAnimations();
	}

	/** Nothing of a test outlives it (the host ends the process): the main screen's notice poll stops, its requests in flight are cancelled, the chat logs out. */
	@After
	public void stopApp() throws Exception {
		Field timer = AppActivity.class.getDeclaredField("noticeTimer");
		timer.setAccessible(true);
		for (Activity a : MyApplication.getInstance().getActivityTask())
			if (a instanceof AppActivity)
				((java.util.Timer) timer.get(a)).cancel();
		HttpUtils.getClientInstance().cancelAllRequests(true);
		EMChat.getInstance().init(RuntimeEnvironment.getApplication());
	}

	private static void clear(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Idles the main looper until the condition holds (the server's answers arrive on background threads). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The next activity the app started, as the host starts it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> expected) {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Logs the seed member in through the login screen, as a member does. */
	public static AppActivity logIn(String phone) {
		return logIn(phone, "123456");
	}

	/** Logs in through the login screen; the main screen it opened (the login screen finished). */
	public static AppActivity logIn(String phone, String password) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.userid_edittext, phone);
		type(login, R.id.password_edittext, password);
		click(login, R.id.login_button1);
		AppActivity app = next(AppActivity.class);
		assertTrue(login.isFinishing());
		return app;
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The member scrolls to the end of the list. */
	public static void scrollToEnd(Activity a, int id) {
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(id);
		ListView lv = ptr.getRefreshableView();
		ptr.onScroll(lv, 0, lv.getCount(), lv.getCount());
		ptr.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for that toast. */
	public static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Taps the button with that title on the action sheet showing; the screen the app then asked the host for, if any. */
	public static Intent sheet(String title) {
		button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static Button button(View v, String title) {
		if (v instanceof Button && title.equals(((Button) v).getText().toString()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), title);
				if (b != null)
					return b;
			}
		return null;
	}

	/** The request types of the app's client in flight. */
	@SuppressWarnings("unchecked")
	public static List<Integer> loading() {
		try {
			Field f = HttpUtils.class.getDeclaredField("loadingTask");
			f.setAccessible(true);
			return f.get(null) == null ? new ArrayList<Integer>() : (List<Integer>) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// ---------------------------------------------------------------- another member's client

	/** A form post to the server replacement (path on its host) in that session, or none; the reply's data, not a refusal. */
	public static JsonObject post(String session, String path, String... form) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < form.length; i += 2)
			b.append('&').append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
		return send(session, path, "application/x-www-form-urlencoded", b.length() == 0 ? "" : b.substring(1));
	}

	private static JsonObject send(String session, String path, String type, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://api.appserver.example" + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			if (session != null)
				c.setRequestProperty("Cookie", "PHPSESSID=" + session);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			JsonObject json = JsonParser.parseString(reply).getAsJsonObject();
			assertEquals(reply, 0, json.get("code").getAsInt());
			return json.getAsJsonObject("data");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The session a login or registration reply gives. */
	private static String session(JsonObject reply) {
		return reply.getAsJsonObject("member").get("token").getAsString();
	}

	/** A seed member's session, logged in by its own client. */
	public static String token(String phone) {
		return session(post(null, "/app.php/api/member/login", "telephone", phone, "password", "123456"));
	}

	/** Registers that phone (password 123456) as its own client does; the new member's session. */
	public static String register(String phone) {
		post(null, "/app.php/api/member/getVerifyCode", "telephone", phone, "type", "0");
		return session(post(null, "/app.php/api/member/registerPassword", "telephone", phone, "password", "123456",
				"verifyCode", ApiServer.smsCode(phone)));
	}

	/** Publishes a photo in that session as the member's main photo, as request 19 does. */
	public static void upload(String session) {
		String body = "--b\r\nContent-Disposition: form-data; name=\"image\"; filename=\"a.png\"\r\n\r\npng\r\n--b--\r\n";
		send(session, "/app.php/api/image/setFirstImage", "multipart/form-data; boundary=b", body);
	}
}
