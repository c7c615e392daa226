/*
 * Stand-in for the Easemob chat SDK's EMChat (the SDK is not available): init(Context) gives the
 * chat replacement the application context; setAppInited() releases the held broadcasts.
 */
package com.easemob.chat;

import android.content.Context;

public class EMChat {

	private static final EMChat sInstance = new EMChat();

	private Context mContext;
	private boolean mAppInited;

	public static EMChat getInstance() {
		return sInstance;
	}

	// Once per app process: the chat state starts empty, logged out
	public void init(Context context) {
		mContext = context.getApplicationContext();
		mAppInited = false;
		EMChatManager.getInstance().reset();
	}

	// The app's receivers are registered: broadcasts held until now go out
	public void setAppInited() {
		mAppInited = true;
		EMChatManager.getInstance().sendHeldBroadcasts();
	}

	Context getContext() {
		return mContext;
	}

	boolean isAppInited() {
		return mAppInited;
	}
}
