/*
 * Shows a text toast with Android's Toast in one static call, for the given duration.
 */
package com.norritor.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	/** duration: Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG. */
	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
