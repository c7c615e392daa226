/*
 * Stand-in for Umeng share's Log switch (the Umeng SDK is not available): LOG turns the share
 * stand-in's log lines on.
 */
package com.umeng.socialize.utils;

public class Log {

	public static boolean LOG = false;
}
