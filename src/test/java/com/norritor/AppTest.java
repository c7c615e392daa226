package com.norritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.easemob.chat.EMChat;
import com.nineoldandroids.animation.ValueAnimator;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.MediaPlayUtils;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.userid_edittext, phone);
		type(login, R.id.password_edittext, "123456");
		click(login, R.id.login_button1);
		return next(AppActivity.class);
	}

	public static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
