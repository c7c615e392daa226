/*
 * Lets a user edit their avatar, nickname, signature and birthday, holding each change in the user
 * bean and showing the confirm view once anything has changed. The bean comes from the "user"
 * extra, and without it the screen finishes. Nickname and signature are edited in EditActivity. A
 * new avatar comes from the camera or the gallery, is rotated when the image reports a nonzero
 * angle, and is then cropped in CropperActivity. On confirm, a pending avatar is uploaded first
 * (request 24), and its reply stores the new url and then sends the profile (request 23);
 * otherwise the profile is sent at once, and a good reply hides confirm again.
 */
package com.norritor;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.actionsheet.ActionSheet;
import com.norritor.bean.json.ImageInfoBean;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageManager;
import com.norritor.utils.ImageUtils;
import com.norritor.utils.PhoneUtils;
import com.norritor.utils.TimeUtils;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserInfoActivity extends BaseFragmentActivity implements
		View.OnClickListener, HttpUtils.ResponseListener {
	/**
	 * Request codes for the five screens started for a result; onActivityResult dispatches on
	 * them.
	 */
	private final static int REQUEST_SIGN = 1, REQUEST_NIKE = 2,
			REQUEST_CAREMA = 3, REQUEST_GALLERY = 4, REQUEST_CUT = 5;
	private ImageView imgHead;
	/**
	 * tempFile is where the camera writes, and it is replaced by a rotated copy when needed.
	 */
	private File tempFile;
	/**
	 * uri first holds the camera target and ends up as the cropped image that upload sends.
	 */
	private Uri uri;
	private DatePickerDialog mDateDialog;
	private View viewHead, viewQR, viewBirthday, viewNike, viewSign, viewLevel;
	private TextView textNike, textSign, textBirthday, textID, textLevel,
			textComfirm;
	private UserBean user;
	/**
	 * isEdit means unsaved changes exist. isHeadEdit means the avatar still has to be uploaded,
	 * and it stays true after a failed upload so the next confirm tries the upload again.
	 */
	private boolean isEdit, isHeadEdit;
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			setEdit(true);
			// monthOfYear is zero-based like Calendar.MONTH, so it is set without adjustment. Only
			// the first ten characters of the formatted time are kept as the birth string.
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			String time = TimeUtils.formatTime2Str(cal.getTime()).substring(0,
					10);
			user.birth = time;
			textBirthday.setText(time);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: user must be read before doAfaterInit fills the views, and the views must
		// be found before setListener attaches to them.
		doBeforeInit();
		initView();
		setListener();
		doAfaterInit();
	}

	protected void setListener() {
		viewHead.setOnClickListener(this);
		viewNike.setOnClickListener(this);
		viewLevel.setOnClickListener(this);
		viewSign.setOnClickListener(this);
		textComfirm.setOnClickListener(this);
	}

	protected void doBeforeInit() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("user")) {
				user = (UserBean) intent.getSerializableExtra("user");
			}
		}
	}

	protected void doAfaterInit() {
		// The click handlers read fields of user, so the screen closes when there is none.
		if (user == null) {
			finish();
		} else {
			ImageManager.imageLoader.displayImage(user.avatar, imgHead,
					ImageManager.options);
			textID.setText(user.memberId + "");
			textNike.setText(user.nickname);
			textSign.setText(user.introduce);
			GeneralUtils.setLevelText(textLevel, user.exp);
		}
	}

	protected void initView() {
		setContentView(R.layout.activity_user_info);
		viewHead = findViewById(R.id.aui_view_head);
		viewNike = findViewById(R.id.aui_view_nike);
		viewLevel = findViewById(R.id.aui_view_level);
		viewSign = findViewById(R.id.aui_view_sign);
		imgHead = (ImageView) findViewById(R.id.aui_img_head);
		textNike = (TextView) findViewById(R.id.aui_text_nike);
		textID = (TextView) findViewById(R.id.aui_text_id);
		textSign = (TextView) findViewById(R.id.aui_text_sign);
		textLevel = (TextView) findViewById(R.id.aui_text_level);
		textComfirm = (TextView) findViewById(R.id.aui_text_comfirm);
	}

	private void setEdit(boolean flag) {
		isEdit = flag;
		// INVISIBLE rather than GONE keeps the view's space, so the layout doesn't shift when it
		// toggles.
		textComfirm.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
	}

	private void uploadMemberInfo() {
		// All four fields are sent from the bean each time, whether they changed or not.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("avatar", user.avatar));
		params.add(new BasicNameValuePair("nickname", user.nickname));
		params.add(new BasicNameValuePair("birth", user.birth));
		params.add(new BasicNameValuePair("introduce", user.introduce));
		HttpUtils.post(this, 23, params, this);
	}

	public void upload(String uploadFile, int type) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The local file path goes under the "files:uploadFile" key, and the avatar flow passes
		// type 1.
		params.add(new BasicNameValuePair("files:uploadFile", uploadFile));
		params.add(new BasicNameValuePair("type", type + ""));
		HttpUtils.post(this, 24, params, this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		if (requestType == 24) {
			// Only a successful upload goes on to the profile save. A failure leaves isHeadEdit
			// set and saves nothing.
			if (isSuccess && resCode == 0) {
				ImageInfoBean imgBean = (ImageInfoBean) responseBean;
				user.avatar = imgBean.url;
				isHeadEdit = false;
				uploadMemberInfo();
			}
		} else {
			// Any other reply, which here is the type 23 profile save, hides confirm on success.
			// On failure the edits stay pending.
			if (isSuccess && resCode == 0) {
				setEdit(false);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.aui_view_head:
			onHeadClick();
			break;
		case R.id.aui_view_nike:
			onNikeClick();
			break;
		case R.id.aui_view_level:
			onLevelClick();
			break;
		case R.id.aui_view_sign:
			onSignClick();
			break;
		case R.id.aui_text_comfirm:
			// Confirm does nothing without pending edits. With a new avatar, the profile save
			// waits for the upload reply.
			if (isEdit) {
				if (isHeadEdit) {
					upload(uri.getPath(), 1);
				} else {
					uploadMemberInfo();
				}
			}
			break;
		default:
			break;
		}
	}

	private void onQRCodeClick() {
		Intent intent = new Intent(this, UserQRActivity.class);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	private void onLevelClick() {
		Intent intent = new Intent(this, UserLevelActivity.class);
		intent.putExtra("user", user.memberId);
		startActivity(intent);
	}

	private void onBirthdayClick() {
		// The dialog is built once from user.birth, so later openings keep the picker's own last
		// state.
		if (mDateDialog == null) {
			Calendar cal = Calendar.getInstance(Locale.getDefault());
			Date time = TimeUtils.formatStr2Time(user.birth);
			cal.setTime(time);
			mDateDialog = new DatePickerDialog(this, mDateSetListener,
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
		}
		mDateDialog.show();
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
						// Index 0 is the camera: with external storage it writes to a timestamped
						// jpg there, and without it no output target is set and onCaremaResult
						// later only shows a toast. Index 1 opens the image picker.
						if (index == 0) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							if (PhoneUtils.hasSdcard()) {
								tempFile = new File(Environment
										.getExternalStorageDirectory(),
										System.currentTimeMillis() + ".jpg");
								uri = Uri.fromFile(tempFile);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							}
							startActivityForResult(intent, REQUEST_CAREMA);
						} else if (index == 1) {
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setType("image/*");
							startActivityForResult(intent, REQUEST_GALLERY);
						}

					}
				}).setCancelableOnTouchOutside(true).show();
	}

	private void onSignClick() {
		Intent intent = new Intent(this, EditActivity.class);
		intent.putExtra("edt_text", user.introduce);
		intent.putExtra("title", "签名");
		startActivityForResult(intent, REQUEST_SIGN);
	}

	private void onNikeClick() {
		Intent intent = new Intent(this, EditActivity.class);
		intent.putExtra("edt_text", user.nickname);
		intent.putExtra("title", "昵称");
		startActivityForResult(intent, REQUEST_NIKE);
	}

	private void crop(Uri uri) {
		Intent intent = new Intent(this, CropperActivity.class);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, REQUEST_CUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The camera counts only when it took a photo; other cancelled returns are screened by
		// the handlers' null checks on data.
		switch (requestCode) {
		case REQUEST_SIGN:
			onSignResult(data);
			break;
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
		// The cropper returns its file under "uri". Both flags are set so that confirm uploads the
		// file before saving the profile.
		if (data != null) {
			setEdit(true);
			isHeadEdit = true;
			uri = data.getParcelableExtra("uri");
			imgHead.setImageURI(uri);
		}
	}

	private void onCaremaResult(Intent data) {
		if (PhoneUtils.hasSdcard()) {
			// For a nonzero rotation, rotateBitmap writes a corrected image, and tempFile points
			// to the returned path before cropping.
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
			String img_path = PhoneUtils.getPathFromUri(uri, this);
			// A uri that can't be turned into a file path ends the flow without a message.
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

	private void onSignResult(Intent data) {
		// A result without "edt_text" changes nothing. Otherwise the new signature is shown and
		// stored in the bean, and it is saved only on confirm.
		if (data != null && data.hasExtra("edt_text")) {
			setEdit(true);
			String sign = data.getStringExtra("edt_text");
			textSign.setText(sign);
			user.introduce = sign;
		}
	}

	private void onNikeResult(Intent data) {
		// Same rule as the signature: the new nickname is shown and kept in the bean until
		// confirm.
		if (data != null && data.hasExtra("edt_text")) {
			setEdit(true);
			String nickname = data.getStringExtra("edt_text");
			textNike.setText(nickname);
			user.nickname = nickname;
		}
	}

}
