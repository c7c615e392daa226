/*
 * Second step of password recovery: the user enters the SMS code sent to the phone number passed
 * in by the previous screen, and the server checks it before the flow moves on to
 * ResetPwdActivity3. onCreate wires the views. Both the next button and the keyboard's done/Enter
 * action parse the code into verifyCode and call modifyCode, while the resend button calls
 * getVerifyCodeByAsyncHttpClientPost. Both requests report back through onReponse, which routes
 * each reply by its request type. A TimeCount countdown blocks the resend button for 60 seconds;
 * it starts on entry and again on each resend, and onDestroy cancels it.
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

import com.norritor.utils.HttpUtils;
import com.norritor.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 忘记密码
 */
public class ResetPwdActivity2 extends BaseActivity implements HttpUtils.ResponseListener {
	/** finish按钮 */
	private View back_button4;
	/** 验证码 */
	private EditText code1;
	/** 重新获取验证码按钮 */
	private Button repeat_button1;
	/** 手机号码 */
	private TextView show_mobil1;
	/** 手机号码 */
	private String telephone;
	/** 验证码 */
	private int verifyCode;
	/** 1找回密码 */
	private int type = 1;
	/** 下一步 */
	private View next_button3;
	/** 倒计时 */
	private TimeCount time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd2);
		// A 60-second countdown with one-second ticks starts as soon as the screen opens, so the
		// resend button cannot be used for the first 60 seconds here.
		time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
		time.start();// 开始计时
		show_mobil1 = (TextView) findViewById(R.id.show_mobil1);
		Intent getintent = getIntent();
		telephone = getintent.getStringExtra("telephone");
		show_mobil1.setText(telephone);// 获取手机号码
		telephone = getintent.getStringExtra("telephone");
		// The label shows the number with a +86 prefix, while the telephone field keeps the bare
		// number that goes into both requests.
		show_mobil1.setText("+86 " + telephone);
		repeat_button1 = (Button) findViewById(R.id.repeat_button1);
		back_button4 = findViewById(R.id.back_button4);
		back_button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		code1 = (EditText) findViewById(R.id.code1);
		next_button3 = findViewById(R.id.next_button3);
		next_button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Empty input only shows a toast; no request is sent.
				if (code1.length() == 0) {
					ToastUtils.showToast(ResetPwdActivity2.this, "验证码不能为空", Toast.LENGTH_SHORT);
				} else {
					String codeText = code1.getText().toString();
					// The parsed code is kept in verifyCode, which modifyCode sends and
					// onCheckVCResponse later forwards to the next screen.
					verifyCode = Integer.parseInt(codeText);// 获取验证码
					modifyCode();
				}
			}
		});
		repeat_button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The grey background and disabled state are set before the request so a second
				// tap cannot fire another one; TimeCount.onFinish restores both.
				repeat_button1
						.setBackgroundResource(R.drawable.reset_shape_gray);
				repeat_button1.setEnabled(false);
				getVerifyCodeByAsyncHttpClientPost(telephone, type);
				// A fresh timer replaces the reference in time, so onDestroy cancels the one that
				// is currently counting.
				time = new TimeCount(60000, 1000);
				time.start();
			}
		});
		code1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Treats the keyboard's done action or a hardware Enter key the same as the next
				// button; returning true consumes the event, and false lets other editor actions
				// pass through.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					if (code1.length() == 0) {
						ToastUtils.showToast(ResetPwdActivity2.this, "验证码不能为空",
								Toast.LENGTH_SHORT);
					} else {
						String codeText = code1.getText().toString();
						verifyCode = Integer.parseInt(codeText);// 获取验证码
						modifyCode();
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Left empty; all setup for this screen happens in onCreate.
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

	/**
	 * desc 获取验证码 用途：获取验证码，需要提供手机号，及类型。
	 * 
	 * @param telephone
	 *            手机号码
	 * @param type
	 *            0注册1找回密码
	 */
	public void getVerifyCodeByAsyncHttpClientPost(String telephone, int type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", telephone));
		params.add(new BasicNameValuePair("type", type + ""));
		// Request type 21 tags this call so onReponse hands its reply to onVerifyCodeResponse.
		HttpUtils.post(this, 21, params, this);
	}

	/**
	 * desc 核对验证码 用途：提交手机号、验证码及类型进行核对
	 */
	public void modifyCode() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", telephone));
		params.add(new BasicNameValuePair("verifyCode", verifyCode + ""));
		params.add(new BasicNameValuePair("type", type + ""));
		// Request type 25 routes the reply to onCheckVCResponse.
		HttpUtils.post(this, 25, params, this, true);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		// Replies carrying any other request type are ignored.
		if (requestType == 21)
			onVerifyCodeResponse(isSuccess, resCode, body, responseBean);
		else if (requestType == 25)
			onCheckVCResponse(isSuccess, resCode, body, responseBean);
	}

	private void onCheckVCResponse(boolean isSuccess, int resCode,
			String body, Object responseBean) {
		// Only a successful call with resCode 0 advances; otherwise the user stays on this screen
		// and this class shows no message.
		if (isSuccess && resCode == 0) {
			Intent intent = new Intent();
			intent.setClass(ResetPwdActivity2.this, ResetPwdActivity3.class);
			// The extra keys verifycode and telephone must match what ResetPwdActivity3 reads;
			// this activity is not finished, so pressing back returns here.
			intent.putExtra("verifycode", verifyCode);
			intent.putExtra("telephone", telephone);
			startActivity(intent);
		}
	}

	private void onVerifyCodeResponse(boolean isSuccess, int resCode,
			String body, Object responseBean) {
		if (isSuccess && resCode == 0) {
			ToastUtils.showToast(ResetPwdActivity2.this, "验证码已发送", Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected void doAfaterInit() {
	}

	@Override
	protected void onDestroy() {
		// Stops the running countdown so its callbacks do not update repeat_button1 after the
		// screen is destroyed.
		time.cancel();
		super.onDestroy();
	}

	/** 重新获取验证码倒计时 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// Once 60 seconds have passed, restores the resend button's label and light background
			// and makes it usable again.
			repeat_button1.setText("重新获取验证码");
			repeat_button1.setBackgroundResource(R.drawable.reset_shape_light);
			repeat_button1.setEnabled(true);
			repeat_button1.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			repeat_button1.setClickable(false);
			// Shows whole seconds, truncated: with 45,300 ms remaining the label reads 重发验证码(45秒).
			repeat_button1.setText("重发验证码(" + millisUntilFinished / 1000 + "秒)");
		}
	}
}
