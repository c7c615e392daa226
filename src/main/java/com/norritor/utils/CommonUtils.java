/*
 * Builds the one-line summary the conversation list shows for a chat message, choosing by message
 * type between the app's string resources and the message's own text.
 */
package com.norritor.utils;

import android.content.Context;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.norritor.R;

public class CommonUtils {

	/** A one-line summary of a chat message, as the conversation list shows it. */
	public static String getMessageDigest(EMMessage message, Context context) {
		switch (message.getType()) {
		case LOCATION:
			// Only a received location names its sender, formatted into location_recv; a sent one
			// gets the bare prefix.
			if (message.direct == EMMessage.Direct.RECEIVE) {
				return String.format(context.getString(R.string.location_recv), message.getFrom());
			}
			return context.getString(R.string.location_prefix);
		case IMAGE:
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			return context.getString(R.string.picture) + imageBody.getFileName();
		case VOICE:
			return context.getString(R.string.voice);
		case VIDEO:
			return context.getString(R.string.video);
		case TXT:
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			if (message.getBooleanAttribute("is_voice_call", false)) {
				return context.getString(R.string.voice_call) + txtBody.getMessage();
			}
			return txtBody.getMessage();
		case FILE:
			return context.getString(R.string.file);
		// Any other message type gives an empty summary rather than null.
		default:
			return "";
		}
	}
}
