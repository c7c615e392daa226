/*
 * Stand-in for the Easemob chat SDK's EMChatOptions (the SDK is not available): the new-message
 * notice switches, kept in the app's preferences so that a choice outlasts the process.
 */
package com.easemob.chat;

import android.content.Context;
import android.content.SharedPreferences;

public class EMChatOptions {

	private SharedPreferences prefs() {
		return EMChat.getInstance().getContext().getSharedPreferences("easemob_options", Context.MODE_PRIVATE);
	}

	public boolean getNoticedBySound() {
		return prefs().getBoolean("sound", true);
	}

	public void setNoticeBySound(boolean on) {
		prefs().edit().putBoolean("sound", on).apply();
	}

	public boolean getNoticedByVibrate() {
		return prefs().getBoolean("vibrate", true);
	}

	public void setNoticedByVibrate(boolean on) {
		prefs().edit().putBoolean("vibrate", on).apply();
	}
}
