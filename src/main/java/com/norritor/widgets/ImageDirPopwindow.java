/*
 * Shows a full-screen popup listing image directories from the given adapter, and passes the
 * tapped row's position to a listener. createPopup builds the popup once and returns the cached
 * one on later calls, so it has to be called before show, which drops the popup below the anchor
 * view. Tapping a row, or the root view around the list, dismisses the popup.
 */
package com.norritor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.norritor.MyApplication;
import com.norritor.R;
import com.norritor.adapters.ImageDirAdapter;

public class ImageDirPopwindow implements AdapterView.OnItemClickListener {
	private Context mContext;
	private PopupWindow popWindow;
	private ListView mListView;
	private OnPopItemClickListener listener;
	
	public void setOnPopItemClickListener(OnPopItemClickListener listener){
		this.listener = listener;
	}
	
	/** 创建正常pop */
	@SuppressLint("InflateParams")
	public PopupWindow createPopup(Context context, ImageDirAdapter adapter) {
		// The context is updated even when the cached popup is returned, but on later calls the
		// adapter argument is ignored.
		mContext = context;

		if (popWindow != null) {
			return popWindow;
		}

		View view = createView(adapter);
		// Clicks that land on the root view instead of the list close the popup.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		popWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);

		return popWindow;
	}

	private View createView(ImageDirAdapter adapter) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.pop_dirs,
				null);
		mListView = (ListView) view.findViewById(R.id.pop_dir_listview);
		mListView.setAdapter(adapter);
		// The list height is set to two thirds of MyApplication.HEIGHT, in pixels. For example,
		// 1920 gives 1280.
		mListView.getLayoutParams().height = MyApplication.HEIGHT*2/3;
		mListView.setOnItemClickListener(this);

		return view;
	}
	
	/**
	 * 显示
	 * @param parent
	 */
	public void show(View parent){
		// This dereferences popWindow, so createPopup must have run first.
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(false);
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindow.showAsDropDown(parent);
	}
	
	public void dismiss(){
		if(popWindow != null){
			popWindow.dismiss();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The listener gets the position before the popup is dismissed.
		if(listener != null){
			listener.onPopItemClick(position);
		}
		
		dismiss();
	}

	/**
	 * 当点击item时调用
	 * 
	 */
	public interface OnPopItemClickListener {
		/**
		 * pop的item被点击时调用
		 * 
		 * @param position
		 *            位置
		 */
		public void onPopItemClick(int position);
	}
}
