package com.norritor.utils;

import android.util.Log;

/**
 * The app's log under one tag; null messages are logged as "null".
 */
public class LogUtils {

	private static final String	TAG	= "norritor";

	public static void v(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
