/*
 * List adapter for album folders; setData can be called from a background thread, and the redraw
 * is posted to the main looper.
 */
package com.norritor.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.bean.Dir;
import com.norritor.utils.ImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Album folders, one row each: cover, name and photo count.
 */
public class ImageDirAdapter extends MyBaseAdapter<Dir> {

	/**
	 * A handler on the main looper, so that the redraw runs on the UI thread whatever thread calls
	 * setData.
	 */
	private final Handler	mHandler	= new Handler(Looper.getMainLooper());

	public ImageDirAdapter(Context context, ArrayList<Dir> list) {
		super(context, list);
	}

	/** May be called from a worker thread: the list is shown again on the main thread. */
	@Override
	public void setData(List<Dir> list) {
		// The list is swapped on the caller's thread, and only notifyDataSetChanged is deferred to
		// the main thread.
		super.setData(list);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.i_imagedir, parent, false);
		}
		Dir dir = mList.get(position);
		ImageManager.imageLoader.displayImage("file://" + dir.imgPath,
				(ImageView) convertView.findViewById(R.id.iv), ImageManager.options);
		((TextView) convertView.findViewById(R.id.name)).setText(dir.name);
		((TextView) convertView.findViewById(R.id.path)).setText(dir.length + "张");
		return convertView;
	}
}
