/*
 * First password-reset step: checks that the entered text is a mobile number and, if it is,
 * requests a verification code for it with type 1. The next button and the keyboard's done/enter
 * action run the same check. A successful reply opens ResetPwdActivity2 with the number.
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
import com.norritor.utils.Judge;
import com.norritor.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ResetPwdActivity1 extends BaseActivity implements HttpUtils.ResponseListener {
	private View back_button3;
	private View next_button2;
	private boolean mobile;
	private EditText resetpwd_mobil;
	private String telephone;
	/**
	 * Sent as the "type" of the code request; registration in RegistActivity2 sends 0.
	 */
	private int type = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd1);
		back_button3 = findViewById(R.id.back_button3);
		back_button3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		next_button2 = findViewById(R.id.next_button2);
		resetpwd_mobil = (EditText) findViewById(R.id.resetpwd_mobil);

		next_button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Judge.isMobileNO decides validity; a rejected number only shows a toast.
				mobile = Judge.isMobileNO(resetpwd_mobil.getText().toString());
				if (mobile) {
					telephone = resetpwd_mobil.getText().toString();
					getVerifyCodeByAsyncHttpClientPost(telephone, type);

				} else {
					ToastUtils.showToast(ResetPwdActivity1.this, "您输入的不是手机号码", Toast.LENGTH_SHORT);
				}

			}

		});
		resetpwd_mobil.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// event is null for soft-keyboard actions, so the enter-key test checks
						// for null first.
						boolean isDone = actionId == EditorInfo.IME_ACTION_DONE
								|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
						if (isDone) {
							mobile = Judge.isMobileNO(resetpwd_mobil.getText()
									.toString());
							if (mobile) {
								telephone = resetpwd_mobil.getText().toString();
								getVerifyCodeByAsyncHttpClientPost(telephone,
										type);

							} else {
								ToastUtils.showToast(ResetPwdActivity1.this,
										"您输入的不是手机号码", Toast.LENGTH_SHORT);
							}
						}
						return isDone;
					}
				});
	}

	/**
	 * Base-class hooks left empty; setup happens in onCreate.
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

	public void getVerifyCodeByAsyncHttpClientPost(String telephone, int type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", telephone));
		params.add(new BasicNameValuePair("type", "" + type));
		// 21: request a verification code
		HttpUtils.post(ResetPwdActivity1.this,
				21, params, ResetPwdActivity1.this, true);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		// requestType is not checked because this screen posts only request 21; a failed reply
		// shows nothing.
		if (isSuccess && resCode == 0) {
			ToastUtils.showToast(ResetPwdActivity1.this, "验证码已发送", Toast.LENGTH_SHORT);
			Intent intent = new Intent();
			intent.setClass(ResetPwdActivity1.this, ResetPwdActivity2.class);
			// The number is read from the field again rather than from telephone, so it is
			// whatever the field holds when the reply arrives.
			intent.putExtra("telephone", resetpwd_mobil.getText().toString());
			startActivity(intent);
		}
	}

}
