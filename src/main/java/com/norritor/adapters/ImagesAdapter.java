/*
 * Grid adapter for album photos. It sizes each new cell to mItemWidth square and shows a check
 * mark on the cell at mChecked.
 */
package com.norritor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.norritor.R;
import com.norritor.bean.Photo;
import com.norritor.utils.ImageManager;

import java.util.ArrayList;

/**
 * The album's photo grid: square cells of the given width; the tapped cell shows a check mark.
 */
public class ImagesAdapter extends MyBaseAdapter<Photo> {

	private int	mItemWidth;
	/**
	 * -1 means no cell is checked.
	 */
	private int	mChecked	= -1;

	public ImagesAdapter(Context context, ArrayList<Photo> list) {
		super(context, list);
	}

	/** Cell width in pixels; 0 keeps the layout's size. */
	public void setItemWidth(int width) {
		mItemWidth = width;
	}

	/**
	 * Shows the mark on the tapped view directly; any other cell's mark is updated only when
	 * getView next binds that cell.
	 */
	public void setCheck(int position, View view) {
		mChecked = position;
		view.findViewById(R.id.check).setVisibility(View.VISIBLE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.i_images, parent, false);
			// The size is set only when a cell is inflated, so recycled cells keep it, and a later
			// setItemWidth affects only new cells.
			if (mItemWidth > 0) {
				convertView.setLayoutParams(new AbsListView.LayoutParams(mItemWidth, mItemWidth));
			}
		}
		ImageManager.imageLoader.displayImage("file://" + mList.get(position).imgPath,
				(ImageView) convertView.findViewById(R.id.iv), ImageManager.options);
		// Set on every bind, so a recycled cell does not keep another position's check mark.
		convertView.findViewById(R.id.check).setVisibility(position == mChecked ? View.VISIBLE : View.GONE);
		return convertView;
	}
}
