package com.norritor.utils;

import android.content.Context;

import com.easemob.chat.EMChat;

/**
 * Starts the chat SDK for the app process.
 */
public class HXSDKHelper {

	public void onInit(Context context) {
		EMChat.getInstance().init(context);
	}
}
