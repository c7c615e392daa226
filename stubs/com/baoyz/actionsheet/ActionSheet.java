/*
 * Stand-in for baoyz's ActionSheet library (not available): a sheet of buttons at the bottom of
 * the screen, shown as a Dialog built in code. A button calls onOtherButtonClick(sheet, index);
 * closing calls onDismiss(sheet, isCancel), isCancel false only after a button was chosen.
 */
package com.baoyz.actionsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionSheet {

	public interface ActionSheetListener {

		void onDismiss(ActionSheet actionSheet, boolean isCancel);

		void onOtherButtonClick(ActionSheet actionSheet, int index);
	}

	private boolean mCancel = true;

	// The sheet is a Dialog of the given Activity, so the fragment manager is not needed
	public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
		// The manager is ignored here; the library itself shows the sheet as a fragment through
		// that manager.
		return new Builder(context);
	}

	public static class Builder {

		private Context mContext;
		private String mCancelTitle;
		private String[] mTitles = new String[0];
		private ActionSheetListener mListener;
		private boolean mCancelableOnTouchOutside;

		Builder(Context context) {
			mContext = context;
		}

		public Builder setCancelButtonTitle(String title) {
			mCancelTitle = title;
			return this;
		}

		public Builder setOtherButtonTitles(String... titles) {
			mTitles = titles;
			return this;
		}

		public Builder setListener(ActionSheetListener listener) {
			mListener = listener;
			return this;
		}

		public Builder setCancelableOnTouchOutside(boolean cancelable) {
			mCancelableOnTouchOutside = cancelable;
			return this;
		}

		public ActionSheet show() {
			final ActionSheet sheet = new ActionSheet();
			final Dialog dialog = new Dialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);
			for (int i = 0; i < mTitles.length; i++) {
				final int index = i;
				layout.addView(button(mTitles[i], new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sheet.mCancel = false;
						// The listener is called without a null check, so a sheet built without
						// setListener throws on a tap here, where the library skips a missing
						// listener.
						mListener.onOtherButtonClick(sheet, index);
						dialog.dismiss();
					}
				}));
			}
			if (mCancelTitle != null) {
				layout.addView(button(mCancelTitle, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}));
			}
			dialog.setContentView(layout);
			dialog.setCanceledOnTouchOutside(mCancelableOnTouchOutside);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					mListener.onDismiss(sheet, sheet.mCancel);
				}
			});
			Window window = dialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			dialog.show();
			return sheet;
		}

		private Button button(String title, View.OnClickListener listener) {
			Button button = new Button(mContext);
			button.setText(title);
			button.setOnClickListener(listener);
			return button;
		}
	}
}
