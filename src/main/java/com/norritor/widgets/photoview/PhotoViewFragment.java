/*
 * The URL travels in the arguments bundle. onCreateView hands it to the shared ImageManager
 * loader, with the shared options, which fills the PhotoView asynchronously. The listener hides
 * the progress bar whether the load completes or fails.
 */
package com.norritor.widgets.photoview;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norritor.R;
import com.norritor.utils.ImageManager;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import uk.co.senab.photoview.PhotoView;

/**
 * One zoomable image of the viewer; the progress bar shows until the image has loaded.
 */
public class PhotoViewFragment extends Fragment {

	private static final String	KEY_URL	= "url";

	public PhotoViewFragment() {
	}

	/**
	 * The URL is kept in the arguments rather than a field, so a fragment the framework recreates
	 * through the empty constructor still finds it in onCreateView.
	 */
	public PhotoViewFragment(String url) {
		Bundle args = new Bundle();
		args.putString(KEY_URL, url);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photo_view, container, false);
		PhotoView photo = (PhotoView) view.findViewById(R.id.photoIm);
		final View progress = view.findViewById(R.id.progressBar);
		ImageManager.imageLoader.displayImage(getArguments().getString(KEY_URL), photo, ImageManager.options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
						progress.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
						// Failure hides the bar too, so a failed load does not leave it spinning.
						progress.setVisibility(View.GONE);
					}
				});
		return view;
	}
}
