package com.norritor.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two-state switch: a rounded track with a knob on the left (off) or right (on). A tap or
 * toggle() flips it and tells the listener; setSwitchState only shows a state.
 */
public class SwitchButton extends View {

	public interface OnSwitchListener {
		void onSwitched(View v, boolean isSwitchOn);
	}

	private final Paint			mPaint	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF			mRect	= new RectF();
	private boolean				mOn;
	private OnSwitchListener	mListener;

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setSwitchState(boolean on) {
		mOn = on;
		invalidate();
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		mListener = listener;
	}

	public void toggle() {
		setSwitchState(!mOn);
		if (mListener != null) {
			mListener.onSwitched(this, mOn);
		}
	}

	@Override
	public boolean performClick() {
		toggle();
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight(), w = getWidth();
		mRect.set(0, 0, w, h);
		mPaint.setColor(mOn ? 0xFF4CD964 : 0xFFCCCCCC);
		canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(mOn ? w - h / 2 : h / 2, h / 2, h / 2 - 2, mPaint);
	}
}
