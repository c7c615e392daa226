/*
 * Settings screen for the signed-in user: it takes a UserBean from the launching intent, shows its
 * avatar, nickname and level, and routes taps to other screens or to edits. An avatar change goes
 * from camera or gallery through a rotation check to CropperActivity, and a nickname change comes
 * back from EditActivity; either one only marks the screen as edited and shows the confirm text.
 * Confirm uploads the cropped image first when the head changed (request 24); that response stores
 * the returned URL and then posts the profile (request 23), whose success saves the user to
 * preferences and the local database. Logout posts request 29, and on success it resets the token
 * and member id and opens the login screen.
 */
package com.norritor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.actionsheet.ActionSheet;
import com.norritor.bean.json.ImageInfoBean;
import com.norritor.bean.json.UserBean;
import com.norritor.service.ConfigService;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageManager;
import com.norritor.utils.ImageUtils;
import com.norritor.utils.JSONUtls;
import com.norritor.utils.OS;
import com.norritor.utils.PhoneUtils;
import com.norritor.utils.SharedPreferencesUtils;
import com.norritor.utils.ToastUtils;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettingActivity extends BaseFragmentActivity implements View.OnClickListener,
		HttpUtils.ResponseListener {

	// view
	private View viewAccount;

	private View viewMessage;

	private View viewBlack;

	private View viewClean;

	private TextView textNick;

	private TextView textVersion;

	private TextView textComfirm;

	private ImageView imgHead;

	private TextView textLevel;

	private View viewHead;

	private View viewNick;

	private View viewLevel;

	private Button btnExit;
	// data

	private UserBean user;

	/**
	 * Set while a cropped avatar waits to be uploaded, and cleared only when the upload succeeds,
	 * so a failed upload is retried on the next confirm.
	 */
	private boolean isHeadEdit;

	/**
	 * Mirrors whether the confirm text is shown, and is changed only through setEdit.
	 */
	private boolean isEdit;

	/**
	 * Shared by the image steps: it holds the camera output file, then the gallery content URI,
	 * then the cropped result, whose path is what confirm uploads.
	 */
	private Uri uri;

	private View viewVersion;

	/**
	 * Camera target file, read back in onCaremaResult and replaced by the rotated copy when the
	 * photo needed rotating.
	 */
	private File tempFile;

	/**
	 * Read from the "type" extra; when true, a toast on opening asks the user to add an avatar and
	 * a nickname.
	 */
	private boolean isNeedPerfect;

	private View viewSuggest;

	// request
	private static final int REQUEST_SIGN = 1;

	private static final int REQUEST_NIKE = 2;

	private static final int REQUEST_CAREMA = 3;

	private static final int REQUEST_GALLERY = 4;

	private static final int REQUEST_CUT = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the user is read first, views are found before listeners are set, and
		// doAfaterInit fills those views in.
		doBeforeInit();
		initView();
		setListener();
		doAfaterInit();
	}

	protected void doBeforeInit() {
		Intent intent = getIntent();
		// Without a "user" extra the user stays null, and doAfaterInit closes the screen.
		if (intent != null && intent.hasExtra("user")) {
			user = (UserBean) intent.getSerializableExtra("user");
			isNeedPerfect = intent.getBooleanExtra("type", false);
		}

	}

	protected void doAfaterInit() {
		if (user == null) {
			finish();
		} else {
			ImageManager.imageLoader.displayImage(user.avatar, imgHead,
					ImageManager.options);
			textNick.setText(user.nickname);
			GeneralUtils.setLevelText(textLevel, user.exp);
			if (isNeedPerfect) {
				ToastUtil.showToast(getApplicationContext(),
						"请务必上传一个头像且填写一个昵称");
			}
		}
	}

	protected void setListener() {
		viewAccount.setOnClickListener(this);
		viewMessage.setOnClickListener(this);
		viewBlack.setOnClickListener(this);
		viewClean.setOnClickListener(this);
		btnExit.setOnClickListener(this);
		viewHead.setOnClickListener(this);
		viewLevel.setOnClickListener(this);
		viewNick.setOnClickListener(this);
		textComfirm.setOnClickListener(this);
	}

	protected void initView() {
		setContentView(R.layout.activity_setting);
		viewAccount = findViewById(R.id.asetting_view_account);
		viewMessage = findViewById(R.id.asetting_view_message);
		viewBlack = findViewById(R.id.asetting_view_black);
		viewClean = findViewById(R.id.asetting_view_clean);
		viewHead = findViewById(R.id.setting_head);
		viewNick = findViewById(R.id.setting_nickname);
		viewLevel = findViewById(R.id.setting_level);
		btnExit = (Button) findViewById(R.id.asetting_btn_exit);
		imgHead = (ImageView) findViewById(R.id.img_head);
		textNick = (TextView) findViewById(R.id.text_nike);
		textLevel = (TextView) findViewById(R.id.text_level);
		textComfirm = (TextView) findViewById(R.id.text_comfirm);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.text_comfirm:
			// Ignored until an edit has happened. With a new avatar the image goes first and the
			// profile post follows from its response; otherwise only the profile fields are sent.
			if (isEdit) {
				if (isHeadEdit) {
					upload(uri.getPath(), 1);
				} else {
					uploadMemberInfo();
				}
			}
			break;
		case R.id.setting_head:
			onHeadClick();
			break;
		case R.id.setting_nickname:
			onNikeClick();
			break;
		case R.id.setting_level:
			onLevelClick();
			break;
		case R.id.asetting_view_account:
			onAccountClick();
			break;
		case R.id.asetting_view_message:
			onMessageClick();
			break;
		case R.id.asetting_view_black:
			onBlackListClick();
			break;
		case R.id.asetting_btn_exit:
			logout();
			break;
		default:
			break;
		}

	}

	private void onLevelClick() {
		Intent intent = new Intent(SettingActivity.this,
				UserLevelActivity.class);
		// Only the member id is passed, under the "user" key.
		intent.putExtra("user", user.memberId);
		startActivity(intent);
	}

	private void onHeadClick() {
		ActionSheet
				.createBuilder(this, getSupportFragmentManager())
				.setCancelButtonTitle("取消")
				.setOtherButtonTitles("拍照", "从相册选择")
				.setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onDismiss(ActionSheet actionSheet,
							boolean isCancel) {
					}

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet,
							int index) {
						if (index == 0) {// camera
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// Without external storage the camera starts with no output file, and
							// onCaremaResult checks storage again and then only shows a toast.
							if (PhoneUtils.hasSdcard()) {
								// Named from the current time in milliseconds, so each capture
								// gets a new file in the storage root.
								tempFile = new File(Environment
										.getExternalStorageDirectory(),
										System.currentTimeMillis() + ".jpg");
								uri = Uri.fromFile(tempFile);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							}
							startActivityForResult(intent, REQUEST_CAREMA);
						} else if (index == 1) {// gallery
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							startActivityForResult(intent, REQUEST_GALLERY);
						}
					}
				}).setCancelableOnTouchOutside(true).show();
	}

	private void onNikeClick() {
		Intent intent = new Intent(SettingActivity.this, EditActivity.class);
		// EditActivity's result is read back under the same "edt_text" key in onNikeResult.
		intent.putExtra("edt_text", user.nickname);
		intent.putExtra("title", "昵称");
		startActivityForResult(intent, REQUEST_NIKE);
	}

	@SuppressWarnings("unused")
	private void onVersionClick() {

	}

	private void onAccountClick() {
		Intent intent = new Intent(this, ModifyPwdActivity.class);
		startActivity(intent);
	}

	private void onBlackListClick() {
		Intent intent = new Intent(this, BlackListActivity.class);
		startActivity(intent);
	}

	private void onMessageClick() {
		Intent intent = new Intent(this, MessageSettingActivity.class);
		startActivity(intent);
	}

	private void crop(Uri uri) {
		Intent intent = new Intent(this, CropperActivity.class);
		// The source image goes in under EXTRA_OUTPUT, and onCropResult reads the result back
		// under "uri".
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, REQUEST_CUT);
	}

	private void setEdit(boolean edit) {
		isEdit = edit;
		// INVISIBLE rather than GONE keeps the confirm text's space in the layout.
		textComfirm.setVisibility(edit ? View.VISIBLE : View.INVISIBLE);
	}

	private void logout() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sent with no parameters; the outcome arrives in onReponse as request type 29.
		HttpUtils.post(this, 29, params, this, true);
	}

	public void upload(String uploadFile, int type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("files:uploadFile", uploadFile));
		// Confirm passes type 1, so "1" is sent as text together with the local file path.
		params.add(new BasicNameValuePair("type", type + ""));
		HttpUtils.post(this, 24, params, this, true);
	}

	private void uploadMemberInfo() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sends the whole current profile: avatar is the server URL when request 24 has just run,
		// otherwise the value already held.
		params.add(new BasicNameValuePair("avatar", user.avatar));
		params.add(new BasicNameValuePair("nickname", user.nickname));
		params.add(new BasicNameValuePair("birth", user.birth));
		params.add(new BasicNameValuePair("introduce", user.introduce));
		HttpUtils.post(this, 23, params, this, true);
	}

	@Override
	public void onBack(View v) {
		// Checks the saved copy rather than the in-memory user, so unconfirmed edits don't count.
		// If no user is stored for the id (0 by default), the screen just closes; if one is stored
		// without an avatar or nickname, leaving is blocked with a toast.
		int memberId = (Integer) SharedPreferencesUtils.getParam(this,
				"member_id", 0);
		UserBean mUser = DatabaseUtils.readUserInfoFromDB(this, memberId);
		if (mUser == null) {
			finish();
		} else {
			if (TextUtils.isEmpty(mUser.avatar)
					|| TextUtils.isEmpty(mUser.nickname)) {
				ToastUtil.showToast(getApplicationContext(), "请务必上传一个头像且填写一个昵称");
			} else {
				finish();
			}
		}
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		if (requestType == 29) {
			if (isSuccess) {
				onExitClick();
			} else {
				ToastUtils.showToast(this, "请检查网络连接", Toast.LENGTH_SHORT);
			}
		} else if (requestType == 24) {
			// On success the returned image URL replaces the avatar, and isHeadEdit is cleared
			// before the profile post follows.
			if (isSuccess && resCode == 0) {
				user.avatar = ((ImageInfoBean) responseBean).url;
				isHeadEdit = false;
				uploadMemberInfo();
			}
		} else if (isSuccess && resCode == 0) {
			SharedPreferencesUtils.setParam(this, "member_id", user.memberId);
			System.out.println(SharedPreferencesUtils.getParam(this,
					"member_id", 0));
			DatabaseUtils.updateUserInfo(this, user.memberId,
					JSONUtls.toJSON(user));
			setEdit(false);
		}
	}

	private void onExitClick() {
		// The token and member id are reset before the ConfigService call (type 4) and the login
		// screen start.
		OS.setToken(this, "0");
		System.out.println("不可能走到这了");
		SharedPreferencesUtils.setParam(this, "member_id", 0);
		mApp.cleanTask();
		Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
		Intent serIntent = new Intent(this, ConfigService.class);
		serIntent.putExtra("type", 4);
		// OS.init is called just before getDeviceSize reads the size sent to the service.
		OS.init(this);
		serIntent.putExtra("screensize", OS.getDeviceSize());
		startService(serIntent);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The camera counts only when it took a photo; the other handlers work only from data or their own fields.
		switch (requestCode) {
		case REQUEST_NIKE:
			onNikeResult(data);
			break;
		case REQUEST_CAREMA:
			if (resultCode == RESULT_OK) {
				onCaremaResult(data);
			}
			break;
		case REQUEST_GALLERY:
			onGalleryResult(data);
			break;
		case REQUEST_CUT:
			onCropResult(data);
			break;
		default:
			break;
		}
	}

	private void onCropResult(Intent data) {
		if (data != null) {
			setEdit(true);
			isHeadEdit = true;
			// The cropped image replaces both uri and the preview, and confirm later uploads
			// uri.getPath().
			uri = data.getParcelableExtra("uri");
			imgHead.setImageURI(uri);
		}
	}

	private void onCaremaResult(Intent data) {
		if (PhoneUtils.hasSdcard()) {
			// A photo with a nonzero degree from readPictureDegree is swapped for the copy that
			// rotateBitmap returns before it is cropped.
			if (ImageUtils.readPictureDegree(tempFile.getAbsolutePath()) != 0) {
				String nImg = ImageUtils.rotateBitmap(tempFile
						.getAbsolutePath());
				tempFile = new File(nImg);
			}
			crop(Uri.fromFile(tempFile));
		} else {
			ToastUtil.showToast(getApplicationContext(), "未找到SD卡，无法存储照片");
		}
	}

	private void onGalleryResult(Intent data) {
		if (data != null) {
			uri = data.getData();
			// A URI that can't be resolved to a file path is dropped quietly, with no crop.
			String img_path = PhoneUtils.getPathFromUri(uri, this);
			if (img_path == null) {
				return;
			}
			if (ImageUtils.readPictureDegree(img_path) != 0) {
				img_path = ImageUtils.rotateBitmap(img_path);
			}
			File file = new File(img_path);
			crop(Uri.fromFile(file));
		}
	}

	private void onNikeResult(Intent data) {
		// A result without the extra leaves the nickname and edit state unchanged; otherwise only
		// the local copy changes until confirm.
		if (data != null && data.hasExtra("edt_text")) {
			setEdit(true);
			String nickname = data.getStringExtra("edt_text");
			textNick.setText(nickname);
			user.nickname = nickname;
		}
	}

}
