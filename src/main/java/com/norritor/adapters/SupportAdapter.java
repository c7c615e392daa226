/*
 * Adapter that shows supporters in a list, grouped by createTime. The constructor and setData both
 * call gennMap, which counts the items for each createTime in mFilters. getView binds one
 * SupportBean per row. It shows the group header only on a row whose createTime differs from the
 * row before, and fills that header with the group's count. Items with the same createTime must
 * sit next to each other in the list, or their header is shown again with the full group count.
 */
package com.norritor.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.bean.json.SupportBean;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SupportAdapter extends MyBaseAdapter<SupportBean> {

	
	/**
	 * createTime of the row being bound; it is read only inside the same getView call.
	 */
	private String currentTime;

	/**
	 * Maps each createTime to every SupportBean that has it; only the list size is used, for the
	 * header count. It is rebuilt only in the constructor and in setData.
	 */
	private HashMap<String, ArrayList<SupportBean>> mFilters = new HashMap<String, ArrayList<SupportBean>>();
	public SupportAdapter(Context context, List<SupportBean> list) {
		super(context, list);
		gennMap(list);
	}

	@Override
	public void setData(List<SupportBean> list) {
		super.setData(list);
		gennMap(list);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	// Groups the supports by their createTime
	private void gennMap(List<SupportBean> list) {
		// Cleared first so that a new list replaces the old counts instead of adding to them.
		mFilters.clear();

		// Example: createTimes ["today","today","yesterday"] give today→2 items and yesterday→1
		// item.
		for (SupportBean supportBean : list) {
			String key = supportBean.createTime;
			if (mFilters.containsKey(key)) {
				mFilters.get(key).add(supportBean);
			} else {
				ArrayList<SupportBean> sups = new ArrayList<SupportBean>();
				sups.add(supportBean);
				mFilters.put(key, sups);
			}
		}

	}
	/**
	 * Reuses the recycled row and its Holder when one is given, and inflates i_support only when
	 * convertView is null, so the findViewById lookups run once per row view.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView==null){
			convertView = mInflater.inflate(R.layout.i_support, parent, false);
			holder = new Holder();
			holder.layout = (LinearLayout)convertView.findViewById(R.id.i_support_layout);
			holder.textTime = (TextView)convertView.findViewById(R.id.support_time);
			holder.textTotle = (TextView)convertView.findViewById(R.id.support_totle);
			holder.textName = (TextView)convertView.findViewById(R.id.support_name);
			holder.textLevel = (TextView)convertView.findViewById(R.id.support_level);
			
			holder.imgSex = (ImageView)convertView.findViewById(R.id.support_sex);
			holder.imgHead = (ImageView)convertView.findViewById(R.id.support_img);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		
		SupportBean sb = mList.get(position);
		
		holder.textName.setText(sb.member.nickname);	
		holder.textLevel.setText(Integer.toString(sb.member.exp.level));
		
		holder.textTime.setText(sb.createTime);
		
		GeneralUtils.setSexText(holder.imgSex, sb.member.sex);
		GeneralUtils.setLevelText(holder.textLevel, sb.member.exp);
	
		
		ImageManager.imageLoader.displayImage(sb.member.avatar, holder.imgHead,ImageManager.options);
	
		
		if (position<mList.size()) {
			
			currentTime = sb.createTime;
			
			// The group header is only shown on the first item of each createTime
			if( position >0 && currentTime.equals(mList.get(position-1).createTime)){
				// The header must be hidden explicitly, because a recycled view may still be
				// showing a header from a previous row.
				holder.layout.setVisibility(View.GONE);
			} else {
				holder.layout.setVisibility(View.VISIBLE);
				// With the example map, position 0 shows "2人", position 1 hides its header and
				// position 2 shows "1人".
				holder.textTotle.setText(mFilters.get(currentTime).size() + "人");
			}
		}
		
		
		return convertView;
	}

	

	/**
	 * Caches the row's child views and is stored as the row's tag, so getView can rebind without
	 * looking the views up again.
	 */
	public class Holder {
		LinearLayout layout;
		TextView textTime;
		TextView textTotle;
		TextView textName;
		TextView textLevel;
		ImageView imgSex;
		ImageView imgHead;
	}
}
