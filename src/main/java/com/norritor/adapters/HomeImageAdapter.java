package com.norritor.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norritor.ScoreActivity;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.UserBean;
import com.norritor.fragments.HomeFragment;
import com.norritor.widgets.UserPhotoView;

import java.util.ArrayList;

public class HomeImageAdapter extends BaseAdapter implements UserPhotoView.OnPhotoListener, UserPhotoView.OnCommClickListener {

	
	private ArrayList<FetchListItemBean> mImageList;
	private Context mContext;
	private UserBean mUser;
	
	
	public HomeImageAdapter(Context context,ArrayList<FetchListItemBean> list) {
			
		mImageList = list;
		mContext = context;
	}

	/**
	 * The lists are replaced without notifying; callers must refresh the adapter.
	 */
	public void setDatas(ArrayList<FetchListItemBean> list,UserBean user) {
		
		mImageList = list;
		mUser = user;
		
	}
	
	@Override
	public int getCount() {
		
		return mImageList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		UserPhotoView upv;
		if (convertView == null) {
			
			upv = new UserPhotoView(mContext);
			// Every view gets the divider; each bind shows it on all rows but the last, so a
			// recycled view follows its new position.
			upv.addDiving();
			
		} else {
			
			upv = (UserPhotoView) convertView;
		}
		upv.getChildAt(upv.getChildCount() - 1).setVisibility(position < mImageList.size() - 1 ? View.VISIBLE : View.GONE);
		// Every item is bound, one without image data too (it shows no photo), so a row never
		// keeps the previous item's data and tag.
			
			
			
		upv.setData(mImageList.get(position),mUser);
		
		upv.setOnPhotoListener(this);
		upv.setOnCommListener(this);
		
		// The item is kept in the tag so the click callbacks can recover it without a position.
		upv.setTag(mImageList.get(position));

		return upv;
	}
	@Override
	public void onPhotoClick(UserPhotoView view) {
		
		// The result comes back to the hosting activity with REQUEST_ITEM_IMAGE, so mContext must be
		// an Activity.
		FetchListItemBean flib = (FetchListItemBean) view.getTag();
		
		if (flib != null) {
			
			Intent intent = new Intent(mContext, ScoreActivity.class);
			intent.putExtra("image_item", flib);
			((Activity) mContext).startActivityForResult(intent, HomeFragment.REQUEST_ITEM_IMAGE);
		}
	}

	@Override
	public void onCommClick(UserPhotoView view) {
		
		FetchListItemBean flib = (FetchListItemBean) view.getTag();
			
		if (flib != null) {
			
			Intent intent = new Intent(mContext, ScoreActivity.class);
			intent.putExtra("image_item", flib);
			// is_comm marks a comment click; a photo click opens the same screen without it.
			intent.putExtra("is_comm", true);
			
		((Activity)mContext).startActivityForResult(intent, HomeFragment.REQUEST_ITEM_IMAGE);
		}
	}
	public void remove(int position) {
		
		mImageList.remove(position);
		notifyDataSetChanged();
		
	}
}
