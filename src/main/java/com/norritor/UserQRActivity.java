/*
 * Shows a user's avatar on a QR layout and lets the user share from that screen. doBeforeInit
 * reads the UserBean passed as the "user" intent extra. initView binds the views, and setListener
 * wires the share button. doAfaterInit closes the screen when no user arrived; otherwise it builds
 * the share controller, drops two platforms from its panel and loads the avatar. The click handler
 * uses mController, which only doAfaterInit assigns.
 */
package com.norritor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.norritor.bean.json.UserBean;
import com.norritor.utils.ImageManager;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;

public class UserQRActivity extends BaseActivity {
	private UserBean user;

	private View btnShare;
	private ImageView imgQR, imgAvatar;

	private UMSocialService mController;

	@Override
	protected void doBeforeInit() {
		Intent intent = getIntent();
		// A missing extra leaves user null, and doAfaterInit then finishes the activity.
		if (intent != null && intent.hasExtra("user")) {
			user = (UserBean) intent.getSerializableExtra("user");
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_qrcode);
		btnShare = findViewById(R.id.aqr_btn_share);

		imgQR = (ImageView) findViewById(R.id.aqr_img_qrcode);
		imgAvatar = (ImageView) findViewById(R.id.aqr_img_avatar);
	}

	@Override
	protected void setListener() {
		// 分享
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share text and image are fixed values, not taken from the user shown on
				// screen.
				mController.setShareContent("看看美女");
				mController.setShareMedia(new UMImage(UserQRActivity.this, "http://www.facejoking.com/pic/1159082.jpg"));
				mController.openShare(UserQRActivity.this, false);
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void doAfaterInit() {
		// With no user there is no avatar to load, so the screen closes before the share
		// controller is created.
		if (user == null) {
			finish();
			return;
		}

		mController = UMServiceFactory.getUMSocialService("com.umeng.share");

		// 去除QQ空间和腾讯微博分享
		mController.getConfig().removePlatform(SHARE_MEDIA.QZONE, SHARE_MEDIA.TENCENT);

		ImageManager.imageLoader.displayImage(user.avatar, imgAvatar, ImageManager.options);
	}
}
