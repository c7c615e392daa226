/*
 * Accepts only eleven digits, a 1 then 3 to 9 then nine more; null is false.
 */
package com.norritor.utils;

import java.util.regex.Pattern;

public class Judge {

	/** Mainland mobile number: 11 digits, starting 13 to 19. */
	private static final Pattern	MOBILE	= Pattern.compile("^1[3-9]\\d{9}$");

	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && MOBILE.matcher(mobiles).matches();
	}
}
