/*
 * Third registration step: collects an avatar, a nickname and a sex, uploads the avatar, then
 * saves the profile and moves on to AppActivity. The avatar comes from the camera or the gallery,
 * is rotated when ImageUtils reports a non-zero rotation, and is cropped by CropperActivity; the
 * uri that comes back gates the finish button. Finishing chains two requests: the file upload
 * (24), whose reply fills mUser and triggers the member-info update (33), whose reply writes mUser
 * to the database and launches AppActivity with ConfigService. Separately, onCreate posts the
 * Easemob registration (38); success stores the Easemob password and logs in, while a failed reply
 * starts EasemobService.
 */
package com.norritor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.norritor.bean.json.ImageInfoBean;
import com.norritor.bean.json.UserBean;
import com.norritor.service.ConfigService;
import com.norritor.service.EasemobService;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageUtils;
import com.norritor.utils.JSONUtls;
import com.norritor.utils.OS;
import com.norritor.utils.PhoneUtils;
import com.norritor.utils.SharedPreferencesUtils;
import com.norritor.utils.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegistActivity3 extends BaseFragmentActivity implements
		HttpUtils.ResponseListener {
	private EditText nickname;
	private ImageView uplode;
	private View uplode_button;
	private View back_button2;
	private View sex_button;
	private TextView sex;
	private Calendar cal;
	private SimpleDateFormat df;
	private TextView birth;
	private View finish_button;
	private String telephone;
	/**
	 * Name of the camera output file, rebuilt in each onCreate from the telephone extra, e.g.
	 * telephone "123" gives "123.jpg" in the external storage root.
	 */
	private static String PHOTO_FILE_NAME = "";
	private File tempFile;
	private Uri uri;
	/**
	 * Sex code that is sent: 1 for 男, 0 for 女, 2 for 不好说; if the label matches none of them, the
	 * previous value is kept, which is 0 at first.
	 */
	private int sex_num;
	private File f;
	/**
	 * Sent as the "type" of the avatar upload.
	 */
	private int type = 1;
	/**
	 * Holds the Easemob registration reply; memberId and password below are the login credentials
	 * taken from preferences and from this reply.
	 */
	private UserBean loginBean;
	private String password;
	private String memberId;
	/* 请求识别码 */
	private static final int PHOTO_REQUEST_CAREMA = 1;
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private static final int PHOTO_REQUEST_CUT = 3;
	/**
	 * Local user record loaded in onCreate and updated in place after the upload; it is written
	 * back to the database only after the member-info update succeeds.
	 */
	private UserBean mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_regist3);
		// member_id was stored by RegistActivity2 on successful registration; 0 is the fallback
		// when it is absent.
		mUser = DatabaseUtils.readUserInfoFromDB(RegistActivity3.this, (Integer)SharedPreferencesUtils.getParam(this, "member_id", 0));
		telephone = getIntent().getStringExtra("telephone");
		PHOTO_FILE_NAME = telephone + ".jpg";
		nickname = (EditText) findViewById(R.id.nickname);
		sex = (TextView) findViewById(R.id.sex);

		uplode = (ImageView) findViewById(R.id.uplode);
		uplode_button = findViewById(R.id.uplode_button);
		uplode_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionSheet
						.createBuilder(RegistActivity3.this,
								getSupportFragmentManager())
						.setCancelButtonTitle("取消")
						.setOtherButtonTitles("拍照", "从相册选择")
						.setListener(new ActionSheet.ActionSheetListener() {

							@Override
							public void onOtherButtonClick(
									ActionSheet actionSheet, int index) {
								if (index == 0) {
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);// 调用android自带的照相机
									// Without external storage no EXTRA_OUTPUT is set and tempFile
									// is not assigned, so the result handler checks hasSdcard
									// again and shows a toast instead of cropping.
									if (PhoneUtils.hasSdcard()) {
										tempFile = new File(
												Environment
														.getExternalStorageDirectory(),
												PHOTO_FILE_NAME);
										intent.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(tempFile));
									}
									startActivityForResult(intent,
											PHOTO_REQUEST_CAREMA);
								} else if (index == 1) {
									// 启动系统相册
									Intent intent = new Intent(
											Intent.ACTION_PICK);
									intent.setType("image/*");
									startActivityForResult(intent,
											PHOTO_REQUEST_GALLERY);
								}

							}

							@Override
							public void onDismiss(ActionSheet actionSheet,
									boolean isCancel) {

							}
						}).setCancelableOnTouchOutside(true).show();
			}
		});

		back_button2 = findViewById(R.id.back_button2);
		back_button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		sex_button = findViewById(R.id.sex_button);
		sex = (TextView) findViewById(R.id.sex);
		sex_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ActionSheet
						.createBuilder(RegistActivity3.this,
								getSupportFragmentManager())
						.setCancelButtonTitle("取消")
						.setOtherButtonTitles("男", "女", "不好说")
						.setListener(new ActionSheet.ActionSheetListener() {

							@Override
							public void onOtherButtonClick(
									ActionSheet actionSheet, int index) {
								if (index == 0) {
									sex.setText("男");
								} else if (index == 1) {
									sex.setText("女");
								} else if (index == 2) {
									sex.setText("不好说");
								}
							}

							@Override
							public void onDismiss(ActionSheet actionSheet,
									boolean isCancel) {

							}
						}).setCancelableOnTouchOutside(true).show();
			}
		});

		cal = Calendar.getInstance(Locale.CHINA);
		Date myDate = new Date();
		cal.setTime(myDate);

		finish_button = findViewById(R.id.finish_button);
		finish_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if ("男".equals(sex.getText().toString())) {
					sex_num = 1;
				} else if ("女".equals(sex.getText().toString())) {
					sex_num = 0;
				} else if ("不好说".equals(sex.getText().toString())) {
					sex_num = 2;
				}

				// The avatar is required: without a cropped uri only a toast appears and nothing
				// is sent; the nickname is not checked here.
				if (uri == null) {
					ToastUtils.showToast(RegistActivity3.this, "请选择头像", Toast.LENGTH_SHORT);
				} else {
					Log.d("uplode", uri.getPath());
					// uri.getPath() gives the local file path, which upload passes under the
					// "files:uploadFile" key.
					upload(uri.getPath(), type);
				}

			}
		});
		// The Easemob registration is posted as soon as the screen opens, independent of the
		// profile steps.
		registerEasemob();
	}

	/**
	 * Every image source ends here; CropperActivity's reply comes back as PHOTO_REQUEST_CUT.
	 */
	private void crop(Uri uri) {
		Intent intent = new Intent(RegistActivity3.this, CropperActivity.class);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Gallery results are accepted on data alone and resultCode is not checked; the camera
		// branch instead requires RESULT_OK and reads the file it asked the camera to write.
		if (requestCode == PHOTO_REQUEST_GALLERY) {
			if (data != null) {
				// A photo the provider gives no file path for leaves the avatar as it was
				String img_path = PhoneUtils.getPathFromUri(data.getData(), this);
				if (img_path == null) {
					return;
				}
				int degree = ImageUtils.readPictureDegree(img_path);
				// A rotated copy replaces the path, so cropping starts from the rotated image.
				if (degree != 0) {
					img_path = ImageUtils.rotateBitmap(img_path);
				}
				File file = new File(img_path);
				crop(Uri.fromFile(file));
			}
		}
		else if (requestCode == PHOTO_REQUEST_CAREMA && resultCode == RESULT_OK) {
			if (PhoneUtils.hasSdcard()) {
				int degree = ImageUtils.readPictureDegree(tempFile
						.getAbsolutePath());
				if (degree != 0) {
					String nImg = ImageUtils.rotateBitmap(tempFile
							.getAbsolutePath());
					// tempFile is repointed to the rotated copy before cropping.
					tempFile = new File(nImg);
				}
				crop(Uri.fromFile(tempFile));
			} else {
				Toast.makeText(RegistActivity3.this, "未找到SD卡，无法存储照片",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == PHOTO_REQUEST_CUT) {
			if (data != null) {
				// The cropped image's uri is read from the "uri" extra; setting it both shows the
				// preview and lets the finish button proceed.
				uri = data.getParcelableExtra("uri");
				uplode.setImageURI(uri);
			}
		}
	}

	/**
	 * The reply comes back as request type 33 and is handled by onSetMemberInfoResponse.
	 */
	public void uploadMemberInfo(String avatar, String nickname, int sex) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("avatar", avatar));
		params.add(new BasicNameValuePair("nickname", nickname));
		params.add(new BasicNameValuePair("sex", "" + sex));
		// 33: update member info
		HttpUtils.post(RegistActivity3.this,
				33, params,
				RegistActivity3.this, true);

	}

	public void upload(String uploadFile, int type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("files:uploadFile", uploadFile));
		params.add(new BasicNameValuePair("type", "" + type));
		// 24: file upload
		HttpUtils.post(RegistActivity3.this,
				24, params,
				RegistActivity3.this);

	}

	public void registerEasemob() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 38: register the Easemob account
		HttpUtils.post(RegistActivity3.this,
				38, params,
				RegistActivity3.this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		// Separate checks rather than else-if; only one of them can match a given requestType.
		if (requestType == 33) {
			onSetMemberInfoResponse(isSuccess, resCode, body, responseBean);
		}
		if (requestType == 24) {
			onUploadResponse(isSuccess, resCode, body, responseBean);
		}
		if (requestType == 38) {
			onRegisterResponse(isSuccess, resCode, body, responseBean);
		}
	}

	private void onUploadResponse(boolean isSuccess, int resCode, String body,
			Object responseBean) {
		if (isSuccess && resCode == 0) {
			// mUser is updated before the second request, so it already holds the new avatar URL,
			// nickname and sex when onSetMemberInfoResponse saves it.
			mUser.avatar = ((ImageInfoBean)responseBean).url;
			mUser.nickname = nickname.getText().toString();
			mUser.sex = sex_num;
			// The nickname is read from the field again here, so it reflects any edits made while
			// the upload was in flight.
			uploadMemberInfo(((ImageInfoBean) responseBean).url, nickname
					.getText().toString(), sex_num);
		}

	}

	private void onSetMemberInfoResponse(boolean isSuccess, int resCode,
			String body, Object responseBean) {
		// On failure nothing is saved and the user stays on this screen.
		if (isSuccess && resCode == 0) {
			DatabaseUtils.updateUserInfo(RegistActivity3.this, mUser.memberId, JSONUtls.toJSON(mUser));
			goAppActivity();
		}
	}

	private void onRegisterResponse(boolean isSuccess, int resCode,
			String body, Object responseBean) {
		if ((resCode == 0) & isSuccess) {
			loginBean = (UserBean) responseBean;
			// The stored member id, e.g. 42, becomes the string "42" and serves as the Easemob
			// login name.
			memberId = SharedPreferencesUtils.getParam(RegistActivity3.this,
					"member_id", 0) + "";
			// memberId and password must both be set before loginEasemob runs, because it reads
			// both fields.
			password = loginBean.easemobPassword;
			SharedPreferencesUtils.setParam(RegistActivity3.this,
					"easemobPassword", loginBean.easemobPassword);
			loginEasemob();
		} else {
			// A failed registration reply hands the Easemob work to EasemobService; the profile
			// flow continues either way.
			Intent intent = new Intent();
			intent.setClass(RegistActivity3.this, EasemobService.class);
			startService(intent);
		}
	}

	private void loginEasemob() {
		EMChatManager.getInstance().login(memberId, password, new EMCallBack() {// 回调
					@Override
					public void onSuccess() {
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, String message) {
						RegistActivity3.this.startService(new Intent(
								RegistActivity3.this, EasemobService.class));
					}
				});
	}

	private void goAppActivity() {
		ToastUtils.showToast(this, "资料完善成功", Toast.LENGTH_SHORT);
		Intent intent = new Intent();
		intent.setClass(RegistActivity3.this, AppActivity.class);

		// 启动ConfigService
		Intent serviceIntent = new Intent(RegistActivity3.this,
				ConfigService.class);
		// ConfigService gets type 2 here, versus 1 after registration in RegistActivity2.
		serviceIntent.putExtra("type", 2);
		// OS.init is called before getDeviceSize is read.
		OS.init(this);
		serviceIntent.putExtra("screensize", OS.getDeviceSize());
		// This activity is not finished after AppActivity is started.
		startActivity(intent);
		startService(serviceIntent);
	}
}
