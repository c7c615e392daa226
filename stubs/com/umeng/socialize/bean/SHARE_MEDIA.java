/*
 * Stand-in for Umeng share's SHARE_MEDIA (the Umeng SDK is not available): the share platforms
 * the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QZONE, TENCENT
}
