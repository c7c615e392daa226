/*
 * First registration step. The user enters a mobile number and a password, and either the next
 * button or the keyboard's done or enter action checks that the number is a valid mobile number
 * and that the password has at least six characters. When both pass, it requests a verification
 * code as request type 21. On reply code 0 it opens RegistActivity2 with the number and password.
 * This screen stays open beneath the next one, and the empty lifecycle hooks leave all setup to
 * onCreate.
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

/**
 *  注册账号界面
 */
public class RegistActivity1 extends BaseActivity implements HttpUtils.ResponseListener {

	private View back_button;						//返回
	private EditText mobil_edittext;				//手机号码
	private EditText password_regist;				//密码
	private View next_button;		//下一步(发送验证码
	/**
	 * Set by each submit attempt and passed on to the next screen.
	 */
	private String telephone;
	private String message;
	/**
	 * Verification code type sent with the request; it stays 0 here.
	 */
	private int type = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist1);
		//返回键
		back_button = findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mobil_edittext = (EditText) findViewById(R.id.mobil_edittext);
		password_regist = (EditText) findViewById(R.id.password_regist);
		next_button = findViewById(R.id.next_button);
		
		next_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				telephone = mobil_edittext.getText().toString();			//注册手机号码
				boolean isMobileNO = Judge.isMobileNO(telephone);			//判断是否为手机号
				// EditText.length() counts the raw text, so spaces count toward the six
				// characters. The number is checked first, so an invalid number hides any password
				// message.
				if(isMobileNO && password_regist.length() >= 6){			//手机号,密码格式判断
					getVerifyCodeByAsyncHttpClientPost(telephone, type);	//获取验证码
				}else if (!isMobileNO) {
					ToastUtils.showToast(RegistActivity1.this, "您输入的手机号不正确", Toast.LENGTH_SHORT);
				}else if(password_regist.length() < 6){
					ToastUtils.showToast(RegistActivity1.this, "您输入的密码少于六位", Toast.LENGTH_SHORT);
				}
			}
		});
		
		password_regist.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// && binds tighter than ||, so this fires on IME_ACTION_DONE or on any event
				// carrying the Enter key.
				if (actionId == EditorInfo.IME_ACTION_DONE
		                || event != null
		                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					
					telephone = mobil_edittext.getText().toString();			//注册手机号码
					boolean isMobileNO = Judge.isMobileNO(telephone);			//判断是否为手机号
					if(isMobileNO && password_regist.length() >= 6){			//手机号,密码格式判断
						getVerifyCodeByAsyncHttpClientPost(telephone, type);	//获取验证码
					}else if (!isMobileNO) {
						ToastUtils.showToast(RegistActivity1.this, "您输入的手机号不正确", Toast.LENGTH_SHORT);
					}else if(password_regist.length() < 6){
						ToastUtils.showToast(RegistActivity1.this, "您输入的密码少于六位", Toast.LENGTH_SHORT);
					}
				// Returning true consumes the action; other actions fall through to default
				// handling.
				return true;
		        }
				return false;
			}
		});
	}
	
	/**
	 *  获取验证码
	 */
	public void getVerifyCodeByAsyncHttpClientPost(String telephone, int type){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", telephone));								//手机号码
		params.add(new BasicNameValuePair("type", type + ""));			//验证码类型
		// The trailing true is passed through to HttpUtils, and the reply arrives in onReponse.
		HttpUtils.post(this, 21, params, this, true);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		// A failed request shows nothing and leaves the user on this screen.
		if(isSuccess){
			if(resCode==0){
				ToastUtils.showToast(RegistActivity1.this, "验证码已发送", Toast.LENGTH_SHORT);
				
				Intent intent = new Intent();
				intent.setClass(RegistActivity1.this, RegistActivity2.class);
				// The number is the one the code was sent to; the password is read again when the reply arrives.
				intent.putExtra("telephone", telephone);
				intent.putExtra("password", password_regist.getText().toString());
				startActivity(intent);
			}else{
				ToastUtils.showToast(RegistActivity1.this, message, Toast.LENGTH_SHORT);
			}
		}
	}
	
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

}
