/*
 * Stand-in for the Easemob chat SDK's EMMessage (the SDK is not available): one chat message of
 * the chat replacement (text only). It parcels as its id; the chat replacement puts no message in
 * an intent, so none is read back from a parcel.
 */
package com.easemob.chat;

import java.util.UUID;

import android.os.Parcel;
import android.os.Parcelable;

public class EMMessage implements Parcelable {

	public enum Type {
		TXT, IMAGE, VOICE, VIDEO, LOCATION, FILE
	}

	public enum Direct {
		SEND, RECEIVE
	}

	public enum Status {
		SUCCESS, FAIL, INPROGRESS
	}

	public enum ChatType {
		Chat, GroupChat
	}

	public Direct direct;
	public Status status;
	// Sent: the peer has read it. Received: the read receipt has gone out.
	public boolean isAcked;

	boolean mUnread;
	String mMsgId;
	String mFrom;
	String mTo;
	long mMsgTime;
	private Type mType;
	private MessageBody mBody;

	EMMessage(Type type, Direct dir) {
		mType = type;
		direct = dir;
	}

	public static EMMessage createSendMessage(Type type) {
		EMMessage msg = new EMMessage(type, Direct.SEND);
		msg.mMsgId = UUID.randomUUID().toString();
		msg.mMsgTime = System.currentTimeMillis();
		msg.status = Status.INPROGRESS;
		return msg;
	}

	public void addBody(MessageBody body) {
		mBody = body;
	}

	public void setReceipt(String to) {
		mTo = to;
	}

	public String getFrom() {
		return mFrom;
	}

	public String getTo() {
		return mTo;
	}

	public long getMsgTime() {
		return mMsgTime;
	}

	public Type getType() {
		return mType;
	}

	public MessageBody getBody() {
		return mBody;
	}

	public ChatType getChatType() {
		return ChatType.Chat;
	}

	public boolean isAcked() {
		return isAcked;
	}

	// Received and not yet read; a sent message is never unread
	public boolean isUnread() {
		return mUnread;
	}

	// No extension attributes travel through the chat replacement
	public boolean getBooleanAttribute(String name, boolean def) {
		return def;
	}

	@Override
	public String toString() {
		String text = mBody instanceof TextMessageBody ? ((TextMessageBody) mBody).getMessage() : "";
		return "msg{id:" + mMsgId + ", from:" + mFrom + ", to:" + mTo + ", body:" + text + "}";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mMsgId);
	}
}
