/*
 * Fills a chat-conversation list in which each row wraps a UserMessageBean: its conversation
 * supplies the name, unread count and last message, and its user supplies the avatar and nickname.
 * getView looks the conversation name up among the joined groups to choose a group or single-user
 * display. It then fills the unread count, a preview of the last message from getMessageDigest,
 * the message time, and a delivery badge from getMessageStatus. Tapping a row opens ChatActivity
 * with that row's user. The adapter keeps the caller's list itself, so changes to it show once the
 * list view is notified.
 */
package com.norritor.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMContact;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.norritor.ChatActivity;
import com.norritor.R;
import com.norritor.bean.UserMessageBean;
import com.norritor.utils.ImageManager;
import com.norritor.utils.SmileUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {
	private ArrayList<UserMessageBean> mList;
	private LayoutInflater inflater;
	private Context context;

	public MessageListAdapter(Context context, ArrayList<UserMessageBean> list) {
		mList = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public UserMessageBean getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so an id does not follow its item when the list
		// changes.
		return position;
	}
	
	/**
	 * Caches a row's child views in the row's tag so the findViewById lookups run once per
	 * inflated row.
	 */
	private class ViewHolder {
		public ImageView imageView;
		public TextView usernameTextView;
		public TextView messageTextView;
		public TextView messagetimeTextView;
		public TextView messagestatusTextView;
		public View item_left;
		public View item_right;
		public TextView item_right_txt;
		public TextView unreadLabel;
		public TextView item_left_txt;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.message_list, parent, false);
		// A recycled row brings its holder back through the tag; only a newly inflated row reaches
		// the lookups below.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.user_image);
			holder.usernameTextView = (TextView) convertView.findViewById(R.id.username);
			holder.messageTextView = (TextView) convertView.findViewById(R.id.message);

			holder.messagetimeTextView = (TextView) convertView.findViewById(R.id.message_time);
			holder.messagestatusTextView = (TextView) convertView.findViewById(R.id.message_status);

			holder.item_left = convertView.findViewById(R.id.item_left);
			holder.item_right = convertView.findViewById(R.id.item_right);
			holder.item_right_txt = (TextView) convertView.findViewById(R.id.item_right_txt);

			holder.unreadLabel = (TextView) convertView.findViewById(R.id.unread_msg_number);

			convertView.setTag(holder);
		}

		final UserMessageBean item = getItem(position);

		final EMConversation conversation = item.getEMessage();
		String username = conversation.getUserName();
		// A conversation counts as a group conversation when its name equals the id of a group the
		// SDK lists; contact then holds that group so its nickname can be read. The loop stops at
		// the first match.
		List<EMGroup> groups = EMGroupManager.getInstance().getAllGroups();
		boolean isGroup = false;
		EMContact contact = null;
		for (EMGroup group : groups) {
			if (group.getGroupId().equals(username)) {
				isGroup = true;
				contact = group;
				break;
			}
		}

		if (isGroup) {
			holder.imageView.setImageResource(R.drawable.group_icon);
			// Group rows show the fixed group icon and the group's nickname, falling back to the
			// conversation name when the group has none.
			holder.usernameTextView.setText(contact.getNick() != null ? contact.getNick() : username);
		} else {
			ImageManager.imageLoader.displayImage(item.getUser().avatar, holder.imageView, ImageManager.options);

			// Two reserved conversation names get fixed labels instead of the user's nickname.
			if (username.equals("item_groups"))
				holder.usernameTextView.setText("群聊");
			else if (username.equals("item_new_friends"))
				holder.usernameTextView.setText("申请与通知");
			else
				holder.usernameTextView.setText(item.getUser().nickname);
		}

		// The label is made invisible rather than gone, so the row keeps the same layout either
		// way, and a recycled row is reset here.
		if (conversation.getUnreadMsgCount() > 0) {
			holder.unreadLabel.setText(String.valueOf(conversation.getUnreadMsgCount()));
			holder.unreadLabel.setVisibility(View.VISIBLE);
		} else {
			holder.unreadLabel.setVisibility(View.INVISIBLE);
		}
		
		if (conversation.getMsgCount() != 0) {
			EMMessage lastMessage = conversation.getLastMessage();
			// The preview goes through SmileUtils so emoticon codes in text show as images;
			// SPANNABLE lets the view keep those spans.
			holder.messageTextView.setText(
					SmileUtils.getSmiledText(context, getMessageDigest(lastMessage, context)),
					TextView.BufferType.SPANNABLE);
			// The message time is in milliseconds since the epoch and is formatted by the SDK's
			// timestamp helper.
			holder.messagetimeTextView.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
			
			getMessageStatus(holder.messagestatusTextView, lastMessage);
		} else {
			// A recycled row shows nothing of the conversation it showed before.
			holder.messageTextView.setText("");
			holder.messagetimeTextView.setText("");
			holder.messagestatusTextView.setVisibility(View.INVISIBLE);
		}
		
		// A new listener is set on each bind so that a tap uses this position's item, not the item
		// the recycled row showed earlier.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ChatActivity.class);
	        	intent.putExtra("user", item.getUser());
	        	context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Only messages this side sent get a badge; received ones hide it. The background is reset to
	 * orange on every call because a recycled row may still carry the green read style.
	 */
	private void getMessageStatus(TextView vText, EMMessage message) {
		if (message.direct == EMMessage.Direct.SEND) {
			vText.setVisibility(View.VISIBLE);
			vText.setBackgroundResource(R.drawable.info_status_orange);
			if (message.status == EMMessage.Status.INPROGRESS)
				vText.setText("发送中");
			else if (message.status == EMMessage.Status.FAIL)
				vText.setText("失败");
			// A successful send is refined by acknowledgement: not acked, acked but unread, or
			// read. Only the read state switches the badge to green.
			if (message.status == EMMessage.Status.SUCCESS) {
				vText.setText("已发送");
				if (!message.isAcked())
					vText.setText("送达");
				else if (message.isUnread())
					vText.setText("未读");
				else {
					vText.setText("已读");
					vText.setBackgroundResource(R.drawable.info_status_green);
				}
			}
		} else {
			vText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds a one-line preview from string resources according to the message type. Each body
	 * cast matches its type; for example, an IMAGE message is read as an ImageMessageBody.
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		switch (message.getType()) {
		case LOCATION: // 位置消息
			// A received location fills the resource's format slot with the sender's name and
			// returns at once; a sent location uses the plain prefix.
			if (message.direct == EMMessage.Direct.RECEIVE) {
				digest = getStrng(context, R.string.location_recv);
				digest = String.format(digest, message.getFrom());
				return digest;
			} else {
				digest = getStrng(context, R.string.location_prefix);
			}
			break;
		case IMAGE: // 图片消息
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			digest = getStrng(context, R.string.picture) + imageBody.getFileName();
			break;
		case VOICE:// 语音消息
			digest = getStrng(context, R.string.voice);
			break;
		case VIDEO: // 视频消息
			digest = getStrng(context, R.string.video);
			break;
		case TXT: // 文本消息
			// Text messages flagged as voice calls keep their body but get the voice-call prefix;
			// the flag defaults to false when the attribute is absent.
			if (!message.getBooleanAttribute("is_voice_call", false)) {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = txtBody.getMessage();
			} else {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = getStrng(context, R.string.voice_call) + txtBody.getMessage();
			}
			break;
		case FILE: //普通文件消息
			digest = getStrng(context, R.string.file);
			break;
		// Any other type logs to stderr and yields an empty preview.
		default:
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}
	
	String getStrng(Context context, int resId) {
		return context.getResources().getString(resId);
	}
}
