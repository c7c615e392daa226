/*
 * Stand-in for the Easemob chat SDK's EMContactListener (the SDK is not available): contact
 * events. The chat replacement has no contact requests, so none is ever called.
 */
package com.easemob.chat;

import java.util.List;

public interface EMContactListener {

	void onContactAdded(List<String> usernameList);

	void onContactDeleted(List<String> usernameList);

	void onContactInvited(String username, String reason);

	void onContactAgreed(String username);

	void onContactRefused(String username);
}
