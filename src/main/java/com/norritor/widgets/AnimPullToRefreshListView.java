package com.norritor.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.internal.AnimLoadingLayout;
import com.handmark.pulltorefresh.library.internal.LoadingLayout;

/**
 * The app's pull-to-refresh list: its pull header and footer are the cat-claw AnimLoadingLayout.
 */
public class AnimPullToRefreshListView extends PullToRefreshListView {

	public AnimPullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
		// Hidden until a pull shows it, as the library's own layouts are.
		LoadingLayout layout = new AnimLoadingLayout(context, mode, getPullToRefreshScrollDirection(), attrs);
		layout.setVisibility(View.INVISIBLE);
		return layout;
	}
}
