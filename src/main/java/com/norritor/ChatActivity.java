/*
 * Shows one Easemob conversation with the member passed as "user" and sends text messages to him.
 * The peer's member id, turned into a string, serves as the chat user name. In onResume a single
 * receiver is registered for new-message and read-receipt broadcasts and activityInstance is set;
 * onPause undoes both. refresh() clears the unread count and scrolls to the end, while
 * MessageAdapter reads the conversation's messages on every call, so notifyDataSetChanged is all
 * that is needed to show a new message.
 */
package com.norritor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.ImageManager;
import com.norritor.utils.SmileUtils;

import java.util.Date;
import java.util.List;

/**
 * One-to-one chat with the member of the "user" extra (peer id = his member id). While shown it
 * takes the peer's new messages and read receipts and keeps the conversation read.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

	/** The chat screen being shown, null when none is. */
	public static ChatActivity	activityInstance;

	private UserBean			mUser;
	private UserBean			mMe;
	/**
	 * The peer's member id as a string; it is both the conversation key and the recipient of sent
	 * messages.
	 */
	private String				mToChatUsername;
	private EMConversation		mConversation;
	private ListView			mListView;
	private EditText			mEdit;
	private View				mSend;
	private MessageAdapter		mAdapter;

	// new messages after AppActivity (priority 3), which leaves this chat's to this screen; read
	// receipts before it, as it stops them all
	private BroadcastReceiver	mReceiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about other chats pass through untouched; for this chat, abortBroadcast
			// keeps receivers of lower priority from handling the message as well.
			if (mToChatUsername.equals(intent.getStringExtra("from"))) {
				abortBroadcast();
				refresh();
			}
		}
	};

	@Override
	protected void doBeforeInit() {
		mUser = (UserBean) getIntent().getSerializableExtra("user");
		// onCreate still runs the later init steps after finish(), so doAfaterInit and onResume
		// test mUser again.
		if (mUser == null) {
			finish();
			return;
		}
		mToChatUsername = String.valueOf(mUser.memberId);
		mConversation = EMChatManager.getInstance().getConversation(mToChatUsername);
		// This may be null, and then the avatars of sent rows are loaded with a null URL.
		mMe = DatabaseUtils.readUserInfoFromDB(this, memberId);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_chat);
		mListView = (ListView) findViewById(R.id.list);
		mEdit = (EditText) findViewById(R.id.et_sendmessage);
		mSend = findViewById(R.id.btn_send);
	}

	@Override
	protected void setListener() {
		mSend.setOnClickListener(this);
	}

	@Override
	protected void doAfaterInit() {
		if (mUser == null) {
			return;
		}
		((TextView) findViewById(R.id.name)).setText(mUser.nickname);
		mAdapter = new MessageAdapter();
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mUser == null) {
			return;
		}
		// One receiver is registered under two filters; the single unregisterReceiver call in
		// onPause removes both registrations.
		activityInstance = this;
		IntentFilter filter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		filter.setPriority(2);
		registerReceiver(mReceiver, filter);
		IntentFilter ack = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
		ack.setPriority(4);
		registerReceiver(mReceiver, ack);
		refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only the registered, current screen unregisters, because nothing is registered when
		// mUser was null.
		if (activityInstance == this) {
			activityInstance = null;
			unregisterReceiver(mReceiver);
		}
	}

	public String getToChatUsername() {
		return mToChatUsername;
	}

	/** Shows the conversation to its end and marks it read. */
	private void refresh() {
		// Called whenever this screen shows new messages, so the conversation stays at zero unread
		// while it is open.
		mConversation.resetUnreadMsgCount();
		mAdapter.notifyDataSetChanged();
		mListView.setSelection(mAdapter.getCount() - 1);
	}

	@Override
	public void onClick(View v) {
		String text = mEdit.getText().toString();
		// Blank input is ignored, but the text is sent untrimmed.
		if (text.trim().length() == 0) {
			return;
		}
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(text));
		message.setReceipt(mToChatUsername);
		// The callbacks can arrive off the main thread, so the adapter is refreshed through
		// runOnUiThread, which redraws the row's status.
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(int code, String msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
						Toast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
		mEdit.setText("");
		// The message is shown at once, with its in-progress status, before the callback arrives.
		refresh();
	}

	/** Sent and received rows; a time line above a message more than 5 minutes after the last. */
	private class MessageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mConversation.getAllMessages().size();
		}

		@Override
		public Object getItem(int position) {
			return mConversation.getAllMessages().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Sent and received rows use different layouts, so the view type keeps ListView from
			// recycling a row into the wrong layout.
			return ((EMMessage) getItem(position)).direct == EMMessage.Direct.SEND ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			List<EMMessage> messages = mConversation.getAllMessages();
			EMMessage message = messages.get(position);
			boolean sent = message.direct == EMMessage.Direct.SEND;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						sent ? R.layout.row_sent_message : R.layout.row_received_message, parent, false);
			}
			TextView time = (TextView) convertView.findViewById(R.id.timestamp);
			// For example, a message at 10:05:01 after one at 10:00:00 is 301000 ms later, which
			// is more than 300000, so its time is shown; exactly five minutes later it is hidden.
			if (position == 0 || message.getMsgTime() - messages.get(position - 1).getMsgTime() > 5 * 60 * 1000) {
				time.setVisibility(View.VISIBLE);
				time.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
			} else {
				time.setVisibility(View.GONE);
			}
			// The cast assumes that every message in the conversation has a text body.
			String text = ((TextMessageBody) message.getBody()).getMessage();
			((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(
					SmileUtils.getSmiledText(ChatActivity.this, text), TextView.BufferType.SPANNABLE);
			UserBean who = sent ? mMe : mUser;
			ImageManager.imageLoader.displayImage(who == null ? null : who.avatar,
					(ImageView) convertView.findViewById(R.id.iv_userhead), ImageManager.options);
			if (sent) {
				((TextView) convertView.findViewById(R.id.msg_status)).setText(statusText(message));
			}
			return convertView;
		}

		private String statusText(EMMessage message) {
			if (message.status == EMMessage.Status.INPROGRESS) {
				return "发送中";
			} else if (message.status == EMMessage.Status.FAIL) {
				return "失败";
			}
			// A sent message that did not fail and is no longer in progress is labelled read when
			// acked, and delivered otherwise.
			return message.isAcked() ? "已读" : "送达";
		}
	}
}
