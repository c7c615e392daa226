/*
 * Builds a full-screen guide overlay: a translucent black bitmap the size of the screen with a
 * transparent oval cut out at the bottom centre and a red ring drawn around it. Touches on the
 * bitmap are consumed, and a click on the bottom view clears the bitmap, removes the overlay from
 * its parent and tells the listener.
 */
package com.norritor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norritor.MyApplication;
import com.norritor.R;
import com.norritor.utils.PhoneUtils;

public class UserGuideView extends RelativeLayout {
	private ImageView imgV;
	private GuiClickListener listener;
	
	public static interface GuiClickListener {
		public void onGuiClick(UserGuideView v);
	}
	
	public UserGuideView(Context context, GuiClickListener _listener) {
		super(context);
		this.listener = _listener;
		init();
	}

	public UserGuideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UserGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.dialog_user_guide, this);
		int dp100 = PhoneUtils.dip2px(getContext(), 100);
		// When the screen width is not yet known, initPhoneInfo is called first; HEIGHT is read
		// only after that call.
		int sw = MyApplication.WIDTH;
		if (sw <= 0) {
			MyApplication.getInstance().initPhoneInfo();
			sw = MyApplication.WIDTH;
		}
		int sh = MyApplication.HEIGHT;
		// The config has an alpha channel, which the cut-out needs in order to become transparent.
		Bitmap bmp = Bitmap.createBitmap(sw, 
				sh, Bitmap.Config.ARGB_4444);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(Color.parseColor("#cc000000"));
		Canvas canvas = new Canvas(bmp);
		canvas.drawRect(new Rect(0, 0, sw, sh), p);
		// DST_OUT erases what is already drawn wherever the oval's pixels land, leaving the hole.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		// Hole touches the bottom edge and is centred horizontally, e.g. sw=1080, dp100=300 gives
		// left 390, right 690.
		canvas.drawOval(new RectF(sw/2-dp100/2, sh-dp100, sw/2+dp100/2, sh), p);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		p.setColor(Color.RED);
		// With dp100=300 the ring is 6 px wide.
		p.setStrokeWidth(dp100/50);
		p.setStyle(Paint.Style.STROKE);
		// Same centre and radius as the hole, e.g. sh=1920 and dp100=300 give centre y 1770 and
		// radius 150.
		canvas.drawCircle(sw/2, sh-dp100/2, dp100/2, p);
		canvas.save();
		canvas.restore();
		imgV = (ImageView) this.findViewById(R.id.dialogug_img_bg);
		imgV.setImageBitmap(bmp);
		// Returning true consumes every touch, so views beneath the overlay do not receive it.
		imgV.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});
		// Constructors taking an AttributeSet leave listener null, so then this click only removes
		// the view.
		View v = this.findViewById(R.id.dialogug_view_buttom);
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				imgV.setImageBitmap(null);
				((ViewGroup)getParent()).removeView(UserGuideView.this);
				if (listener != null)
					listener.onGuiClick(UserGuideView.this);
			}
		});
	}
}
