/*
 * Stand-in for Umeng share's UMSocialService (the Umeng SDK is not available; a share service is
 * not rebuilt): openShare reaches no platform, so the content and image set are not kept. It
 * reports the share as completed (code 200, no platform, no entity) to the listener.
 */
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {

	private final SocializeConfig mConfig = new SocializeConfig();

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setShareContent(String content) {
	}

	public void setShareMedia(UMImage media) {
	}

	// The flag is a share board option; there is no board here
	public void openShare(Activity activity, boolean flag) {
		openShare(activity, (SnsPostListener) null);
	}

	public void openShare(Activity activity, SnsPostListener listener) {
		if (listener != null) {
			listener.onStart();
			listener.onComplete(null, 200, null);
		}
	}
}
