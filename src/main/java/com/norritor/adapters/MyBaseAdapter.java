/*
 * Base list adapter that holds the caller's list by reference and leaves getView to subclasses.
 */
package com.norritor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over the caller's own list: callers change that list and call
 * notifyDataSetChanged.
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

	protected List<T>			mList;
	protected LayoutInflater	mInflater;

	public MyBaseAdapter(Context context, List<T> list) {
		// The list is stored as given, not copied, so the caller's changes show up after
		// notifyDataSetChanged.
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	public void setData(List<T> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty; getItem does no such check.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
