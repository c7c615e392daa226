package com.norritor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

	/** "yyyy-MM-dd HH:mm:ss"; its first ten characters are the date. */
	public static String formatTime2Str(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date);
	}

	/** Reads a "yyyy-MM-dd" date (a time after it is ignored); now when absent or unreadable. */
	public static Date formatStr2Time(String str) {
		if (str != null) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(str);
			} catch (ParseException e) {
				LogUtils.w("formatStr2Time: " + str);
			}
		}
		return new Date();
	}
}
