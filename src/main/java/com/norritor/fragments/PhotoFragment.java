/*
 * Panel with album, camera and cancel buttons that slides in over the host activity. On creation
 * it hides the soft keyboard, fades and slides its root up, and brings the two buttons in from
 * below with a staggered start. Its root swallows every touch, so taps do not reach the views
 * beneath it. The album and camera intents are started on the host activity, which receives their
 * results; after a capture it must call getPhotoResult, which straightens a turned file and opens
 * the crop screen.
 */
package com.norritor.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import com.norritor.AlbumActivity;
import com.norritor.AppActivity;
import com.norritor.Constants;
import com.norritor.CropPhotoActivity;
import com.norritor.R;
import com.norritor.bean.Photo;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.ImageUtils;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.io.File;

public class PhotoFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener{

	/**
	 * Request codes for startActivityForResult on the host activity: 0 for the camera and 1 for
	 * the album.
	 */
	public static final int REQUEST_PHOTO_CAM = 0;
	public static final int REQUEST_PHOTO_GAL = 1;
	/**
	 * Target file handed to the camera; getPhotoResult reads it back after the capture.
	 */
	private File mCurrentPhotoFile;
	private Button btnPhoto;
	private Button btnImage;
	private View mBg;
	private View mView;
	private View btnCancel;
	/**
	 * Name of the capture file, kept apart from mCurrentPhotoFile so that getPhotoResult can build
	 * the path again when the File is missing.
	 */
	private String fileName;
	/**
	 * Durations in milliseconds; the 200 ms slide ends before the 300 ms fade does.
	 */
	private static final int TRANSLATE_DURATION = 200;
	private static final int ALPHA_DURATION = 300;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the focused view's window, so it does not cover the
		// panel.
		if (imm.isActive()) {
			View focusView = getActivity().getCurrentFocus();
			if (focusView != null) {
				imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
			}
		}
		mView = createView(inflater);
		setListener();
		// One set, as a second startAnimation on the view would replace the first.
		AnimationSet in = new AnimationSet(false);
		in.addAnimation(createAlphaInAnimation());
		in.addAnimation(createTranslationInAnimation());
		mBg.startAnimation(in);
		btnImage.startAnimation(createBtnInAnimation());
		// The photo button starts 200 ms after the album button, so the two rise one after the
		// other.
		btnPhoto.postDelayed(new Runnable() {
			@Override
			public void run() {
				btnPhoto.startAnimation(createBtnInAnimation());
			}
		}, 200); 
		return mView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Together with onTouch returning true, the root consumes every touch, so taps on the
		// panel's empty area do not fall through to the activity.
		view.setOnTouchListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return true;
	}	
	
	private void setListener() {
		btnPhoto.setOnClickListener(this);
		btnImage.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	@SuppressLint("InflateParams")
	private View createView(LayoutInflater inflater) {
		// Inflated without a parent, so the root's XML layout parameters are not applied; the root
		// also serves as mBg for the background animations.
		View v = inflater.inflate(R.layout.fragment_photo, null);
		btnPhoto = (Button) v.findViewById(R.id.fphoto_btn_photo);
		btnImage = (Button) v.findViewById(R.id.fphoto_btn_media);
		btnCancel = v.findViewById(R.id.fphoto_btn_cancel);
		mBg = v;
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.fphoto_btn_media) {
			DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickAlbum));
			Intent intent = new Intent(getActivity(), AlbumActivity.class);
			// Started on the activity, so the result goes to the activity's onActivityResult with
			// code REQUEST_PHOTO_GAL and not to this fragment.
			getActivity().startActivityForResult(intent, REQUEST_PHOTO_GAL);
		} else if (v.getId() == R.id.fphoto_btn_photo) {
			DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickCamera));
			doTakePhoto();
		} else if (v.getId() == R.id.fphoto_btn_cancel) {
			// Popping the back stack removes this fragment, which runs onDestroyView and its out
			// animation.
			getFragmentManager().popBackStack();
		}
	}

	private void doTakePhoto() {
		try {
			File dir = new File(Constants.PATH_IMAGE_CACHE);
			if (!dir.exists())
				dir.mkdirs();
			// A millisecond timestamp plus .jpg gives each capture its own name.
			fileName = System.currentTimeMillis() + ".jpg";
			mCurrentPhotoFile = new File(Constants.PATH_IMAGE_CACHE, fileName);
			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE, null);
			// EXTRA_OUTPUT asks the camera app to write the full image into this file.
			intent.putExtra(
					MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(mCurrentPhotoFile));
			getActivity().startActivityForResult(intent, REQUEST_PHOTO_CAM);
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app handles ACTION_IMAGE_CAPTURE.
			ToastUtil.showToast(getActivity(), "photoPickerNotFoundText");
		}
	}

	public void getPhotoResult(){
		// The action is logged before the file check, so it is recorded even when the file turns
		// out to be missing.
		DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.TakePhotoOK));
		if (mCurrentPhotoFile == null || !mCurrentPhotoFile.exists()) {
			// Falls back to a file built from the cache path and fileName when the field is null
			// or its file does not exist.
			mCurrentPhotoFile = new File(Constants.PATH_IMAGE_CACHE + fileName);
			if (!mCurrentPhotoFile.exists()) {
				Toast.makeText(getActivity(), "文件不存在！", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		String path = mCurrentPhotoFile.getAbsolutePath();
		// A nonzero degree read from the file means the picture is stored turned; the path from
		// rotateBitmap is then sent instead.
		if (ImageUtils.readPictureDegree(mCurrentPhotoFile.getAbsolutePath()) != 0) {
			path = ImageUtils.rotateBitmap(mCurrentPhotoFile.getAbsolutePath());
		}

		Photo photo = new Photo();
		photo.imgPath = path;
		Intent intent = new Intent(getActivity(), CropPhotoActivity.class);
		intent.putExtra("image_item", photo);
		// The crop result also goes to the host activity, under REQUEST_CROP.
		getActivity().startActivityForResult(intent, AppActivity.REQUEST_CROP);
	}
	
	@Override
	public void onDestroyView() {
		// Runs the slide-out and fade on the root before the view is torn down.
		onOut();
		super.onDestroyView();
	}

	private void onOut(){
		// With false, each child keeps its own interpolator instead of sharing one.
		AnimationSet out = new AnimationSet(false);
		out.addAnimation(createTranslationOutAnimation());
		out.addAnimation(createAlphaOutAnimation());
		mBg.startAnimation(out);
	}
	
	private Animation createBtnInAnimation() {
		int type = Animation.RELATIVE_TO_SELF;
		int typeParent = Animation.RELATIVE_TO_PARENT;
		// X stays put, while Y starts one parent height below the button's place and ends at it,
		// so the button rises from the bottom edge over 800 ms.
		TranslateAnimation an = new TranslateAnimation(
				type, 0, type, 0,
				typeParent, 1, typeParent, 0);
		an.setInterpolator(new AnticipateOvershootInterpolator()); // slight bounce at the end from 1 up to 0
		an.setDuration(800);
		return an;
	}
	
	private Animation createTranslationInAnimation() {
		int type = Animation.RELATIVE_TO_SELF;
		TranslateAnimation an = new TranslateAnimation(
				type, 0, type, 0,
				type, 1, type, 0);
		an.setDuration(TRANSLATE_DURATION);
		return an;
	}
	
	private Animation createAlphaInAnimation() {
		AlphaAnimation an = new AlphaAnimation(0, 1); // alpha 0->1
		an.setDuration(ALPHA_DURATION); 
		return an;
	}
	
	private Animation createTranslationOutAnimation() {
		int type = Animation.RELATIVE_TO_SELF;
		TranslateAnimation an = new TranslateAnimation(
				type, 0, type, 0,
				type, 0, type, 1);
		an.setDuration(TRANSLATE_DURATION);
		an.setFillAfter(true); // make translation stay after it is finished
		return an;
	}
	
	private Animation createAlphaOutAnimation() {
		AlphaAnimation an = new AlphaAnimation(1, 0); // alpha 1->0
		an.setDuration(ALPHA_DURATION);
		an.setFillAfter(true); // make alpha stay after it is finished
		return an;
	}
	
}
