/*
 * Lets the user turn chat-notification sound and vibration on and off. It reads the chat SDK's
 * current options before the switches are filled and writes each switch change straight back to
 * those options. Tapping a row toggles its switch, and onSwitched picks the option to change by
 * the switch's view id.
 */
package com.norritor;

import android.view.View;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatOptions;
import com.norritor.widgets.SwitchButton;

/*
 * 消息通知设置
 */
public class MessageSettingActivity extends BaseActivity implements
		View.OnClickListener, SwitchButton.OnSwitchListener {

	private View viewVoice;
	private View viewVibrate;
	private SwitchButton sbVoice;
	private SwitchButton sbVibrate;
	private EMChatOptions options;

	@Override
	protected void doBeforeInit() {
		// Fetched early because doAfaterInit reads it to set the switches.
		options = EMChatManager.getInstance().getChatOptions();
	}

	@Override
	protected void doAfaterInit() {
		// Needs both the options from doBeforeInit and the switches found in initView.
		sbVoice.setSwitchState(options.getNoticedBySound());
		sbVibrate.setSwitchState(options.getNoticedByVibrate());
	}

	@Override
	protected void setListener() {
		viewVoice.setOnClickListener(this);
		viewVibrate.setOnClickListener(this);
		sbVoice.setOnSwitchListener(this);
		sbVibrate.setOnSwitchListener(this);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_message_setting);
		viewVoice = findViewById(R.id.amsgset_view_voice);
		viewVibrate = findViewById(R.id.amsgset_view_vibrate);
		sbVoice = (SwitchButton) findViewById(R.id.amsgset_sb_voice);
		sbVibrate = (SwitchButton) findViewById(R.id.amsgset_sb_vibrate);
	}

	@Override
	public void onSwitched(View v, boolean isSwitchOn) {
		switch (v.getId()) {
		case R.id.amsgset_sb_voice:
			onVoiceClick(isSwitchOn);
			break;
		case R.id.amsgset_sb_vibrate:
			onVibrateClick(isSwitchOn);
			break;

		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.amsgset_view_voice:
			sbVoice.toggle();
			break;
		case R.id.amsgset_view_vibrate:
			sbVibrate.toggle();
			break;
		default:
			break;
		}
	}

	private void onVoiceClick(boolean isSwitchOn) {
		options.setNoticeBySound(isSwitchOn);
	}

	private void onVibrateClick(boolean isSwitchOn) {
		options.setNoticedByVibrate(isSwitchOn);
	}

}
