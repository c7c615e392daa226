/*
 * Login screen that sends the entered phone number and password as request type 27. Its buttons
 * also lead to registration and password reset. The login button and the keyboard's done/enter
 * action apply the same empty-field check before calling login. On success it stores the token,
 * the user record, the phone, the member id and the chat password, and starts a chat login with
 * the member id and chat password. It then starts ConfigService with type 3 and the screen size,
 * opens AppActivity and finishes itself. All setup happens in onCreate; the BaseActivity hooks are
 * left empty. The last used phone number is prefilled from preferences.
 */
package com.norritor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.norritor.bean.json.LoginBean;
import com.norritor.service.ConfigService;
import com.norritor.service.EasemobService;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageManager;
import com.norritor.utils.JSONUtls;
import com.norritor.utils.OS;
import com.norritor.utils.SharedPreferencesUtils;
import com.norritor.utils.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginActivity extends BaseActivity implements HttpUtils.ResponseListener{
	private EditText userid_edittext, password_edittext;
	private Button login_button1;
	private Button regist_button;
	private View forget_password;
	private View layout_login;
	private String userTel, pwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Background options: power-of-two downsampling, memory caching, EXIF orientation,
		// ARGB_8888 bitmaps.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.cacheInMemory(true).considerExifParams(true)
		.bitmapConfig(Bitmap.Config.ARGB_8888)
		.build();
		setContentView(R.layout.activity_login);
		ImageView iv = (ImageView) findViewById(R.id.loginimg);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		String imageUri="drawable://" + R.drawable.login;
		ImageManager.imageLoader.displayImage(imageUri, iv, options);
		userid_edittext = (EditText) findViewById(R.id.userid_edittext);
		password_edittext = (EditText) findViewById(R.id.password_edittext);
		layout_login = findViewById(R.id.layout_login);
		regist_button = (Button) findViewById(R.id.regist_button1);
		regist_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegistActivity1.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		forget_password = findViewById(R.id.forget_password);
		forget_password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, ResetPwdActivity1.class);
				LoginActivity.this.startActivity(intent);
			}
		});
		login_button1 = (Button) findViewById(R.id.login_button1);
		login_button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userTel = userid_edittext.getText().toString();
				pwd = password_edittext.getText().toString();
				// If either field is empty, a toast is shown and no request is sent.
				if (userTel.length() == 0 || pwd.length() == 0) {
					ToastUtils.showToast(LoginActivity.this, "用户名或密码不能为空",
							Toast.LENGTH_SHORT);
				} else {
					login(userTel, pwd);
				}
			}
		});

		layout_login.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Touching the layout hides the soft keyboard. The hide result is returned as the
				// touch-consumed flag.
				return imm.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), 0);

			}
		});
		password_edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// IME actions may arrive with a null event, hence the null check before reading
				// the key code.
				if (actionId == EditorInfo.IME_ACTION_DONE 
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					userTel = userid_edittext.getText().toString();
					pwd = password_edittext.getText().toString();
					if (userTel.length() == 0 || pwd.length() == 0) {
						ToastUtils.showToast(LoginActivity.this, "用户名或密码不能为空",Toast.LENGTH_SHORT);
					} else {
						login(userTel, pwd);
					}
					// Reports the action as handled so the editor skips its default behavior;
					// other actions return false.
					handled = true;
				}
				return handled;
			}
		});
		// The default "" leaves the field empty when no phone has been saved.
		userTel=(String) SharedPreferencesUtils.getParam(this, "telephone", "");
		userid_edittext.setText(userTel);
	}

	public void login(String telephone, String password) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("telephone", telephone));
		params.add(new BasicNameValuePair("password", password));
		HttpUtils.post(this, 27, params,this, true);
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

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		// A failed login does nothing here, and the screen stays as it is.
		if (isSuccess&&resCode==0) {
			LoginBean loginBean = (LoginBean) responseBean;
			OS.setToken(this, loginBean.member.token);
			DatabaseUtils.updateUserInfo(this, loginBean.member.memberId, JSONUtls.toJSON(loginBean.member));
			// userTel holds the text read when the request was sent, so the saved phone matches
			// the account that logged in.
			SharedPreferencesUtils.setParam(this, "telephone", userTel);
			SharedPreferencesUtils.setParam(this, "member_id", loginBean.member.memberId);
			SharedPreferencesUtils.setParam(this, "easemobPassword",loginBean.member.easemobPassword);
			
			String memberId=String.valueOf(loginBean.member.memberId);
			String password=String.valueOf(loginBean.member.easemobPassword);
			
			Log.d("memberId", "memberId"+loginBean.member.memberId);
			// Chat login runs asynchronously. On error, EasemobService is started; success and
			// progress need no action here.
			EMChatManager.getInstance().login(memberId, password, new EMCallBack() {
				@Override
				public void onSuccess() {
					
				}
				
				@Override
				public void onProgress(int progress, String status) {
					
				}
				
				@Override
				public void onError(int code, String message) {
					startService(new Intent(LoginActivity.this, EasemobService.class));
				}
			});
			
			ToastUtils.showToast(this, "登录成功", Toast.LENGTH_SHORT);
			Intent intent = new Intent();
			intent.setClass(this, AppActivity.class);
			
			Intent serviceIntent = new Intent(this, ConfigService.class);
			serviceIntent.putExtra("type", 3);
			// OS.init runs just before the device size is read into the service extra.
			OS.init(this);
			serviceIntent.putExtra("screensize", OS.getDeviceSize());
			this.startService(serviceIntent);
			this.startActivity(intent);
			// Finishing removes the login screen, so Back from AppActivity does not return to it.
			finish();
		}
	}
}
