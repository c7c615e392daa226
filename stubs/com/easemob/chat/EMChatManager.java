/*
 * Stand-in for the Easemob chat SDK's EMChatManager (the SDK is not available): the chat
 * replacement. It talks to the API server replacement over HTTP (POST form, envelope replies):
 * /chat/login checks the chat password, /chat/poll (about every second while logged in) brings
 * messages and read receipts, /chat/send and /chat/ack go out. Conversations live in the app's
 * process; state changes and callbacks happen on the main thread, and incoming messages and
 * receipts reach the app as ordered broadcasts with extras "from" and "msgid"; a new message
 * also sounds and vibrates as the chat options say.
 */
package com.easemob.chat;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.easemob.EMCallBack;

public class EMChatManager {

	private static final String HOST = "http://api.appserver.example";
	private static final EMChatManager sInstance = new EMChatManager();

	private final Hashtable<String, EMConversation> mConversations = new Hashtable<String, EMConversation>();
	private final EMChatOptions mOptions = new EMChatOptions();
	// broadcasts waiting for EMChat.setAppInited() or for the one before them
	private final List<Intent> mHeld = new ArrayList<Intent>();
	private boolean mSending;
	private volatile String mUser;
	private volatile boolean mConnected;
	// each login starts a new session; an older poll thread stops
	private volatile int mSession;
	// EMChat.init counts up: a login begun before it is forgotten, as a new process would
	private volatile int mInits;
	private ToneGenerator mTone;

	public static EMChatManager getInstance() {
		return sInstance;
	}

	public void login(final String username, final String password, final EMCallBack callback) {
		final int inits = mInits;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject res = post("/chat/login", "username", username, "password", password);
				runOnMain(new Runnable() {
					@Override
					public void run() {
						if (inits != mInits) {
							return;
						}
						if (res != null && res.optInt("code", -1) == 0) {
							if (!username.equals(mUser)) {
								mConversations.clear();
							}
							mUser = username;
							mConnected = true;
							startPoll(++mSession, username);
							callback.onSuccess();
						} else {
							callback.onError(res == null ? -1 : res.optInt("code"), res == null ? "no connection" : res.optString("message"));
						}
					}
				});
			}
		}).start();
	}

	public boolean isConnected() {
		return mConnected;
	}

	public EMChatOptions getChatOptions() {
		return mOptions;
	}

	public Hashtable<String, EMConversation> getAllConversations() {
		return mConversations;
	}

	// The conversation with that peer, made empty if there is none yet
	public EMConversation getConversation(String username) {
		EMConversation conversation = mConversations.get(username);
		if (conversation == null) {
			conversation = new EMConversation(username);
			mConversations.put(username, conversation);
		}
		return conversation;
	}

	public boolean deleteConversation(String username) {
		return mConversations.remove(username) != null;
	}

	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : mConversations.values()) {
			EMMessage msg = conversation.getMessage(msgId);
			if (msg != null) {
				return msg;
			}
		}
		return null;
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : mConversations.values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	public String getNewMessageBroadcastAction() {
		return "com.easemob.chat.NEW_MESSAGE";
	}

	public String getAckMessageBroadcastAction() {
		return "com.easemob.chat.ACK_MESSAGE";
	}

	public String getCmdMessageBroadcastAction() {
		return "com.easemob.chat.CMD_MESSAGE";
	}

	// Stores a text message in its conversation and sends it through the server
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		final String from = mUser;
		message.mFrom = from;
		message.status = EMMessage.Status.INPROGRESS;
		EMConversation conversation = getConversation(message.getTo());
		if (conversation.getMessage(message.mMsgId) == null) {
			conversation.addMessage(message);
		}
		final String body = ((TextMessageBody) message.getBody()).getMessage();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject res = from == null ? null : post("/chat/send", "from", from, "to", message.getTo(),
						"msgid", message.mMsgId, "body", body, "time", String.valueOf(message.getMsgTime()));
				runOnMain(new Runnable() {
					@Override
					public void run() {
						boolean ok = res != null && res.optInt("code", -1) == 0;
						message.status = ok ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
						if (callback == null) {
							return;
						}
						if (ok) {
							callback.onSuccess();
						} else {
							callback.onError(res == null ? -1 : res.optInt("code"), res == null ? "not sent" : res.optString("message"));
						}
					}
				});
			}
		}).start();
	}

	// Read receipts for received messages, to their senders
	void sendAcks(final List<EMMessage> messages) {
		final String reader = mUser;
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (EMMessage msg : messages) {
					post("/chat/ack", "from", reader, "to", msg.getFrom(), "msgid", msg.mMsgId);
				}
			}
		}).start();
	}

	void reset() {
		mInits++;
		mSession++;
		mUser = null;
		mConnected = false;
		mConversations.clear();
		mHeld.clear();
		mSending = false;
	}

	// One per turn of the main thread, the next once this one's receivers have had it, as the
	// system delivers ordered broadcasts one after another
	void sendHeldBroadcasts() {
		Context context = EMChat.getInstance().getContext();
		if (context == null || mSending || mHeld.isEmpty()) {
			return;
		}
		mSending = true;
		context.sendOrderedBroadcast(mHeld.remove(0), null);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				mSending = false;
				sendHeldBroadcasts();
			}
		});
	}

	private void startPoll(final int session, final String username) {
		Thread poll = new Thread(new Runnable() {
			@Override
			public void run() {
				while (session == mSession) {
					final JSONObject res = post("/chat/poll", "username", username);
					if (session != mSession) {
						break;
					}
					mConnected = res != null && res.optInt("code", -1) == 0;
					final JSONArray list = mConnected ? res.optJSONObject("data").optJSONArray("list") : null;
					if (list != null && list.length() > 0) {
						runOnMain(new Runnable() {
							@Override
							public void run() {
								receive(session, list);
							}
						});
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});
		poll.setDaemon(true);
		poll.start();
	}

	private void receive(int session, JSONArray list) {
		if (session != mSession) {
			return;
		}
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.optJSONObject(i);
			String from = item.optString("from");
			String msgId = item.optString("msgid");
			if ("ack".equals(item.optString("kind"))) {
				EMConversation conversation = mConversations.get(from);
				EMMessage msg = conversation == null ? null : conversation.getMessage(msgId);
				if (msg != null) {
					msg.isAcked = true;
				}
				broadcast(getAckMessageBroadcastAction(), from, msgId);
			} else {
				EMMessage msg = new EMMessage(EMMessage.Type.TXT, EMMessage.Direct.RECEIVE);
				msg.mMsgId = msgId;
				msg.mFrom = from;
				msg.mTo = item.optString("to");
				msg.mMsgTime = item.optLong("time");
				msg.status = EMMessage.Status.SUCCESS;
				msg.mUnread = true;
				msg.addBody(new TextMessageBody(item.optString("body")));
				getConversation(from).addMessage(msg);
				notice();
				broadcast(getNewMessageBroadcastAction(), from, msgId);
			}
		}
	}

	// The SDK's own new-message notice: a short tone and a vibration, as the chat options say
	private void notice() {
		if (mOptions.getNoticedBySound()) {
			if (mTone == null) {
				mTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
			}
			mTone.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
		}
		if (mOptions.getNoticedByVibrate()) {
			Context context = EMChat.getInstance().getContext();
			((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[] { 0, 180, 100, 180 }, -1);
		}
	}

	private void broadcast(String action, String from, String msgId) {
		Intent intent = new Intent(action);
		intent.putExtra("from", from);
		intent.putExtra("msgid", msgId);
		mHeld.add(intent);
		if (EMChat.getInstance().isAppInited()) {
			sendHeldBroadcasts();
		}
	}

	private static void runOnMain(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static JSONObject post(String path, String... pairs) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < pairs.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(HOST + path).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			try (InputStream in = conn.getInputStream()) {
				return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			}
		} catch (Exception e) {
			return null;
		}
	}
}
