package com.norritor.utils;

import android.graphics.Bitmap;

import com.norritor.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

/**
 * The shared image loader, its default display options and a scroll listener that pauses loading
 * while a list is flung. init runs after ImageLoader has its configuration.
 */
public class ImageManager {

	public static ImageLoader			imageLoader;
	public static DisplayImageOptions		options;
	public static PauseOnScrollListener	pauseScrollListener;

	public static void init() {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.default_image)
				.showImageForEmptyUri(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		pauseScrollListener = new PauseOnScrollListener(imageLoader, false, true);
	}
}
