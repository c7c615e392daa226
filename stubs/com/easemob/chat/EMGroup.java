/*
 * Stand-in for the Easemob chat SDK's EMGroup (the SDK is not available). Groups are not used by
 * the chat replacement.
 */
package com.easemob.chat;

public class EMGroup extends EMContact {

	private String mGroupId;

	public String getGroupId() {
		return mGroupId;
	}
}
