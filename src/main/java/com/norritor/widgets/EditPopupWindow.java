/*
 * Keeps a single comment box at the bottom of the screen: an input field and a send button in a
 * popup 50 dp tall and as wide as the screen. createPopup must run before show or cleanEdit,
 * because it builds the popup and the field they use. Send, from either the button or the
 * keyboard's send action, closes the keyboard and dismisses the popup. It then passes the trimmed
 * text to the listener, if one is set.
 */
package com.norritor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norritor.R;
import com.norritor.utils.PhoneUtils;

/**
 * 留言编辑弹出窗
 */
public class EditPopupWindow {

	private PopupWindow popWindow;
	private Button btnSendComment;
	private EditText edtComment;

	private Context mContext;
	/**
	 * The listener is read when send fires, not when the popup is built, so setBtnListener works
	 * whether it is called before or after createPopup.
	 */
	private OnSendClickListener btnListener;

	public EditPopupWindow() {

	}

	/**
	 * 发送按钮的定义
	 */
	public interface OnSendClickListener {

		void onSendClick(String content);

	}

	public void setBtnListener(OnSendClickListener onSendClick) {
		this.btnListener = onSendClick;
	}

	/**
	 * 创建popwindow，已创建时直接返回
	 * 
	 * @param context
	 */
	@SuppressLint("InflateParams")
	public PopupWindow createPopup(Context context) {

		// The context is replaced even when the cached popup is returned, so the keyboard calls in
		// the send paths and in show use the most recent one.
		this.mContext = context;

		if (popWindow != null) {
			return popWindow;
		}

		LayoutInflater mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mLayoutInflater.inflate(R.layout.pop_edit, null);

		btnSendComment = (Button) view.findViewById(R.id.popedit_btn_send);
		edtComment = (EditText) view.findViewById(R.id.popedit_edt_comment);

		edtComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					PhoneUtils.closeSoftKeybord(mContext, edtComment);
					popWindow.dismiss();
					if (btnListener != null) {
						btnListener.onSendClick(edtComment.getText().toString()
								.trim());
					}
				}
				// Returning false reports the action as not consumed, and this holds for the send
				// action too.
				return false;
			}
		});

		btnSendComment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PhoneUtils.closeSoftKeybord(mContext, edtComment);
				popWindow.dismiss();
				if (btnListener != null) {
					btnListener.onSendClick(edtComment.getText().toString()
							.trim());
				}
			}
		});

		// The last argument makes the popup focusable, so the field can take keyboard input.
		popWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				PhoneUtils.dip2px(context, 50), true);

		return popWindow;
	}

	public void cleanEdit() {
		edtComment.setText("");
	}

	public void show(View parent) {
		popWindow.setFocusable(true);
		popWindow.setOutsideTouchable(false);
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		// The keyboard is opened right after the popup appears, and the adjust-resize mode set
		// above lets the window resize for it.
		PhoneUtils.openSoftKeybord(mContext);
	}

}
