/*
 * Shows a NumberPicaView in a 250 dp popup at the bottom of the screen, and turns the selected
 * index into a score for the listener when confirm is tapped. createPopup builds the popup once
 * and caches it. The listener must be set before the first createPopup call, because only that
 * call wires the confirm button, and show needs the popup to exist.
 */
package com.norritor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.norritor.R;
import com.norritor.utils.PhoneUtils;

/**
 * 数字选择，用于选择评分等
 */
public class NumberPickPopwindow {
	private Context mContext;
	private PopupWindow popWindow;
	private OnScoreClickListener listener;

	/** 设置确定按钮的监听器 */
	public void setOnScoreClickListener(OnScoreClickListener listener) {
		this.listener = listener;
	}

	/**
	 * 在底部创建一个用于打分的pop
	 * 
	 * @param context
	 * @return
	 */
	@SuppressLint("InflateParams")
	public PopupWindow createPopup(Context context) {
		mContext = context;

		if (popWindow != null) {
			return popWindow;
		}

		final NumberPicaView view = new NumberPicaView(context);
		// If no listener is set yet, the confirm button is never wired, because later createPopup
		// calls return the cached popup.
		if (listener != null) {
			view.setScoreListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// This works out to 10 minus the index: index 0 gives 10, index 9 gives 1, and
					// the default 7 gives 3.
					int score = 9 - view.getCurrItem() + 1;
					listener.onScoreClick(score);
				}
			});
		}

		popWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				PhoneUtils.dip2px(context, 250), true);

		return popWindow;
	}

	public void show(View parent) {
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(false);
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindow.setAnimationStyle(R.style.popwindow_anim_bottom);
		// The popup is shown anchored to the bottom of parent's window, using the slide style set
		// just above.
		popWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	public void dismiss() {
		if (popWindow != null) {
			popWindow.dismiss();
		}
	}

	public interface OnScoreClickListener {
		public void onScoreClick(int score);
	}
}
