/*
 * Runs the main screen: four tab fragments take turns in one container, while photo and edit
 * fragments stack in a separate top container on the back stack. onCreate shows the home tab, adds
 * the first-run guide if needed, registers the chat receivers and starts a timer whose ticks reach
 * a main-thread Handler that sends the notice request. HTTP replies come back through onReponse,
 * keyed by request type: 19 drives the home header progress, 44 is the notice poll and 2 opens the
 * score screen. Tab switching, the back key and the receivers all read currentTabIndex or index.
 */
package com.norritor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.util.EasyUtils;
import com.norritor.bean.Photo;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.NoticeBean;
import com.norritor.bean.json.UserBean;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.fragments.EditMainPhotoFragment;
import com.norritor.fragments.HomeFragment;
import com.norritor.fragments.NewsFragment;
import com.norritor.fragments.PersonFragment;
import com.norritor.fragments.PhotoFragment;
import com.norritor.fragments.SquareFragment;
import com.norritor.service.ConfigService;
import com.norritor.utils.CommonUtils;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageUtils;
import com.norritor.utils.LogUtils;
import com.norritor.utils.OS;
import com.norritor.utils.PhoneUtils;
import com.norritor.utils.SharedPreferencesUtils;
import com.norritor.widgets.BadgeView;
import com.norritor.widgets.UserGuideView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AppActivity extends BaseFragmentActivity implements HttpUtils.ResponseListener, HttpUtils.ProgressListener {
	private NotificationManager notificationManager;
	/**
	 * The PhotoFragment last put in the top container, or null before the first photo click;
	 * isAdded() tells whether it is still attached after a back-stack pop.
	 */
	private Fragment photoFrag;
	/**
	 * 底部切换
	 */
	private Button[] mTabs;
	/**
	 * Position in fragments of the tab now shown; onTabClicked hides this one before it switches
	 * to index.
	 */
	private int currentTabIndex = 0;
	private Fragment[] fragments;
	/**
	 * Last tab chosen in onTabClicked; the photo button returns before changing it, and the back
	 * key, the ack receiver and the posted reload all read it.
	 */
	private int index;
	private NewMessageBroadcastReceiver msgReceiver;
	private UserBean mUser;
	private Timer noticeTimer;
	/**
	 * Request code for CropPhotoActivity; its result opens EditMainPhotoFragment in
	 * onActivityResult.
	 */
	public static final int REQUEST_CROP = 100;

	private BadgeView badgeNewMessage;

	/**
	 * 创建时调用的方法
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app);
		// The order sets the tab indices used below: 0 home, 1 square, 2 news, 3 person. The casts
		// on fragments[0], [2] and [3] depend on it.
		fragments = new Fragment[] { new HomeFragment(), new SquareFragment(), new NewsFragment(), new PersonFragment() };
		// The guide shows on each start until its click stores is_gui_read as true.
		boolean isUserGui = (Boolean) SharedPreferencesUtils.getParam(this, "is_gui_read", false);
		if (!isUserGui) {
			addGuiView();
		}

		// Only the home fragment is added now; the others are added the first time their tab is
		// chosen.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragments[0]).show(fragments[0]).commit();
		// 底部点击事件
		mTabs = new Button[5];
		mTabs[0] = (Button) findViewById(R.id.btn_shouye);
		mTabs[1] = (Button) findViewById(R.id.btn_square);
		mTabs[2] = (Button) findViewById(R.id.btn_info);
		mTabs[3] = (Button) findViewById(R.id.btn_person);
		mTabs[0].setSelected(true);

		// The badge is anchored to the news tab button; updateUnreadLabel, run on each resume and
		// new message, replaces its text with the unread count or hides it.
		badgeNewMessage = new BadgeView(this, mTabs[2]);
		badgeNewMessage.setText("3");
		badgeNewMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
		badgeNewMessage.setBadgeMargin(PhoneUtils.dip2px(this, 14), 0);
		badgeNewMessage.toggle(true);
		openSpeaker();// 打开扬声器

		// 初始化环信SDK广播
		initEMChat();

		// 开启获取消息的定时器
		noticeTimer = new Timer();
		// First tick after one second, then every 30 seconds; the timer thread only posts to
		// handler, and onDestroy cancels it.
		noticeTimer.schedule(new NoticeTask(), 1000, 30 * 1000);
	}

	private void addGuiView() {
		UserGuideView ugv = new UserGuideView(this, new UserGuideView.GuiClickListener() {
			// 点击了引导图
			@Override
			public void onGuiClick(UserGuideView ugv) {
				// The flag is saved before the photo fragment opens, so the guide does not come
				// back on the next launch.
				SharedPreferencesUtils.setParam(AppActivity.this, "is_gui_read", true);
				onPhotoClick();
			}
		});
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.main_top_view);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Added to main_top_view at full width and height so it covers the screen under it.
		parent.addView(ugv, lp);
	}

	@Override
	public void onBack(View v) {
	}

	/**
	 * Because super is not called, the support library writes no fragment state into outState, and
	 * onCreate always builds fresh fragments.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * 初始化环信SDK
	 */
	private void initEMChat() {
		// All three receivers get priority 3 so they receive the ordered broadcasts ahead of
		// lower-priority receivers and can abort them.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		msgReceiver = new NewMessageBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		intentFilter.setPriority(3);
		registerReceiver(msgReceiver, intentFilter);

		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(3);
		registerReceiver(ackMessageReceiver, ackMessageIntentFilter);

		// 注册一个透传消息的BroadcastReceiver
		IntentFilter cmdMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getCmdMessageBroadcastAction());
		cmdMessageIntentFilter.setPriority(3);
		registerReceiver(cmdMessageReceiver, cmdMessageIntentFilter);

		EMContactManager.getInstance().setContactListener(new MyContactListener());
		// Called only after all receivers and the contact listener are in place.
		EMChat.getInstance().setAppInited();
	}

	/**
	 * 通话的时候，使用外放
	 */
	public void openSpeaker() {
		try {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Switches audio to in-call mode and, only when the speakerphone is off, turns it on
			// and sets the voice-call stream to its maximum; any exception is just printed.
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			// 音频通话，扬声器打开
			audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			if (!audioManager.isSpeakerphoneOn()) {
				audioManager.setSpeakerphoneOn(true);
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * button点击事件
	 * @param view
	 */
	public void onTabClicked(View view) {
		// Maps the four tab buttons to fragment indices; the photo button opens the photo fragment
		// and returns before any tab state changes, and an unknown id leaves index as it was.
		switch (view.getId()) {
			case R.id.btn_shouye:
				index = 0;
				break;
			case R.id.btn_square:
				index = 1;
				break;
			case R.id.btn_info:
				index = 2;
				break;
			case R.id.btn_person:
				index = 3;
				break;
			case R.id.btn_photo:
				onPhotoClick();
				return;
			default:
				break;
		}
		// A transaction runs only when the tab changes: the old fragment is hidden, the new one is
		// added once and then shown, so fragments keep their views between switches.
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			if (!fragments[index].isAdded()) {
				trx.add(R.id.fragment_container, fragments[index]);
			}
			trx.show(fragments[index]).commit();
		}
		// Runs even for a repeat click on the same tab, which leaves that tab selected.
		mTabs[currentTabIndex].setSelected(false);
		// 把当前tab设为选中状态
		mTabs[index].setSelected(true);
		// The news list reloads on every click of its tab, repeats included; posting lets the
		// fragment transaction already queued on the main looper run before reload.
		if (index == 2) {
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					// Reads the field index when the runnable runs, not when it was posted.
					NewsFragment newsFragment = (NewsFragment) fragments[index];
					newsFragment.reload();
				}
			});
		}
		currentTabIndex = index;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Order of checks: an attached photo fragment gets the default back handling, then the
		// person tab may consume the key, any other tab goes back to home, and only on home does a
		// dialog ask before leaving.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (photoFrag != null && photoFrag.isAdded()) {
				handled = super.onKeyDown(keyCode, event);
			} else if (index == 3 && ((PersonFragment) fragments[3]).onBackKey()) {
				handled = true;
			} else if (index != 0) {
				// performClick goes through onTabClicked, so the fragment shown and the tab
				// selection stay in step.
				mTabs[0].performClick();
				handled = true;
			} else {
				// 离开逻辑
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("你确定要离开吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// OS is initialised before getDeviceSize fills the screensize extra of the
						// type-4 service start.
						OS.init(AppActivity.this);
						Intent serviceIntent = new Intent(AppActivity.this, ConfigService.class);
						serviceIntent.putExtra("type", 4);
						serviceIntent.putExtra("screensize", OS.getDeviceSize());
						startService(serviceIntent);
						dialog.dismiss();
						mApp.cleanTask();
					}
				});

				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				builder.create().show();
				handled = true;
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * 拍照时间
	 */
	private void onPhotoClick() {
		// Each photo-button or guide click is stored in the local database as a clickPublick
		// action before the fragment opens.
		DatabaseUtils.updateAction2DB(this, new ParametersBean(Actions.clickPublick));

		FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
		// A new PhotoFragment is made only when none is attached; it goes on the back stack under
		// tag photo, which startPostImage looks up. An attached one is just shown again.
		if (photoFrag == null || !photoFrag.isAdded()) {
			photoFrag = new PhotoFragment();
			trx.add(R.id.top_container, photoFrag, "photo");
			trx.addToBackStack("photo");
		}
		trx.show(photoFrag);
		trx.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera's REQUEST_PHOTO_CAM needs no data. All other codes require a non-null data
		// intent: REQUEST_PERSON_PHOTO person photo, REQUEST_PHOTO_GAL picked image then crop,
		// REQUEST_CROP edit, REQUEST_ITEM_IMAGE home item update.
		if (requestCode == PhotoFragment.REQUEST_PHOTO_CAM && photoFrag != null) {
			((PhotoFragment) photoFrag).getPhotoResult();
		} else if (data != null) {
			if (requestCode == PersonFragment.REQUEST_PERSON_PHOTO) {
				((PersonFragment) fragments[3]).getPhotoResult(data);
			} else if (requestCode == PhotoFragment.REQUEST_PHOTO_GAL) {
				Photo photo = data.getParcelableExtra("image_item");
				if (photo != null) {
					// When the gallery image reports a rotation, the crop screen gets the path
					// returned by rotateBitmap instead of the original path.
					if (ImageUtils.readPictureDegree(photo.imgPath) != 0) {
						photo.imgPath = ImageUtils.rotateBitmap(photo.imgPath);
					}
					Intent intent = new Intent(this, CropPhotoActivity.class);
					intent.putExtra("image_item", photo);
					startActivityForResult(intent, REQUEST_CROP);
				}
			} else if (requestCode == REQUEST_CROP) {
				Photo photo = data.getParcelableExtra("image_item");
				if (photo != null) {
					showEditFirstFragment(photo);
				}
			} else if (requestCode == HomeFragment.REQUEST_ITEM_IMAGE) {
				FetchListItemBean fetchItem = (FetchListItemBean) data.getSerializableExtra("image_item");
				// The home item is updated only while the home tab is current; otherwise the
				// result is dropped.
				if (currentTabIndex == 0 && fragments[0] != null) {
					((HomeFragment) fragments[0]).updateItem(fetchItem);
				}
			}
		}
	}

	public void showEditFirstFragment(Photo photo) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Each call stacks a new edit fragment in the top container under back-stack name edit;
		// commitAllowingStateLoss keeps the commit from throwing if the activity state was already
		// saved when the result arrives.
		EditMainPhotoFragment fragment = new EditMainPhotoFragment(photo);
		transaction.add(R.id.top_container, fragment);
		transaction.show(fragment);
		transaction.addToBackStack("edit");
		transaction.commitAllowingStateLoss();
	}

	/**
	 * 获取各项消息的定时器
	 */
	class NoticeTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread; the empty message moves the work to handler, which was
			// created on the main thread.
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	protected void onDestroy() {
		// The timer is cancelled first so no later tick posts a request. Each unregister is
		// wrapped because unregisterReceiver throws IllegalArgumentException for a receiver that
		// is not registered.
		noticeTimer.cancel();
		PhoneUtils.cleanTemp();

		super.onDestroy();

		try {
			unregisterReceiver(msgReceiver);
		} catch (Exception e) {
		}

		try {
			unregisterReceiver(ackMessageReceiver);
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(cmdMessageReceiver);
		} catch (Exception e) {
		}
	}

	public void updateUnreadLabel() {
		// The count comes from the chat manager; above zero it becomes the badge text and the
		// badge is shown if hidden, otherwise the badge is hidden.
		int count = getUnreadMsgCountTotal();
		if (count > 0) {
			badgeNewMessage.setText(String.valueOf(count));
			if (!badgeNewMessage.isShown()) {
				badgeNewMessage.toggle(true);
			}
		} else {
			badgeNewMessage.hide(true);
		}
	}

	public int getUnreadMsgCountTotal() {
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}

	/**
	 * 消息广播接收者
	 * 
	 */
	private class NewMessageBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// 如果有消息则进行刷新
			String from = intent.getStringExtra("from");
			// 消息id
			String msgId = intent.getStringExtra("msgid");
			// The message is handled here unless a chat screen is open on the same conversation:
			// group messages are matched by their target, single messages by their sender. When
			// handled, the ordered broadcast is aborted so lower-priority receivers do not get it.
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// 当前不在与该会话的聊天界面时才处理
			if (ChatActivity.activityInstance == null || (message.getChatType() == EMMessage.ChatType.GroupChat ? !message.getTo().equals(ChatActivity.activityInstance.getToChatUsername()) : !from.equals(ChatActivity.activityInstance
					.getToChatUsername()))) {
				// 收到消息取消当前的broadcast
				abortBroadcast();

				// 刷新底部信息栏
				updateUnreadLabel();
				// On the news tab the list reloads instead; on other tabs a notification is raised
				// only when ChatActivity is not the top activity of the task.
				if (currentTabIndex == 2) {
					if (fragments[2] != null) {
						((NewsFragment) fragments[2]).reload();
					}
				} else {
					// 如果不在聊天界面顶部，则进行通知
					if (!(mApp.getTaskTop() instanceof ChatActivity)) {
						notifyNewMessage(message);
					}
				}
			}
		}
	}

	/**
	 * 透传消息BroadcastReceiver
	 */
	private BroadcastReceiver cmdMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Aborted first, so no lower-priority receiver sees the command message; its action is
			// only logged.
			abortBroadcast();
			intent.getStringExtra("msgid");
			EMMessage message = intent.getParcelableExtra("message");
			CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
			String action = cmdMsgBody.action;
			// 透传的消息
			LogUtils.d(String.format("透传消息：action:%s,message:%s", action, message.toString()));
		}
	};

	/**
	 * 确认消息已读的BroadcastReceiver
	 */
	private BroadcastReceiver ackMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();

			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");

			// Looks up the acknowledged message in the sender's conversation; nothing happens when
			// either is missing.
			EMConversation conversation = EMChatManager.getInstance().getConversation(from);
			if (conversation != null) {
				// 把message设为已读
				EMMessage msg = conversation.getMessage(msgid);

				if (msg != null) {

					// The acked flag is set unless an open one-to-one chat screen is talking to
					// that sender; the news list then reloads if index is 2.
					if (ChatActivity.activityInstance == null || msg.getChatType() != EMMessage.ChatType.Chat || !from.equals(ChatActivity.activityInstance.getToChatUsername())) {

						msg.isAcked = true;
						if (index == 2 && fragments[2] != null) {
							((NewsFragment) fragments[2]).reload();
						}
					}
				}
			}

		}
	};

	/**
	 * 消息提示的状态栏
	 * @param message
	 */
	protected void notifyNewMessage(EMMessage message) {
		// Nothing is posted unless the app is in the foreground.
		if (EasyUtils.isAppRunningForeground(this)) {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(getApplicationInfo().icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);

			// 设置手机信息栏提示文字
			String ticker = CommonUtils.getMessageDigest(message, this);
			String st = getResources().getString(R.string.expression);
			if (message.getType() == EMMessage.Type.TXT) {
				// Bracket tokens of two or three characters in text messages become the expression
				// string, for example "hi [abc]" turns into "hi " followed by that string.
				ticker = ticker.replaceAll("\\[.{2,3}\\]", st);
			}
			mBuilder.setTicker(message.getFrom() + ": " + ticker);

			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Tapping opens MainActivity in a new task; FLAG_ONE_SHOT lets the pending intent fire
			// once, and 0x42 is also the notification id.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0x42, intent, PendingIntent.FLAG_ONE_SHOT);
			mBuilder.setContentIntent(pendingIntent);
			Notification notification = mBuilder.build();

			notificationManager.notify(0x42, notification);
			notificationManager.cancel(0x42);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An imageid extra sends request type 2; on success onReponse opens ScoreActivity with the
		// returned item.
		if (intent.hasExtra("imageid")) {
			String imageId = (String) intent.getSerializableExtra("imageid");
			if (imageId != null) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("imageId", imageId));
				HttpUtils.post(this, 2, params, this);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateUnreadLabel();
		// The user is read again from the database on each resume, using the stored member_id or
		// 0; a missing avatar or nickname opens SettingActivity with type true.
		mUser = DatabaseUtils.readUserInfoFromDB(this, (Integer) SharedPreferencesUtils.getParam(this, "member_id", 0));
		if (TextUtils.isEmpty(mUser.avatar) || TextUtils.isEmpty(mUser.nickname)) {
			// 没有头像或昵称，跳转到设置页面
			Intent intent = new Intent(this, SettingActivity.class);
			intent.putExtra("user", mUser);
			intent.putExtra("type", true);
			startActivity(intent);
		}
	}

	private void getNotice() {
		// Request type 44 with no parameters, sent from handler on each timer tick.
		HttpUtils.post(this, 44, new ArrayList<NameValuePair>(), this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType, String body, Object responseBean) {
		// Type 19 is the image post: success sets the home header progress to 100 and clears cache
		// and temp files, failure sets it to -1.
		if (requestType == 19) {
			HomeFragment hf = (HomeFragment) fragments[0];
			if (isSuccess && resCode == 0) {
				hf.setHeadProgress(100);
				PhoneUtils.cleanCache();
				PhoneUtils.cleanTemp();
			} else {
				hf.setHeadProgress(-1);
			}
		} else if (requestType == 44) {
			if (isSuccess && resCode == 0) {
				NoticeBean nb = (NoticeBean) responseBean;
				int totalMsg = nb.totalSystemMessage;
			}

		} else if (requestType == 2 && isSuccess && resCode == 0) {
			Intent intent = new Intent(this, ScoreActivity.class);
			intent.putExtra("image_item", (FetchListItemBean) responseBean);
			startActivity(intent);
		}

	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			getNotice();
		};
	};

	@Override
	public void onProgress(int curr, int total) {
		// Integer percent, for example curr 512 and total 2048 give 25; a total of zero throws
		// ArithmeticException.
		int percent = curr * 100 / total;
		if (percent >= 100) {

		}
		HomeFragment fragment = (HomeFragment) fragments[0];
	}

	/**
	 * If the photo fragment is found, the topmost back-stack entry is popped; then home is
	 * selected through its button so the tab state follows, and the home header starts at 0 for
	 * imgUrl.
	 */
	public void startPostImage(String imgUrl) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag("photo") != null) {
			fm.popBackStack();
		}
		if (currentTabIndex != 0) {
			mTabs[0].performClick();
		}
		HomeFragment hf = (HomeFragment) fragments[0];
		hf.setHeadProgress(0);
		hf.setPostImageUrl(imgUrl);
	}

	/**
	 * 申请好友监听
	 */
	private class MyContactListener implements EMContactListener {

		@Override
		public void onContactAdded(List<String> usernameList) {
		}

		@Override
		public void onContactDeleted(List<String> usernameList) {
		}

		@Override
		public void onContactInvited(String username, String reason) {
		}

		@Override
		public void onContactAgreed(String username) {
		}

		@Override
		public void onContactRefused(String username) {
			// A refusal is the only contact event acted on, and only by logging, with the username
			// also as the log tag.
			Log.d(username, username + "拒绝了你的好友请求");
		}
	}

}
