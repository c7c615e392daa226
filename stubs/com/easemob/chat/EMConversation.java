/*
 * Stand-in for the Easemob chat SDK's EMConversation (the SDK is not available): the messages
 * exchanged with one peer, kept in the app's process.
 */
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMConversation {

	private String mUserName;
	private List<EMMessage> mMessages = new ArrayList<EMMessage>();

	EMConversation(String userName) {
		mUserName = userName;
	}

	public String getUserName() {
		return mUserName;
	}

	public List<EMMessage> getAllMessages() {
		return mMessages;
	}

	public int getMsgCount() {
		return mMessages.size();
	}

	public EMMessage getLastMessage() {
		return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
	}

	public EMMessage getMessage(String msgId) {
		for (EMMessage msg : mMessages) {
			if (msg.mMsgId.equals(msgId)) {
				return msg;
			}
		}
		return null;
	}

	public int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage msg : mMessages) {
			if (msg.mUnread) {
				count++;
			}
		}
		return count;
	}

	// The conversation has been read: unread marks go and the sender gets read receipts
	public void resetUnreadMsgCount() {
		List<EMMessage> toAck = new ArrayList<EMMessage>();
		for (EMMessage msg : mMessages) {
			msg.mUnread = false;
			if (msg.direct == EMMessage.Direct.RECEIVE && !msg.isAcked) {
				msg.isAcked = true;
				toAck.add(msg);
			}
		}
		if (!toAck.isEmpty()) {
			EMChatManager.getInstance().sendAcks(toAck);
		}
	}

	void addMessage(EMMessage msg) {
		mMessages.add(msg);
	}
}
