/*
 * Pages through request 30 (type 1, objectType 2) into mFans, which the adapter shares. Reaching
 * the end of the list asks for the next page. mLoading stops a second request while one is
 * running, and mEnd stops further requests after an empty page.
 */
package com.norritor;

import android.widget.AbsListView;
import android.widget.ListView;

import com.norritor.adapters.FansListAdapter;
import com.norritor.bean.json.SupportBean;
import com.norritor.bean.json.SupportListBean;
import com.norritor.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The members who follow me (request 30, objectType 2), grouped by date, each with a chat
 * button; the next page loads when the list is scrolled to its end.
 */
public class FansActivity extends BaseActivity implements HttpUtils.ResponseListener {

	private ListView			mListView;
	private FansListAdapter		mAdapter;
	private List<SupportBean>	mFans	= new ArrayList<SupportBean>();
	private int					mPage	= 1;
	/**
	 * Only one request is in flight at a time (mLoading); mEnd is set once a page comes back
	 * empty.
	 */
	private boolean				mLoading, mEnd;

	@Override
	protected void doBeforeInit() {
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_fans);
		mListView = (ListView) findViewById(R.id.fans_list);
	}

	@Override
	protected void setListener() {
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// With first 5, visible 5 and total 10, the last row is showing, so the next page
				// is requested; total 0 means nothing has loaded yet.
				if (total > 0 && first + visible >= total && !mLoading && !mEnd) {
					mPage++;
					getFans();
				}
			}
		});
	}

	@Override
	protected void doAfaterInit() {
		mAdapter = new FansListAdapter(this);
		mAdapter.setData(mFans);
		mListView.setAdapter(mAdapter);
		getFans();
	}

	private void getFans() {
		mLoading = true;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "1"));
		params.add(new BasicNameValuePair("objectType", "2"));
		params.add(new BasicNameValuePair("page", mPage + ""));
		HttpUtils.post(this, 30, params, this, true);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType, String body, Object responseBean) {
		mLoading = false;
		if (isSuccess && resCode == 0) {
			List<SupportBean> list = ((SupportListBean) responseBean).list;
			mEnd = list.isEmpty();
			// The page is appended to the list the adapter already holds, so notifyDataSetChanged
			// is enough.
			mFans.addAll(list);
			mAdapter.notifyDataSetChanged();
		} else if (mPage > 1) {
			// A failed page is taken back, so the next scroll requests the same page again; a
			// failed first page stays at 1.
			mPage--;
		}
	}
}
