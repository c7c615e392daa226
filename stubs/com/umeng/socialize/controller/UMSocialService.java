/*
 * Stand-in for Umeng share's UMSocialService (the Umeng SDK is not available; a share service is
 * not rebuilt): openShare reaches no platform. It shares to the first platform left on the board
 * and reports the share as completed (code 200) to the listener.
 */
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

public class UMSocialService {

	private final String mDescriptor;
	private final SocializeConfig mConfig = new SocializeConfig();
	private String mContent;
	private UMImage mMedia;

	UMSocialService(String descriptor) {
		mDescriptor = descriptor;
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setShareContent(String content) {
		mContent = content;
	}

	public void setShareMedia(UMImage media) {
		mMedia = media;
	}

	// The flag is a share board option; there is no board here
	public void openShare(Activity activity, boolean flag) {
		openShare(activity, (SnsPostListener) null);
	}

	public void openShare(Activity activity, SnsPostListener listener) {
		SHARE_MEDIA platform = mConfig.getPlatforms().get(0);
		if (Log.LOG) {
			android.util.Log.i("UMSocialService", "share to " + platform + ": " + mContent + " " + mMedia);
		}
		if (listener != null) {
			listener.onStart();
			listener.onComplete(platform, 200, new SocializeEntity(mDescriptor));
		}
	}
}
