/*
 * Stand-in for the Easemob chat SDK's MessageBody (the SDK is not available): base of the
 * message bodies.
 */
package com.easemob.chat;

public abstract class MessageBody {
}
