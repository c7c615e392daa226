/*
 * Stand-in for the Easemob chat SDK's CmdMessageBody (the SDK is not available): a pass-through
 * command. Only text travels through the chat replacement, so no message carries one.
 */
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {

	public String action;
}
