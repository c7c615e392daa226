/*
 * Stand-in for Umeng analytics' AnalyticsConfig (the Umeng SDK is not available): keeps the app
 * key and channel; no analytics service is reached.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

	private static String sAppkey;
	private static String sChannel;

	public static void setAppkey(String appkey) {
		sAppkey = appkey;
	}

	public static void setChannel(String channel) {
		sChannel = channel;
	}
}
