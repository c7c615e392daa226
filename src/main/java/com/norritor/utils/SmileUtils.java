/*
 * Turns emoticon tokens in chat text into inline images: a regex finds each [eN] token, and an
 * image span shows the matching drawable in place of its characters, leaving other text as it is.
 */
package com.norritor.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.norritor.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chat emoticons: the token [eN] (N from 1 to 35) stands for the image ee_N.
 */
public class SmileUtils {

	/**
	 * One or two digits are captured, so [e0] and [e36] to [e99] match too and are filtered below;
	 * three digits never match.
	 */
	private static final Pattern	TOKEN	= Pattern.compile("\\[e(\\d{1,2})\\]");

	private static final int[]		EMOTICONS	= { R.drawable.ee_1, R.drawable.ee_2,
			R.drawable.ee_3, R.drawable.ee_4, R.drawable.ee_5, R.drawable.ee_6, R.drawable.ee_7,
			R.drawable.ee_8, R.drawable.ee_9, R.drawable.ee_10, R.drawable.ee_11, R.drawable.ee_12,
			R.drawable.ee_13, R.drawable.ee_14, R.drawable.ee_15, R.drawable.ee_16,
			R.drawable.ee_17, R.drawable.ee_18, R.drawable.ee_19, R.drawable.ee_20,
			R.drawable.ee_21, R.drawable.ee_22, R.drawable.ee_23, R.drawable.ee_24,
			R.drawable.ee_25, R.drawable.ee_26, R.drawable.ee_27, R.drawable.ee_28,
			R.drawable.ee_29, R.drawable.ee_30, R.drawable.ee_31, R.drawable.ee_32,
			R.drawable.ee_33, R.drawable.ee_34, R.drawable.ee_35 };

	/** The text with each emoticon token shown as its image. */
	public static Spannable getSmiledText(Context context, CharSequence text) {
		// Matcher offsets found in text line up with the spannable copy the spans are set on.
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		Matcher matcher = TOKEN.matcher(text);
		while (matcher.find()) {
			int n = Integer.parseInt(matcher.group(1));
			// Tokens outside 1 to 35 stay as plain text; [e7] uses index 6, ee_7.
			if (n >= 1 && n <= EMOTICONS.length) {
				spannable.setSpan(new ImageSpan(context, EMOTICONS[n - 1]), matcher.start(),
						matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
