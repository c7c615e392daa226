/*
 * Launches the app as a launcher does and prints each screen it reaches; it checks nothing and
 * only shows what a member would see. The server replacement is started, MainActivity is built
 * from a launcher intent, and the loop below plays the host: it idles the main looper, builds each
 * activity the app asks to start, and prints each newly shown dialog. Unlike the test classes, it
 * does not extend AppTest, so no server reset or static-field clearing happens first.
 */
package com.norritor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/**
 * The start (README): the host's part only. The server replacement runs, MainActivity starts as a launcher starts
 * it, and each screen the app reaches is printed with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void launch() throws Exception {
		ApiServer.start();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		Activity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		print(screen.getWindow().getDecorView(), screen.getClass().getSimpleName());
		Dialog shown = null;
		// The first screen gets 20 seconds; each later screen resets the deadline to 5 seconds
		// from its arrival, which can shorten the run: a screen arriving after 2 seconds ends the
		// loop about 7 seconds in.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// Intents with no component, such as a view intent, are taken off the queue but not
			// built.
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				screen = Robolectric.buildActivity(cls, next).setup().get();
				print(screen.getWindow().getDecorView(), cls.getSimpleName());
				end = System.currentTimeMillis() + 5000;
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only the latest dialog is checked, and the shown reference stops one dialog from
			// being printed on every pass.
			if (dialog != null && dialog != shown && dialog.isShowing()) {
				shown = dialog;
				print(dialog.getWindow().getDecorView(), "dialog");
			}
			Thread.sleep(50);
		}
	}

	private static void print(View root, String name) {
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("== screen: " + name + texts);
	}

	private static void collect(View v, StringBuilder texts) {
		// A view that is not visible is skipped with its whole subtree, so texts inside a hidden
		// group are left out.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.append("\n   ").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}
}
