/*
 * Stand-in for the Easemob chat SDK's ImageMessageBody (the SDK is not available). Only text
 * travels through the chat replacement, so no message carries one.
 */
package com.easemob.chat;

public class ImageMessageBody extends MessageBody {

	private String mFileName;

	public String getFileName() {
		return mFileName;
	}
}
