/*
 * Stand-in for the Easemob chat SDK's TextMessageBody (the SDK is not available): a text message.
 */
package com.easemob.chat;

public class TextMessageBody extends MessageBody {

	private String mMessage;

	public TextMessageBody(String message) {
		mMessage = message;
	}

	public String getMessage() {
		return mMessage;
	}
}
