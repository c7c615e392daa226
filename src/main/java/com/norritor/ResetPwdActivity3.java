/*
 * Final step of password recovery: takes the phone number and verification code handed over by
 * ResetPwdActivity2, lets the user type a new password, and submits all three to the server. The
 * finish button and the keyboard's done/Enter action apply the same minimum-length check before
 * calling findpwd. After a successful reply, onReponse returns to LoginActivity and clears the
 * reset screens above it.
 */
package com.norritor;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
public class ResetPwdActivity3 extends BaseActivity implements HttpUtils.ResponseListener {
	/** finish按钮 */
	private View back_button5;
	/** 手机号码 */
	private String telephone;
	/** 验证码 */
	private int verifycode;
	/** 1找回密码 */
	private int type = 1;
	/** 新密码 */
	private EditText newpwd;
	/** finish按钮 */
	private View finish_button1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd3);
		finish_button1 = findViewById(R.id.finish_button1);
		newpwd = (EditText) findViewById(R.id.newpwd);
		Intent getintent = getIntent();
		telephone = getintent.getStringExtra("telephone");
		// Falls back to 0 if the verifycode extra is missing; the key must match the one
		// ResetPwdActivity2 puts.
		verifycode = getintent.getIntExtra("verifycode", 0);
		back_button5 = findViewById(R.id.back_button5);
		back_button5.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		finish_button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String password = newpwd.getText().toString();
				// Only a minimum length of six characters is enforced: abc12 (5) is rejected with
				// a toast and abc123 (6) is submitted. There is no upper limit or character rule
				// here.
				if (password.length() < 6) {
					ToastUtils.showToast(ResetPwdActivity3.this, "密码不能少于六位",
							Toast.LENGTH_SHORT);
				} else {
					findpwd(telephone, password, type, verifycode);
				}
			}
		});
		newpwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Applies the same validation as the finish button when the keyboard's done action
				// or Enter fires; returning true consumes the key event.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String password = newpwd.getText().toString();
					if (password.length() < 6) {
						ToastUtils.showToast(ResetPwdActivity3.this, "密码不能少于六位",
								Toast.LENGTH_SHORT);
					} else {
						findpwd(telephone, password, type, verifycode);
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Left empty; views and listeners are set up directly in onCreate.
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
	 * desc 找回密码 用途：完成找回密码操作。
	 * 
	 * @param telephone
	 *            手机号
	 * @param password
	 *            新密码
	 * @param type
	 *            0注册1找回密码
	 * @param verifyCode
	 *            验证码
	 */
	public void findpwd(String telephone, String password, int type,
			int verifyCode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", telephone));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("type", type + ""));
		params.add(new BasicNameValuePair("verifyCode", verifyCode + ""));
		// Request type 26 is the only request this screen sends, which is why onReponse does not
		// check requestType.
		HttpUtils.post(this, 26, params, this, true);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		// On failure or a non-zero resCode nothing happens, so the user stays on this screen and
		// can retry.
		if (isSuccess && resCode == 0) {
			ToastUtils.showToast(ResetPwdActivity3.this, "修改成功", Toast.LENGTH_SHORT);
			Intent intent = new Intent();
			// With CLEAR_TOP, if LoginActivity is already in the task, the activities above it,
			// including both reset screens, are finished and the existing login screen comes to
			// the front.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(ResetPwdActivity3.this, LoginActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void doAfaterInit() {
	}
}
