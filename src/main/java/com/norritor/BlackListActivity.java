/*
 * Shows a paged, pull-to-refresh list of users, fetched with request type 30 and removed with
 * request type 5. Pull-to-refresh sets isClean and reloads page 1, and reaching the last row
 * advances mPage and loads the next page. Both replies come through onReponse;
 * onGetFollowerResponse either replaces or appends rows in mUsers, which was handed to the
 * adapter, and then corrects mPage.
 */
package com.norritor;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.adapters.BlackListAdapter;
import com.norritor.bean.json.SupportBean;
import com.norritor.bean.json.SupportListBean;
import com.norritor.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BlackListActivity extends BaseActivity implements AdapterView.OnItemClickListener, HttpUtils.ResponseListener {

	private PullToRefreshListView mListView;
	/**
	 * True only between a pull-to-refresh and its reply; it makes the reply replace rows instead
	 * of appending them.
	 */
	private boolean isClean;
	private int mPage;
	private BlackListAdapter adapter;
	private List<SupportBean> mUsers;

	public BlackListActivity() {
		mPage = 1;
	}

	@Override
	protected void doBeforeInit() {
		mUsers = new ArrayList<SupportBean>();
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_black_list);
		mListView = (PullToRefreshListView) findViewById(R.id.ablacklist_listview);
	}

	@Override
	protected void setListener() {
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Refresh requests page 1 and sets isClean so the response replaces the rows
				// instead of appending; paging goes on from page 1.
				isClean = true;
				mPage = 1;
				getBlackList(1);

			}
		});
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				// From page 1 this sets 2 and requests it; the reply lowers it to 1, and success
				// raises it back to 2, so after a failure the same page is asked for again.
				mPage++;
				getBlackList(mPage);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	protected void doAfaterInit() {
		// mUsers goes to the adapter and is later changed in place before notifyDataSetChanged.
		adapter = new BlackListAdapter(this, mUsers);
		mListView.setAdapter(adapter);
		getBlackList(mPage);
		adapter.setOnDeleteListener(new BlackListAdapter.OnDeleteListener() {

			@Override
			public void onDelete(int position) {
				// A delete tap sends request type 5 for the member at that row.
				follow(mUsers.get(position).member.memberId);
			}
		});
	}

	private void getBlackList(int page) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "2"));
		params.add(new BasicNameValuePair("objectType", "1"));
		params.add(new BasicNameValuePair("page", page + ""));
		HttpUtils.post(this, 30, params, this);
	}

	private void follow(int uid) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("memberId", uid + ""));
		params.add(new BasicNameValuePair("type", "2"));
		params.add(new BasicNameValuePair("status", "0"));
		HttpUtils.post(this, 5, params, this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType, String body, Object responseBean) {
		if (requestType == 30) {
			onGetFollowerResponse(isSuccess, resCode, responseBean);
		} else if (requestType == 5) {
			onFollowResponse(isSuccess, resCode, responseBean);
		}
	}

	private void onFollowResponse(boolean isSuccess, int resCode, Object responseBean) {

	}

	private void onGetFollowerResponse(boolean isSuccess, int resCode, Object responseBean) {
		// A refresh asked for page 1 and left mPage there; a later page steps back unless it came in.
		if (!isClean) {
			mPage--;
		}
		mListView.onRefreshComplete();
		if (isSuccess && resCode == 0) {
			SupportListBean follower = (SupportListBean) responseBean;
			// A refresh replaces the rows only when page 1 has entries, so an empty reply keeps
			// the old list.
			if (isClean && !follower.list.isEmpty()) {
				mUsers.clear();
				mUsers.addAll(follower.list);
			}
			if (!isClean) {
				mUsers.addAll(follower.list);
			}
			adapter.notifyDataSetChanged();
			if (!isClean) {
				mPage++;
			}
		}
		// Cleared whatever the outcome, so the next reply counts as a page append.
		isClean = false;
	}
}
