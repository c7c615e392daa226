/*
 * Shows two tabs: a list of chat conversations and a paged list of system notices. reload, run on
 * resume and when the fragment is shown again, reads the chat manager's conversations, sorts them
 * newest first, and reuses or inflates one swipeable row per partner in message_list_view. Rows
 * new to the list have their member ids posted as request type 37, and the reply fills in avatar,
 * nickname and click handlers. The notice tab posts request type 45 for page 1 and, when the last
 * row shows, for later pages, and onReponse routes both replies by type. The conversation keyed
 * "10000" is kept out of the rows and only drives the badge on xiaomishu_btn.
 */
package com.norritor.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.ChatActivity;
import com.norritor.ContactsActivity;
import com.norritor.FansActivity;
import com.norritor.R;
import com.norritor.adapters.NoticeListAdapter;
import com.norritor.bean.UserMessageBean;
import com.norritor.bean.json.SystemMsgItemBean;
import com.norritor.bean.json.SystemMsgListBean;
import com.norritor.bean.json.UserBean;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageManager;
import com.norritor.utils.JSONUtls;
import com.norritor.utils.SmileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NewsFragment extends BaseFragment implements HttpUtils.ResponseListener {
	/**
	 * Snapshot of all conversations keyed by user name, taken in reload; addMessageList and
	 * xiaomishuMessage read from it, and onUserListResponse fetches it again if it is still null
	 * or empty.
	 */
	private Hashtable<String, EMConversation> conversations;
	private List<EMConversation> conversationList;
	private LinearLayout message_list_view;
	private View contacts_btn;
	private View fans_btn;
	private View selector;
	private ScrollView chat_view;
	private View notice_view;
	private Button message_btn;
	private Button notice_btn;
	private LayoutInflater mInflater;
	/**
	 * Set once the views exist in onCreateView; reload does nothing before that.
	 */
	private Boolean hasInit;
	private PullToRefreshListView notice_list_view;
	/**
	 * Notice page last requested: reset to 1 by getSysMsgList and raised by one before each
	 * getMoreSysMsgList post, so onSysMsgListResponse can tell a first page from a later one.
	 */
	private int mPage = 1;
	/**
	 * Taken from the last successful notice reply and sent back with each notice request only when
	 * above zero.
	 */
	private long maxTime;
	/**
	 * True after a successful reply with a null or empty list; it stops further paging until a
	 * later successful reply clears it.
	 */
	private boolean isEnd;
	private boolean isLoading;
	/**
	 * Set when page 1 is asked for while another notice request is in flight; onSysMsgListResponse
	 * then discards that reply and asks again.
	 */
	private boolean isReload;
	private NoticeListAdapter noticeAdapter;
	/**
	 * Rows behind the notice adapter; null until page 1 arrives, which the last-item listener
	 * checks before paging.
	 */
	private ArrayList<SystemMsgItemBean> notices;
	private View xiaomishu_btn;
	private TextView xiaomishu_unreadtext;
	/**
	 * Member ids whose rows were inflated during the current addMessageList pass; cleared at its
	 * start and posted as JSON to getUserList at its end.
	 */
	private ArrayList<String> newUsers = new ArrayList<String>();
	private ArrayList<UserMessageBean> ums;
	/**
	 * One flag shared by all rows: set when any row's swipe opens, cleared on close or delete, and
	 * checked by row clicks so that a tap closes an open row instead of starting a chat.
	 */
	private boolean swipeOpen;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, container, false);
		ums = new ArrayList<UserMessageBean>();
		message_list_view = (LinearLayout) view.findViewById(R.id.message_list_view);
		mInflater = LayoutInflater.from(getActivity());
		
		xiaomishu_unreadtext = (TextView) view.findViewById(R.id.unread_msg_number);
		
		message_btn = (Button) view.findViewById(R.id.message_btn);
		message_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toMessageList();
			}
		});
		notice_btn = (Button) view.findViewById(R.id.notice_btn);
		notice_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toNoticeList();
			}
		});
		contacts_btn = view.findViewById(R.id.contacts_btn);
		fans_btn = view.findViewById(R.id.fans_btn);
		contacts_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickCommutionList));
				gotoContactsActivity();
			}
		});
		fans_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickAttentionList));
				gotoFansActivity();
			}
		});
		selector = view.findViewById(R.id.selector);
		// The selector underline is half the screen wide and 2dp tall, 58dp from the top, under
		// the left tab; on a 1080px screen it is 540px wide. This matches the layout toMessageList
		// sets when its animation ends.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				getResources().getDisplayMetrics().widthPixels / 2,
				getPixelByDp(2));
		layoutParams.topMargin = getPixelByDp(58);
		selector.setLayoutParams(layoutParams);

		chat_view = (ScrollView) view.findViewById(R.id.chat_view);
		notice_view = view.findViewById(R.id.notice_view);
		hasInit = true;
		
		notice_list_view = (PullToRefreshListView) notice_view.findViewById(R.id.notice_list);
		notice_list_view.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// the next page, once page 1 is in, unless the last one came back empty or a page is
				// on its way
				if (!isEnd && !isLoading && notices != null)
					getMoreSysMsgList();
			}
		});
		
		xiaomishu_btn = view.findViewById(R.id.xiaomishu_btn);
		xiaomishu_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toXiaoMiShu();
			}
		});

		return view;
	}

	public void gotoContactsActivity() {
		Intent intent = new Intent(getActivity(), ContactsActivity.class);
		startActivity(intent);
	}
	public void gotoFansActivity() {
		Intent intent = new Intent(getActivity(), FansActivity.class);
		startActivity(intent);
	}

	public void toMessageList() {
		DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.notificationPageJump));
		chat_view.setVisibility(View.VISIBLE);
		notice_view.setVisibility(View.GONE);
		notice_btn.setTextColor(Color.rgb(153, 153, 153));
		message_btn.setTextColor(Color.rgb(255, 0, 0));
		// Slides the underline left by half the screen. A TranslateAnimation only moves the
		// drawing, so onAnimationEnd sets layout params with no left margin to keep it under the
		// left tab afterwards.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, -getActivity()
				.getResources().getDisplayMetrics().widthPixels / 2, 0, 0);
		translateAnimation.setDuration(500);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						getActivity().getResources().getDisplayMetrics().widthPixels / 2,
						getPixelByDp(2));
				layoutParams.topMargin = getPixelByDp(58);
				selector.setLayoutParams(layoutParams);
			}
		});
		selector.startAnimation(translateAnimation);
	}
	
	public void toNoticeList() {
		DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.notificationShow));
		notice_btn.setTextColor(Color.rgb(255, 0, 0));
		message_btn.setTextColor(Color.rgb(153, 153, 153));
		chat_view.setVisibility(View.GONE);
		notice_view.setVisibility(View.VISIBLE);
		// Slides the underline right by half the screen; on animation end a left margin of half
		// the screen width pins it under the right tab, e.g. 540px on a 1080px screen.
		TranslateAnimation translateAnimation = new TranslateAnimation(0,getActivity()
				.getResources().getDisplayMetrics().widthPixels / 2, 0, 0);
		translateAnimation.setDuration(500);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						getActivity().getResources().getDisplayMetrics().widthPixels / 2,
						getPixelByDp(2));
				layoutParams.topMargin = getPixelByDp(58);
				layoutParams.leftMargin = getActivity().getResources().getDisplayMetrics().widthPixels / 2;
				selector.setLayoutParams(layoutParams);
			}
		});
		selector.startAnimation(translateAnimation);
		// Each switch to the notice tab asks again for page 1.
		getSysMsgList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the conversation rows each time the fragment resumes.
		reload();
	}

	public int getPixelByDp(float DIP) {
		float scale = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: at density 2.75, 2dp gives 5.5 + 0.5 = 6px.
		return (int) (DIP * scale + 0.5f);
	}

	private void sortConversationByLastChatTime(List<EMConversation> conversationList) {
		// Orders conversations by last message time, newest first: compare(100, 200) returns 1, so
		// the conversation at 200 comes before the one at 100. Each conversation passed must have
		// a last message, which reload ensures by dropping empty ones.
		Collections.sort(conversationList, new Comparator<EMConversation>() {
			@Override
			public int compare(final EMConversation con1, final EMConversation con2) {

				EMMessage con2LastMessage = con2.getLastMessage();
				EMMessage con1LastMessage = con1.getLastMessage();
				if (con2LastMessage.getMsgTime() == con1LastMessage.getMsgTime()) {
					return 0;
				} else if (con2LastMessage.getMsgTime() > con1LastMessage.getMsgTime()) {
					return 1;
				} else {
					return -1;
				}
			}

		});
	}

	public void reload() {
		// Nothing is rebuilt while the chat manager is not connected or before onCreateView has
		// run.
		if (!hasInit || !EMChatManager.getInstance().isConnected()) {
			return;
		}

		final ArrayList<String> users = new ArrayList<String>();
		conversations = EMChatManager.getInstance().getAllConversations();
		// With no conversations at all, the rows and the badge keep what they last showed.
		if (conversations.isEmpty()) {
			return;
		}
		// Updates the badge for conversation "10000" before that conversation is filtered out of
		// the rows below.
		xiaomishuMessage();
		conversationList = new ArrayList<EMConversation>();
		for (EMConversation conversation : conversations.values()) {
			// Conversations without messages are skipped, since both the sort and addMessageList
			// read their last message.
			if (conversation.getAllMessages().size() != 0) {
				conversationList.add(conversation);
			}
		}
		sortConversationByLastChatTime(conversationList);

		// users keeps the sorted order, minus conversation "10000"; addMessageList moves each row
		// to the end in that order, so the rows end up newest first.
		for (int i = 0; i < conversationList.size(); i++) {
			if(!conversationList.get(i).getUserName().equals("10000")){
				users.add(conversationList.get(i).getUserName());
			}
		}
		if (users.size() != 0) {
			addMessageList(users);
		}
	}
	
	private void addMessageList(final ArrayList<String> users){
		// Cleared so only rows inflated in this pass ask the server for profiles.
		newUsers.clear();
		for(int i=0;i<users.size();i++){
			final String userId = users.get(i);
			
			if(userId.equals("10000")){
				continue;
			}
			EMConversation conversation = conversations.get(userId);
			EMMessage lastMessage = conversation.getLastMessage();
			// Reuses the row tagged with this id or inflates a new one; either way it is now the
			// last child.
			View list_cell = getMessageView(userId);
			TextView messageTextView = (TextView) list_cell.findViewById(R.id.message);
			TextView messagetimeTextView = (TextView) list_cell.findViewById(R.id.message_time);
			TextView messagestatusTextView = (TextView) list_cell.findViewById(R.id.message_status);
			TextView unreadLabel = (TextView) list_cell.findViewById(R.id.unread_msg_number);
			// The digest gets emoticon spans and is then cut to 10 characters: a 14-character
			// digest shows its first 10 followed by "...", 13 in all.
			CharSequence text = SmileUtils.getSmiledText(getActivity(), getMessageDigest(lastMessage));
			if (text.length() > 10) {
				text = TextUtils.concat(text.subSequence(0, 10), "...");
			}
			View item_right = list_cell.findViewById(R.id.item_right);
			// The delete button removes the conversation from the chat manager and removes its
			// parent view, so item_right must be a direct child of the row. swipeOpen is cleared
			// because the open row is gone.
			item_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					swipeOpen = false;
					EMChatManager.getInstance().deleteConversation(userId);
					message_list_view.removeView((View) v.getParent());
					chat_view.postInvalidate();
				}
			});
			messageTextView.setText(text, TextView.BufferType.SPANNABLE);
			if (conversation.getUnreadMsgCount() > 0) {
				unreadLabel.setVisibility(View.VISIBLE);
				unreadLabel.setText(String.valueOf(conversation.getUnreadMsgCount()));
			} else {
				unreadLabel.setVisibility(View.GONE);
			}

			messagetimeTextView.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
			getMessageStatus(messagestatusTextView, lastMessage);
		}
		// Only ids without a row yet are sent, so rows already showing keep the avatar and name
		// set by an earlier reply.
		if(newUsers.size()>0)
			getUserList(JSONUtls.toJSON(newUsers));
	}
	
	private View getMessageView(String memberId){
		// Looks up rows by their tag, which holds the member id. A matching row is detached and
		// appended again, which is how reload's sorted order becomes the row order.
		View list_cell = null;
		for (int j = 0; j < message_list_view.getChildCount(); j++) {
			String cell_tag = (String) message_list_view.getChildAt(j).getTag();
			if (cell_tag != null && cell_tag.equals(memberId)) {
				list_cell = message_list_view.getChildAt(j);
				message_list_view.removeView(list_cell);
			}
		}
		// A new row gets the id as its tag and is queued in newUsers for the profile request.
		if (list_cell == null) {
			list_cell = mInflater.inflate(R.layout.message_list, null, false);
			list_cell.setTag(memberId);
			newUsers.add(memberId);
		}
		message_list_view.addView(list_cell);
		return list_cell;
	}

	private void onUserListResponse(boolean isSuccess, int resCode, Object responseBean){
		// Fetches conversations again if the reply arrives before reload has filled them.
		if(conversations==null || conversations.isEmpty()){
			conversations = EMChatManager.getInstance().getAllConversations();
		}
		if(isSuccess && resCode == 0){
			final List<UserBean> users = (List<UserBean>) responseBean;
			// For each returned profile, every row tagged with its member id as a string gets its
			// avatar, nickname, swipe listener and click handler; profiles with no matching row
			// are ignored. The row root is cast to SwipeLayout, so message_list must inflate to
			// one.
			for (int i = users.size()-1; i >=0; i--) {
				final UserBean item = users.get(i);
				for (int j = 0; j < message_list_view.getChildCount(); j++) {
					String cell_tag = (String) message_list_view.getChildAt(j).getTag();
					if (cell_tag != null && cell_tag.equals(item.memberId+"") ) {
						final View list_cell = message_list_view.getChildAt(j);
						ImageView imageView = (ImageView) list_cell.findViewById(R.id.user_image);
						TextView usernameTextView = (TextView) list_cell.findViewById(R.id.username);
						View item_left = list_cell.findViewById(R.id.item_left);
						final TextView unreadLabel = (TextView) list_cell.findViewById(R.id.unread_msg_number);
						final SwipeLayout swipe = (SwipeLayout) list_cell;
						swipe.setShowMode(SwipeLayout.ShowMode.LayDown);
						swipe.addSwipeListener(new SwipeLayout.SwipeListener() {
							@Override
							public void onClose(SwipeLayout layout) {
								swipeOpen = false;
							}

							@Override
							public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
								
							}

							@Override
							public void onStartClose(SwipeLayout layout) {
								
							}

							@Override
							public void onStartOpen(SwipeLayout layout) {
								
							}

							@Override
							public void onOpen(SwipeLayout layout) {
								swipeOpen = true;
							}

							@Override
							public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
								
							}
						});
						// Tapping the row body while any row is swiped open only closes this row's
						// swipe; otherwise it hides the unread count, logs the action and opens
						// ChatActivity with the profile as the "user" extra.
						item_left.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(swipeOpen)
									swipe.close();
								else{
									unreadLabel.setVisibility(View.GONE);
									DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickChat));
									Intent intent = new Intent(getActivity(), ChatActivity.class);
									intent.putExtra("user", item);
									getActivity().startActivity(intent);
								}
							}
						});
						ImageManager.imageLoader.displayImage(item.avatar, imageView, ImageManager.options);
						usernameTextView.setText(item.nickname);
					}
				}
			}
		}
	}
	
	private void getUserList(String memberIds) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("memberIdList", memberIds));
		// Request type 37; the reply reaches onReponse because this fragment is passed as the
		// listener.
		HttpUtils.post(getActivity(), 37, params, this);
	}
	
	public void getMoreSysMsgList(){
		// The page number is raised before sending, so the reply sees mPage above 1 and appends.
		isLoading = true;
		mPage++;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", String.valueOf(mPage)));
		if(maxTime>0){
			params.add(new BasicNameValuePair("maxTime", String.valueOf(maxTime)));
		}
		HttpUtils.post(getActivity(), 45, params, this);
	}
	
	public void getSysMsgList(){
		// HttpUtils drops page 1 asked for while a page is on its way; it is sent again once that
		// reply is in.
		isReload = isLoading;
		isLoading = true;
		mPage = 1;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("page", String.valueOf(mPage)));
		if(maxTime>0){
			params.add(new BasicNameValuePair("maxTime", String.valueOf(maxTime)));
		}
		HttpUtils.post(getActivity(), 45, params, this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType, String body, Object responseBean) {
		// Replies are routed by the request type passed to HttpUtils.post; other types are
		// ignored.
		if(requestType == 37){
			onUserListResponse(isSuccess, resCode, responseBean);
		}else if(requestType == 45){
			onSysMsgListResponse(isSuccess, resCode, responseBean);
		}
	}
	private void onSysMsgListResponse(boolean isSuccess, int resCode, Object responseBean){
		// Cleared first so that a failed reply still lets the list page again.
		isLoading = false;
		// The reply to a page that page 1 has overtaken is dropped, and page 1 goes out now.
		if (isReload) {
			getSysMsgList();
			return;
		}
		if(isSuccess && resCode == 0){
			SystemMsgListBean msgListBean = (SystemMsgListBean) responseBean;
			// An empty later page marks the end, so the last-item listener stops asking; maxTime
			// is taken from every successful reply.
			isEnd = msgListBean.list == null || msgListBean.list.isEmpty();
			maxTime = msgListBean.maxTime;
			if (mPage > 1) {
				// a later page adds its rows below the ones shown
				if (!isEnd) {
					notices.addAll(msgListBean.list);
					noticeAdapter.notifyDataSetChanged();
				}
				return;
			}
			// Page 1 replaces the adapter and the notices list, dropping rows from earlier pages.
			noticeAdapter = new NoticeListAdapter(getActivity());
			notices = msgListBean.list;
			noticeAdapter.setData(notices);
			notice_list_view.setAdapter(noticeAdapter);
		}
	}
	
	private void xiaomishuMessage(){
		// This conversation shows only as the badge on xiaomishu_btn; when it does not exist, the
		// badge keeps its state.
		EMConversation conversation = conversations.get("10000");
		if(conversation==null) return;
		if (conversation.getUnreadMsgCount() > 0) {
			xiaomishu_unreadtext.setVisibility(View.VISIBLE);
			xiaomishu_unreadtext.setText(String.valueOf(conversation.getUnreadMsgCount()));
		} else {
			xiaomishu_unreadtext.setVisibility(View.GONE);
		}
	}
	
	public void toXiaoMiShu(){
		// Opens the same ChatActivity as a row does, with a UserBean built here whose memberId
		// 10000 matches the conversation that reload keeps out of the rows.
		xiaomishu_unreadtext.setVisibility(View.GONE);
		Intent intent = new Intent(getActivity(), ChatActivity.class);
		UserBean xiaomishu = new UserBean();
		xiaomishu.memberId = 10000;
		xiaomishu.nickname = "小秘书";
		xiaomishu.avatar = "http://files.example/p/system/pin.png";
		intent.putExtra("user", xiaomishu);
		getActivity().startActivity(intent);
	}
	
	private void getMessageStatus(TextView vText, EMMessage message) {
		// Only sent messages show a status label; received ones set it INVISIBLE, which keeps its
		// space in the row.
		if (message.direct == EMMessage.Direct.SEND) {
			vText.setVisibility(View.VISIBLE);
			vText.setBackgroundResource(R.drawable.info_status_orange);
			if (message.status == EMMessage.Status.INPROGRESS) {
				vText.setText("发送中");
			} else if (message.status == EMMessage.Status.FAIL) {
				vText.setText("失败");
			}

			// A successful send replaces any earlier text: not acked, acked and unread, and acked
			// and read each get their own label, and only the read one switches to the green
			// background.
			if (message.status == EMMessage.Status.SUCCESS) {
				// 发送成功
				vText.setText("已发送");
				if (!message.isAcked()) {
					vText.setText("送达");
				} else {
					if (message.isUnread()) {
						vText.setText("未读");
					} else {
						vText.setText("已读");
						vText.setBackgroundResource(R.drawable.info_status_green);
					}
				}
			}
		} else {
			vText.setVisibility(View.INVISIBLE);
		}
	}
	private String getMessageDigest(EMMessage message) {
		String digest = "";
		// Builds the one-line preview for a row. A received location is formatted with the sender
		// and returned at once; an image appends its file name to the picture label; a text
		// flagged is_voice_call gets the voice call label before its body. Unknown types give an
		// empty string.
		switch (message.getType()) {
		case LOCATION: // 位置消息
			if (message.direct == EMMessage.Direct.RECEIVE) {
				digest = getStrng(getActivity(), R.string.location_recv);
				digest = String.format(digest, message.getFrom());
				return digest;
			} else {
				digest = getStrng(getActivity(), R.string.location_prefix);
			}
			break;
		case IMAGE: // 图片消息
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			digest = getStrng(getActivity(), R.string.picture) + imageBody.getFileName();
			break;
		case VOICE:// 语音消息
			digest = getStrng(getActivity(), R.string.voice);
			break;
		case VIDEO: // 视频消息
			digest = getStrng(getActivity(), R.string.video);
			break;
		case TXT: // 文本消息
			if (!message.getBooleanAttribute("is_voice_call", false)) {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = txtBody.getMessage();
			} else {
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				digest = getStrng(getActivity(), R.string.voice_call) + txtBody.getMessage();
			}
			break;
		case FILE: // 普通文件消息
			digest = getStrng(getActivity(), R.string.file);
			break;
		default:
			System.err.println("error, unknow type");
			return "";
		}

		return digest;
	}
	String getStrng(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing the fragment again rebuilds the rows, as onResume does.
		if(!hidden)
			reload();
	}
}
