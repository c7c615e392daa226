/*
 * Stand-in for the Easemob chat SDK's EMChatOptions (the SDK is not available): the new-message
 * notice switches, kept in the app's process.
 */
package com.easemob.chat;

public class EMChatOptions {

	private boolean mNoticeBySound = true;
	private boolean mNoticeByVibrate = true;

	public boolean getNoticedBySound() {
		return mNoticeBySound;
	}

	public void setNoticeBySound(boolean on) {
		mNoticeBySound = on;
	}

	public boolean getNoticedByVibrate() {
		return mNoticeByVibrate;
	}

	public void setNoticedByVibrate(boolean on) {
		mNoticeByVibrate = on;
	}
}
