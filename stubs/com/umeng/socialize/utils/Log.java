/*
 * Stand-in for Umeng share's Log switch (the Umeng SDK is not available): LOG is the app's
 * switch for the share SDK's log lines; the share stand-in writes none.
 */
package com.umeng.socialize.utils;

public class Log {

	public static boolean LOG = false;
}
