/*
 * A pull-to-refresh header that grows a background strip as the user pulls, and pulses the header
 * image while a refresh runs. onPullImpl sets the strip height from the pull fraction.
 * releaseToRefreshImpl and refreshingImpl hide the strip, and refreshingImpl starts the pulse,
 * which resetImpl stops. The constructor builds the strip's full height and the animation once,
 * and these callbacks share them.
 */
package com.handmark.pulltorefresh.library.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Orientation;
import com.handmark.pulltorefresh.library.R;

/**
 * @Description: 猫抓动画实现动画类
 * 
 */
public class AnimLoadingLayout extends LoadingLayout {
	private LinearLayout linBg;
	private ScaleAnimation mScaleAnimation;


    private int innerHeight;
	
	public AnimLoadingLayout(Context ctx, Mode mode, Orientation scrollDirection, TypedArray attrs) {
		super(ctx, mode, scrollDirection, attrs);
		linBg = (LinearLayout) findViewById(R.id.pull_to_refresh_catbg);
		// Scales from full to half size around the view's centre (pivot 0.5 relative to itself).
		mScaleAnimation = new ScaleAnimation(1.0f, 0.5f, 1.0f, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		mScaleAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		mScaleAnimation.setDuration(500);
		// With infinite repeat and REVERSE, each 500 ms leg shrinks and then grows back until
		// clearAnimation is called.
		mScaleAnimation.setRepeatCount(Animation.INFINITE);
		mScaleAnimation.setRepeatMode(Animation.REVERSE);


        float scale = ctx.getResources().getDisplayMetrics().density;
		// Converts 50 dp to pixels with rounding: density 1.5 gives (int)(75 + 0.5) = 75 px, and
		// density 2.0 gives 100 px.
		innerHeight = (int)( 50 * scale + 0.5f);
	}

	@Override
	protected void onLoadingDrawableSet(Drawable imageDrawable) {
	}

	@Override
	protected void onPullImpl(float scaleOfLayout) {
		// Made visible again on each pull because release and refreshing hide the strip.
		if(linBg.getVisibility()==View.INVISIBLE){
			linBg.setVisibility(View.VISIBLE);
		}
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) linBg.getLayoutParams();
		// The strip's height tracks the pull fraction, truncated: with innerHeight 100 and
		// scaleOfLayout 0.4 it is 40 px.
		lp.height = (int)(innerHeight * scaleOfLayout);
		linBg.setLayoutParams(lp);
	}

	@Override
	protected void pullToRefreshImpl() {
	}

	@Override
	protected void refreshingImpl() {
		mHeaderImage.startAnimation(mScaleAnimation);
        if(linBg.getVisibility()==View.VISIBLE) {
            linBg.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	protected void releaseToRefreshImpl() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) linBg.getLayoutParams();
		lp.height = innerHeight;
		linBg.setLayoutParams(lp);
        if(linBg.getVisibility()==View.VISIBLE) {
            linBg.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	protected void resetImpl() {
		mHeaderImage.setVisibility(View.VISIBLE);
		// Stops the endless pulse started in refreshingImpl; without this call the image would
		// keep scaling after a reset.
		mHeaderImage.clearAnimation();
	}

	@Override
	protected int getDefaultDrawableResId() {
		return R.drawable.catclawpullload;
	}
}
