/*
 * A small popup that offers a report action and an optional delete action, placed above a given
 * list item. It reports the chosen action type together with that item's position. The popup, its
 * listener and the delete row's visibility are fixed by the first show call, and later calls only
 * update the position and the placement.
 */
package com.norritor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.norritor.R;
import com.norritor.utils.PhoneUtils;

public class ReportPopupWindow implements View.OnClickListener{
	public static final int TYPE_REPORT = 0;
	public static final int TYPE_DELETE = 1;
	private PopupWindow popupWindow;
	private OnReportListener listener;
	private int mPosition;
	
	@SuppressLint("InflateParams")
	public PopupWindow show(Context context, View parentView, View itemView, OnReportListener listener, int position, boolean hasDelete){
		// hasDelete and listener only take effect on this first call, and later calls reuse what
		// was built here.
		if(popupWindow == null){
			View cView = LayoutInflater.from(context).inflate(R.layout.report_pop, null);
			View vReport = cView.findViewById(R.id.report_text_report);
			View vDelete = cView.findViewById(R.id.report_text_delete);
			View vDiving = cView.findViewById(R.id.report_view_diving);
			
			Log.d("boolean", hasDelete+"");
			// The delete row and its divider are made visible only here; otherwise they keep the
			// visibility from the layout.
			if(hasDelete){
				vDelete.setVisibility(View.VISIBLE);
				vDiving.setVisibility(View.VISIBLE);
			}
			vReport.setOnClickListener(this);
			vDelete.setOnClickListener(this);
			
			popupWindow = new PopupWindow(cView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			
			this.listener = listener;
		}
		
		// The position is stored on every show, so a click reports the item the popup was last
		// opened for.
		mPosition = position;
		int[] location = new int[2];
		itemView.getLocationInWindow(location);
		
		// x centres a 70 dp popup across the item width, and y lifts it 48 dp above the item's top
		// in window coordinates. For example, a 720 px item at density 2 gives x = 290, and a top
		// of 600 gives y = 504.
		int x = (itemView.getWidth()-PhoneUtils.dip2px(context, 70))/2;
		int y = location[1] -PhoneUtils.dip2px(context, 48);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		popupWindow.showAtLocation(parentView, Gravity.LEFT|Gravity.TOP, x, y);
		return popupWindow;
	}

	@Override
	public void onClick(View v) {
		// Any click that is not on the delete view counts as a report.
		int type = TYPE_REPORT;
		if(v.getId() == R.id.report_text_delete){
			type = TYPE_DELETE;
		}
		if(listener != null){
			listener.onReportClick(type, mPosition);
		}
		dismiss();
	}
	
	public void dismiss(){
		if(popupWindow != null){
			popupWindow.dismiss();
		}
	}
	
	public interface OnReportListener{
		public void onReportClick(int type, int position);
	}
}
