/*
 * onDraw clips the canvas to a circle and then lets ImageView draw inside it. The circle path is
 * rebuilt on each draw in one reused Path, and save and restore stop the clip from affecting later
 * drawing.
 */
package com.norritor.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle (centre-cropped).
 */
public class CircleImageView extends ImageView {

	private final Path	mPath	= new Path();

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// The radius is half the shorter side, so a 100x60 view gets radius 30.
		float r = Math.min(cx, cy);
		mPath.reset();
		mPath.addCircle(cx, cy, r, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
