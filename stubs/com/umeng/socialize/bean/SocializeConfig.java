/*
 * Stand-in for Umeng share's SocializeConfig (the Umeng SDK is not available): the share board's
 * settings. There is no share board here, so there are no platforms to take off it.
 */
package com.umeng.socialize.bean;

public class SocializeConfig {

	public void removePlatform(SHARE_MEDIA... platforms) {
	}
}
