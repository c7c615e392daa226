/*
 * The constructor reads the radius, stroke width and both colours from styled attributes, falling
 * back to a 3 dp stroke, a transparent fill and a red ring. The setters store the new value and
 * call postInvalidate, which queues a redraw on the UI thread. onDraw works out the geometry again
 * from the current size on every pass. Progress is volatile, so a value written on another thread
 * is seen by the next draw.
 */
package com.norritor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.norritor.R;

/**
 * A progress ring (0..100) drawn from the top around a filled inner circle. setProgress may be
 * called from any thread.
 */
public class TasksCompletedView extends View {

	public enum Direction {
		Clockwise, Anticlockwise
	}

	private final Paint		mCirclePaint	= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint		mRingPaint		= new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF		mOval			= new RectF();
	private float			mRadius;
	private float			mStrokeWidth;
	private volatile int	mProgress;
	private Direction		mDirection		= Direction.Clockwise;

	public TasksCompletedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TasksCompletedView);
		// radius 0: fit the view
		mRadius = a.getDimension(R.styleable.TasksCompletedView_radius, 0);
		mStrokeWidth = a.getDimension(R.styleable.TasksCompletedView_strokeWidth,
				3 * getResources().getDisplayMetrics().density);
		mCirclePaint.setColor(a.getColor(R.styleable.TasksCompletedView_circleColor, Color.TRANSPARENT));
		mRingPaint.setColor(a.getColor(R.styleable.TasksCompletedView_ringColor, Color.RED));
		a.recycle();
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setStrokeWidth(mStrokeWidth);
	}

	public void setProgress(int progress) {
		mProgress = progress;
		postInvalidate();
	}

	public void setRingColor(int color) {
		mRingPaint.setColor(color);
		postInvalidate();
	}

	public void setDirection(Direction direction) {
		mDirection = direction;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// With no radius set, the fill fits the shorter half-side less one stroke width, which
		// leaves the ring room inside the view.
		float r = mRadius > 0 ? mRadius : Math.min(cx, cy) - mStrokeWidth;
		canvas.drawCircle(cx, cy, r, mCirclePaint);
		// The ring is stroked on a circle half a stroke outside the fill, so its inner edge
		// touches the fill; r 40 and stroke 6 give ring radius 43, covering 40 to 46.
		float ring = r + mStrokeWidth / 2;
		mOval.set(cx - ring, cy - ring, cx + ring, cy + ring);
		// Progress 25 gives a 90 degree sweep, and -90 starts it at the top; a negative sweep runs
		// the arc anticlockwise.
		float sweep = 360f * mProgress / 100;
		canvas.drawArc(mOval, -90, mDirection == Direction.Clockwise ? sweep : -sweep, false, mRingPaint);
	}
}
