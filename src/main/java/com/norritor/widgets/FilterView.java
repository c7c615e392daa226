/*
 * Shows a drop-down filter panel with four check boxes, codes 0 to 3, and reports the chosen code
 * when the panel closes. show toggles: if the panel is open it closes it, otherwise it hides the
 * keyboard and builds a new view and popup. A click on a box or on the background goes to onClick,
 * which leaves exactly one box checked, stores the code in currentSex and calls dismiss to notify
 * the listener. A task started after showing resizes the boxes from their widths.
 */
package com.norritor.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.norritor.R;
import com.norritor.utils.PhoneUtils;

public class FilterView implements View.OnClickListener,
		PopupWindow.OnDismissListener {

	private Activity context;
	private View mView, mBg;
	private CheckBox rbTypeAll, rbMan, rbFemale, rbSexAll;

	/**
	 * This is true whenever no popup is open. onDismiss also sets it when the popup closes on an
	 * outside touch, and in that case the listener is not called.
	 */
	private boolean mDismissed = true;
	private FilterListener mListener;
	private PopupWindow mPop;
	/**
	 * This code is kept across shows, while the boxes are rebuilt from the layout on every show.
	 */
	private int currentSex = 0;

	public void show(Activity context, View parentView) {

		if (!mDismissed) {
			dismiss();
		} else {

			this.context = context;

			mDismissed = false;

			// hide the soft keyboard
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				View view = context.getCurrentFocus();
				if (view != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}

			mView = createView(LayoutInflater.from(context));
			setListener();
			mPop = new PopupWindow(mView, LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			mPop.setFocusable(true);
			mPop.setOutsideTouchable(true);
			mPop.setOnDismissListener(this);
			mPop.setBackgroundDrawable(new BitmapDrawable());
			mPop.showAsDropDown(parentView);
			new ViewTask().execute(rbTypeAll);
		}
	}

	@Override
	public void onDismiss() {
		mDismissed = true;
	}

	private void setListener() {
		rbTypeAll.setOnClickListener(this);
		rbMan.setOnClickListener(this);
		rbFemale.setOnClickListener(this);
		rbSexAll.setOnClickListener(this);
		mBg.setOnClickListener(this);
	}

	@SuppressLint("InflateParams")
	private View createView(LayoutInflater inflater) {

		View v = inflater.inflate(R.layout.view_filter, null);

		rbTypeAll = (CheckBox) v.findViewById(R.id.filter_type_all);
		rbSexAll = (CheckBox) v.findViewById(R.id.filter_sex_all);
		rbFemale = (CheckBox) v.findViewById(R.id.filter_sex_female);
		rbMan = (CheckBox) v.findViewById(R.id.filter_sex_man);
		mBg = v.findViewById(R.id.filter_view_bg);

		return v;
	}

	/**
	 * This needs the boxes created by createView, so it must be called after show.
	 */
	public void setData(int sex) {
		setSexCheck(sex);
	}

	@Override
	public void onClick(View v) {
		// A background click matches no case, so the code stays as it was and the panel closes
		// with the previous box checked again.
		int sex = currentSex;
		switch (v.getId()) {
		case R.id.filter_type_all:
			sex = 0;
			break;
		case R.id.filter_sex_man:
			sex = 1;
			break;
		case R.id.filter_sex_female:
			sex = 2;
			break;
		case R.id.filter_sex_all:
			sex = 3;
			break;
		}

		// The clicked box has already toggled itself. This call clears all four and checks only
		// the chosen one, even when the user clicked a box that was already on.
		setSexCheck(sex);

		if (currentSex != sex) {
			currentSex = sex;
		}

		dismiss();
	}

	private void setSexCheck(int sex) {
		rbTypeAll.setChecked(false);
		rbMan.setChecked(false);
		rbFemale.setChecked(false);
		rbSexAll.setChecked(false);

		switch (sex) {
		case 0:
			rbTypeAll.setChecked(true);
			break;
		case 1:
			rbMan.setChecked(true);
			break;
		case 2:
			rbFemale.setChecked(true);
			break;
		case 3:
			rbSexAll.setChecked(true);
			break;
		}
	}

	public boolean isShow() {
		return !mDismissed;
	}

	public void dismiss() {
		if (!mDismissed) {
			mDismissed = true;

			if (mPop != null) {
				mPop.dismiss();
			}

			if (mListener != null) {
				mListener.onDismiss(this, currentSex);
			}
		}
	}

	public void setOnFilterListener(FilterListener listener) {
		mListener = listener;
	}

	public interface FilterListener {
		public void onDismiss(FilterView filter, int sex);
	}

	/**
	 * The view passes through a background step so that the resize runs in onPostExecute on the
	 * main thread, after show has returned.
	 */
	class ViewTask extends AsyncTask<View, Void, View> {

		@Override
		protected View doInBackground(View... params) {
			return params[0];
		}

		@Override
		protected void onPostExecute(View result) {

			// dp10 cancels out of both ratios. The type box gets a height of 4.2/27.2 of its
			// width, so 544 px wide gives 84. Each sex box gets 4.1/8.4 of the man box's width, so
			// 168 gives 82.
			int dp10 = PhoneUtils.dip2px(context, 10);
			int typeNewHeight, sexNewHeight;

			typeNewHeight = (int) (dp10 * 4.2 * rbTypeAll.getWidth() / (27.2 * dp10));
			sexNewHeight = (int) (dp10 * 4.1 * rbMan.getWidth() / (8.4 * dp10));

			rbTypeAll.setHeight(typeNewHeight);
			rbSexAll.setHeight(sexNewHeight);
			rbMan.setHeight(sexNewHeight);
			rbFemale.setHeight(sexNewHeight);
		}
	}
}
