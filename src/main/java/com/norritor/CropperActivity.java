/*
 * Square avatar crop: it loads the file that the EXTRA_OUTPUT Uri points to and, on confirm, saves
 * the crop with CropPhotoActivity.saveCrop and returns it as a file Uri under "uri". If there is
 * no source, or it cannot be decoded, the screen closes at once with no result.
 */
package com.norritor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.edmodo.cropper.CropImageView;

import java.io.File;

/**
 * Square avatar crop: the image's file Uri in the MediaStore.EXTRA_OUTPUT extra, the cropped
 * copy back as a file:// Uri under "uri". Cancel returns no data.
 */
public class CropperActivity extends BaseActivity implements View.OnClickListener {

	private CropImageView	mCropView;
	private View			mConfirm;
	private Uri				mSource;

	@Override
	protected void doBeforeInit() {
		mSource = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_header_cropper);
		mCropView = (CropImageView) findViewById(R.id.acropper_cropview);
		mConfirm = findViewById(R.id.btn_acropper);
	}

	@Override
	protected void setListener() {
		mConfirm.setOnClickListener(this);
	}

	@Override
	protected void doAfaterInit() {
		// Only the Uri's path is used, so the source must be a file Uri.
		Bitmap bitmap = mSource == null ? null : CropPhotoActivity.loadBitmap(mSource.getPath());
		if (bitmap == null) {
			finish();
			return;
		}
		mCropView.setImageBitmap(bitmap);
		mCropView.setFixedAspectRatio(true);
		// The fixed 1:1 ratio keeps every crop square.
		mCropView.setAspectRatio(1, 1);
	}

	@Override
	public void onClick(View v) {
		String path = CropPhotoActivity.saveCrop(mCropView.getCroppedImage());
		// When the save fails, no result is set and the caller sees a cancel.
		if (path != null) {
			setResult(RESULT_OK, new Intent().putExtra("uri", Uri.fromFile(new File(path))));
		}
		finish();
	}
}
