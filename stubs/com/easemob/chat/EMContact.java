/*
 * Stand-in for the Easemob chat SDK's EMContact (the SDK is not available): a contact's nick.
 */
package com.easemob.chat;

public class EMContact {

	protected String mNick;

	public String getNick() {
		return mNick;
	}
}
