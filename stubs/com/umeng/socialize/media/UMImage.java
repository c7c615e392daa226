/*
 * Stand-in for Umeng share's UMImage (the Umeng SDK is not available): the image to share, by URL;
 * the share stand-in shares nothing, so it keeps nothing.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	public UMImage(Context context, String url) {
	}
}
