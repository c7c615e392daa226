package com.norritor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RadioGroup;

import com.edmodo.cropper.CropImageView;
import com.norritor.bean.Photo;
import com.norritor.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the photo to publish: "image_item" Photo in, the cropped copy back as a Photo under
 * "image_item"; square, portrait (3:4) or landscape (4:3). Cancel returns no data.
 */
public class CropPhotoActivity extends BaseActivity implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener {

	private CropImageView	mCropView;
	private RadioGroup		mRatioGroup;
	private View			mConfirm;
	private Photo			mPhoto;

	@Override
	protected void doBeforeInit() {
		mPhoto = getIntent().getParcelableExtra("image_item");
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_photo_cropper);
		mCropView = (CropImageView) findViewById(R.id.acropper_cropview);
		mRatioGroup = (RadioGroup) findViewById(R.id.acropper_rg);
		mConfirm = findViewById(R.id.btn_acropper);
	}

	@Override
	protected void setListener() {
		mConfirm.setOnClickListener(this);
		mRatioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	protected void doAfaterInit() {
		Bitmap bitmap = mPhoto == null ? null : loadBitmap(mPhoto.imgPath);
		if (bitmap == null) {
			finish();
			return;
		}
		mCropView.setImageBitmap(bitmap);
		mCropView.setFixedAspectRatio(true);
		mRatioGroup.check(R.id.acropper_rb_center);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.acropper_rb_height) {
			mCropView.setAspectRatio(3, 4);
		} else if (checkedId == R.id.acropper_rb_width) {
			mCropView.setAspectRatio(4, 3);
		} else {
			mCropView.setAspectRatio(1, 1);
		}
	}

	@Override
	public void onClick(View v) {
		String path = saveCrop(mCropView.getCroppedImage());
		if (path != null) {
			Photo photo = new Photo();
			photo.imgPath = path;
			setResult(RESULT_OK, new Intent().putExtra("image_item", photo));
		}
		finish();
	}

	/** The image at path, scaled down by powers of two to at most about 1280 pixels a side. */
	static Bitmap loadBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > 1280) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** Writes the crop as a new JPEG among the photos to upload; its path, null on failure. */
	static String saveCrop(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		File dir = new File(Constants.PATH_IMAGE_CACHE);
		dir.mkdirs();
		File out = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(out);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
			return out.getAbsolutePath();
		} catch (IOException e) {
			LogUtils.e("saveCrop: " + e.getMessage());
			return null;
		}
	}
}
