/*
 * Stand-in for the Easemob chat SDK's EMContactManager (the SDK is not available). The chat
 * replacement has no contact requests: the listener is kept and never called.
 */
package com.easemob.chat;

public class EMContactManager {

	private static final EMContactManager sInstance = new EMContactManager();

	private EMContactListener mListener;

	public static EMContactManager getInstance() {
		return sInstance;
	}

	public void setContactListener(EMContactListener listener) {
		mListener = listener;
	}
}
