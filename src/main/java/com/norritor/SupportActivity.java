/*
 * Shows a paged list fetched for one image with request 43 (toId, type 2, feel 1), asking for the
 * next page each time the last row becomes visible. doBeforeInit takes the item from the "user"
 * extra and creates an empty list, and doAfaterInit binds that same list to the adapter and
 * requests page 1. Each successful non-empty response appends to the list, an empty one stops
 * paging, and a failure rolls the page number back.
 */
package com.norritor;

import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.adapters.SupportAdapter;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.SupportListBean;
import com.norritor.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SupportActivity extends BaseActivity implements HttpUtils.ResponseListener,
		PullToRefreshBase.OnLastItemVisibleListener {

	private PullToRefreshListView mListView;

	private SupportAdapter mAdapter;

	/**
	 * Page being requested, starting at 1; mPrePage keeps the previous value so a failed load can
	 * roll back.
	 */
	private int mPage = 1;

	private SupportListBean mSupport;

	private FetchListItemBean fetch;

	/**
	 * Set when a page comes back empty, which stops further loads; a non-empty or failed response
	 * clears it.
	 */
	private boolean isEnd;

	private int mPrePage;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_support);
		mListView = (PullToRefreshListView) findViewById(R.id.support_list);
	}

	@Override
	protected void setListener() {
		mListView.setOnLastItemVisibleListener(this);
	}

	@Override
	public void onLastItemVisible() {
		if (!isEnd) {
			// For example, on page 2 this asks for page 3; if that request fails, onReponse sets
			// mPage back to 2 so the next scroll retries it.
			mPrePage = mPage;
			mPage++;
			getFeelList();
		}
	}

	@Override
	protected void doAfaterInit() {
		// Pull gestures are off, so loading is driven only by the last-item listener.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		// Relies on doBeforeInit having created mSupport.list, and the adapter starts on that same
		// list.
		mAdapter = new SupportAdapter(this, mSupport.list);
		mListView.setAdapter(mAdapter);
		getFeelList();
	}

	@Override
	public void onBack(View v) {
		finish();
	}

	private void getFeelList() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// 图片id
		params.add(new BasicNameValuePair("toId", fetch.image.id + ""));
		// 类型
		params.add(new BasicNameValuePair("type", "2"));
		// 心得或者赞
		params.add(new BasicNameValuePair("feel", "1"));
		// 页码
		params.add(new BasicNameValuePair("page", mPage + ""));
		HttpUtils.post(this, 43, params, this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		if (isSuccess && resCode == 0) {
			SupportListBean sl = (SupportListBean) responseBean;
			// A missing or empty page marks the end and returns before isEnd is reset below.
			if (sl.list == null || sl.list.isEmpty()) {
				isEnd = true;
				return;
			} else {
				mSupport.list.addAll(sl.list);
				mAdapter.setData(mSupport.list);
				mAdapter.notifyDataSetChanged();
			}
		} else {
			mPage = mPrePage;
		}
		isEnd = false;
	}

	@Override
	protected void doBeforeInit() {
		if (getIntent() != null && getIntent().hasExtra("user")) {
			fetch = (FetchListItemBean) getIntent().getSerializableExtra("user");
		}
		mSupport = new SupportListBean();
		mSupport.list = new ArrayList<>();
	}
}
