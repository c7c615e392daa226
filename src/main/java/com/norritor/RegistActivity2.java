/*
 * Second registration step: shows the phone number passed in, runs a 60-second resend countdown,
 * and submits the typed verification code together with the telephone and password carried over
 * from the previous screen. The next button and the keyboard's done/enter action run the same
 * check-and-register path. The resend button posts a fresh code request and restarts the
 * countdown. Server replies arrive through onReponse, which routes them by request type. A
 * successful registration stores the returned token and member data, then opens RegistActivity3
 * and starts ConfigService.
 */
package com.norritor;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norritor.bean.json.LoginBean;
import com.norritor.service.ConfigService;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.JSONUtls;
import com.norritor.utils.OS;
import com.norritor.utils.SharedPreferencesUtils;
import com.norritor.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistActivity2 extends BaseActivity implements HttpUtils.ResponseListener {
	private EditText code;
	private TextView show_mobil;
	private Button repeat_button;
	private View backbutton1;
	private View next_button1;
	/**
	 * Sent as the "type" value with both the code request and the registration; nothing changes
	 * it, so both carry "0".
	 */
	int type = 0;
	private String telephone;
	private String password;
	/**
	 * Points at the most recent countdown; onDestroy cancels only this one.
	 */
	private TimeCount time;
	private int verifyCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_regist2);
		// The countdown starts as soon as the screen opens, so the resend button stays locked for
		// the first minute: 60000 ms in total, ticking every 1000 ms.
		time = new TimeCount(60000, 1000);
		time.start();
		next_button1 = findViewById(R.id.next_button1);
		show_mobil = (TextView) findViewById(R.id.show_mobil);
		code = (EditText) findViewById(R.id.code);
		Intent getintent = getIntent();
		telephone = getintent.getStringExtra("telephone");
		password = getintent.getStringExtra("password");
		// Display only; the telephone field keeps the bare number that is sent to the server.
		show_mobil.setText("+86 " + telephone);
		repeat_button = (Button) findViewById(R.id.repeat_button);
		backbutton1 = findViewById(R.id.back_button1);
		backbutton1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		next_button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String codeText = code.getText().toString();
				// Empty input shows a toast instead of sending a request; otherwise the text is
				// parsed to an int and the registration is posted.
				if (codeText.length() != 0) {
					verifyCode = Integer.parseInt(codeText);
					regist(telephone, password, type, verifyCode);
				} else {
					ToastUtils.showToast(RegistActivity2.this, "验证码不能为空", Toast.LENGTH_SHORT);
				}

			}
		});

		repeat_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Greying and disabling the button before the request blocks repeat taps;
				// TimeCount.onFinish re-enables it and restores the light background.
				repeat_button
						.setBackgroundResource(R.drawable.reset_shape_gray);
				repeat_button.setEnabled(false);
				getVerifyCodeByAsyncHttpClientPost(telephone, type);
				// Replaces the previous timer; because onTick keeps the button unclickable every
				// second, a new timer is normally created only after the previous one has
				// finished.
				time = new TimeCount(60000, 1000);
				time.start();
				ToastUtils.showToast(RegistActivity2.this, "验证码已发送", Toast.LENGTH_SHORT);
			}
		});
		code.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Covers both a soft-keyboard done action and a hardware enter key; event is null
				// for plain IME actions, hence the null check before reading its key code.
				boolean isDone = actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
				if (isDone) {
					String codeText = code.getText().toString();
					if (codeText.length() != 0) {
						verifyCode = Integer.parseInt(codeText);
						regist(telephone, password, type, verifyCode);
					} else {
						ToastUtils.showToast(RegistActivity2.this, "验证码不能为空", Toast.LENGTH_SHORT);
					}
				}
				// Returning true only when the action was handled lets other editor actions keep
				// their default behaviour.
				return isDone;
			}
		});
	}

	public void getVerifyCodeByAsyncHttpClientPost(String telephone, int type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", telephone));
		params.add(new BasicNameValuePair("type", "" + type));
		// 21: request a verification code
		HttpUtils.post(RegistActivity2.this, 21,
				params, RegistActivity2.this);
	}

	/**
	 * The reply comes back to onReponse with request type 22 and is handled by onRegResponse.
	 */
	public void regist(String telephone, String password, int type,
			int verifyCode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", telephone));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("type", "" + type));
		params.add(new BasicNameValuePair("verifyCode", "" + verifyCode));
		// 22: register
		HttpUtils.post(RegistActivity2.this, 22,
				params, RegistActivity2.this, true);

	}

	/**
	 * Base-class hooks left empty; all setup happens in onCreate.
	 */
	@Override
	protected void doBeforeInit() {
	}

	@Override
	protected void initView() {
	}

	@Override
	protected void setListener() {
	}

	@Override
	protected void doAfaterInit() {
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		// Replies with any other request type are ignored.
		if (requestType == 21) {
			onGetVCResponse(isSuccess, resCode, body, responseBean);
		} else if (requestType == 22) {
			onRegResponse(isSuccess, resCode, body, responseBean);
		}
	}

	private void onRegResponse(boolean isSuccess, int resCode, String body,
			Object responseBean) {
		// A failed reply or a non-zero resCode leaves the user on this screen with no message.
		if (isSuccess && resCode == 0) {
			LoginBean loginBean = (LoginBean) responseBean;
			// OS.init runs before the token is stored and before getDeviceSize is read for the
			// service intent.
			OS.init(RegistActivity2.this);
			OS.setToken(this, loginBean.member.token);
			SharedPreferencesUtils.setParam(this, "telephone", telephone);
			// RegistActivity3 reads this member_id back to load the user record written on the
			// next line.
			SharedPreferencesUtils.setParam(this, "member_id", loginBean.member.memberId);
			DatabaseUtils.updateUserInfo(RegistActivity2.this, loginBean.member.memberId, JSONUtls.toJSON(loginBean.member));

			ToastUtils.showToast(RegistActivity2.this, "注册成功,请继续完善资料", Toast.LENGTH_SHORT);
			Intent intent = new Intent();
			intent.setClass(RegistActivity2.this, RegistActivity3.class);
			intent.putExtra("telephone", telephone);

			// 启动ConfigService
			Intent serviceIntent = new Intent(RegistActivity2.this,
					ConfigService.class);
			serviceIntent.putExtra("type", 1);
			serviceIntent.putExtra("screensize", OS.getDeviceSize());
			// This activity is not finished, so going back from the next screen returns here.
			startActivity(intent);
			startService(serviceIntent);
		}
	}

	private void onGetVCResponse(boolean isSuccess, int resCode, String body,
			Object responseBean) {
		if (isSuccess && resCode == 0) {
			ToastUtils.showToast(RegistActivity2.this, "验证码已发送", Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void onDestroy() {
		time.cancel();
		super.onDestroy();
	}

	/**
	 * Countdown for the resend button; its callbacks touch repeat_button, so it may only run after
	 * onCreate has found that view.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			repeat_button.setText("重新获取验证码");
			repeat_button.setBackgroundResource(R.drawable.reset_shape_light);
			repeat_button.setEnabled(true);
			repeat_button.setClickable(true);

		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			repeat_button.setClickable(false);
			// Whole seconds by integer division, e.g. 45300 ms remaining shows 45.
			repeat_button.setText("重发验证码(" + millisUntilFinished / 1000 + "秒)");
		}
	}
}
