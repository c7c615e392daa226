/*
 * Stand-in for Umeng share's SHARE_MEDIA (the Umeng SDK is not available): the share platforms
 * of the share board.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	WEIXIN, WEIXIN_CIRCLE, SINA, QQ, QZONE, TENCENT
}
