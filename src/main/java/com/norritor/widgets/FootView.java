/*
 * Footer for a ListView that offers to load more, switching a label and a loading indicator across
 * three states. A click, or loadMore, moves the footer from NONE to LOADING, and that move calls
 * the listener. The caller then calls loadFinish to return to NONE, or loadEnd when nothing is
 * left. In END, clicks do nothing, and the footer either shows its end label or removes itself
 * from the list passed to addToListView.
 */
package com.norritor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norritor.R;

/**
 * 列表底部加载更多布局
 * */
public class FootView extends LinearLayout implements View.OnClickListener {

	private TextView txtLable;
	private View viewLoading;
	private OnLoadMoreListener listener;
	private ListView mListView;

	private boolean isEndVisable = true;
	private int mState;
	public static final int STATE_NONE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_END = 2;

	public FootView(Context context) {
		super(context);
		init();
	}

	public FootView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_foot, this);
		txtLable = (TextView) findViewById(R.id.vfoot_txt_lable);
		viewLoading = findViewById(R.id.vfoot_view_loading);
		// mState starts at 0, which equals STATE_NONE, so this call returns at once and the views
		// stay as the layout inflates them.
		setState(STATE_NONE);
		setOnClickListener(this);
	}

	public void addToListView(ListView listview) {
		mListView = listview;
		mListView.addFooterView(this);
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		this.listener = listener;
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	@Override
	public void onClick(View v) {
		// Only NONE leads anywhere: a click while LOADING or END changes nothing, so the listener
		// cannot be called twice for one load.
		if (mState == STATE_END) {
			return;
		}
		if (mState == STATE_NONE) {
			setState(STATE_LOADING);
		}
	}

	private void setState(int state) {
		// Setting the same state again does nothing, so the listener fires once for each move into
		// LOADING.
		if (mState == state) {
			return;
		}
		mState = state;
		switch (state) {
		case STATE_NONE:
			viewLoading.setVisibility(View.INVISIBLE);
			txtLable.setVisibility(View.VISIBLE);
			txtLable.setText("加载更多");
			break;

		case STATE_LOADING:
			viewLoading.setVisibility(View.VISIBLE);
			txtLable.setVisibility(View.INVISIBLE);
			if (listener != null) {
				listener.onLoadMore();
			}
			break;
		case STATE_END:
			if (isEndVisable) {
				viewLoading.setVisibility(View.INVISIBLE);
				txtLable.setVisibility(View.VISIBLE);
				txtLable.setText("没有更多了");
			} else {
				// This needs addToListView to have run first, because mListView is otherwise null.
				mListView.removeFooterView(this);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 完成加载
	 * */
	public void loadFinish() {
		setState(STATE_NONE);
	}

	/**
	 * 加载结束
	 * */
	public void loadEnd() {
		setState(STATE_END);
	}

	/**
	 * 是否还有更多
	 * */
	public boolean hasMore() {
		// After loadEnd this stays false until loadFinish sets NONE again.
		return mState != STATE_END;
	}

	/**
	 * 未加载完成时，上拉手动加载
	 * */
	public void loadMore() {
		onClick(null);
	}

	/**
	 * 加载完毕时，是否显示"没有更多了"
	 * */
	public void setEndVisable(boolean isVisable) {
		isEndVisable = isVisable;
	}
}
