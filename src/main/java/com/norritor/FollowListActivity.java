/*
 * Fetches a paged list of follow entries from the server and shows them in one growing list.
 * Intent extras choose the object type and, optionally, a user whose follow list is queried.
 * doAfaterInit requests the first page. After that, scrolling to the last item requests the next
 * page, but only while no request is pending and no empty page has come back. onReponse clears the
 * list before adding only on the first response, appends on later ones, and on failure undoes the
 * page increment.
 */
package com.norritor;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.adapters.FollowListAdapter;
import com.norritor.bean.json.SupportListBean;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FollowListActivity extends BaseActivity implements HttpUtils.ResponseListener {
	private PullToRefreshListView mListView;
	private FollowListAdapter mAdapter;
	/**
	 * The adapter is built on mFollow.list, so this list is changed in place and never reassigned.
	 */
	private SupportListBean mFollow;
	/**
	 * Page number sent with each request. It starts at 1 and is advanced before a scroll-triggered
	 * request.
	 */
	private int page = 1;
	/** A page is on its way: the next one waits for it */
	private boolean isLoading;
	/**
	 * Value of page before the latest increment, used to undo it when that request fails.
	 */
	private int prePage;
	/**
	 * True only until the first response arrives, whether that response succeeds or not.
	 */
	private boolean isClean = true;
	/**
	 * Set when a successful response carries an empty list; it stops further scroll-triggered
	 * requests.
	 */
	private boolean isEnd = false;
	private int objType;
	private UserBean toUser;

	@Override
	public void onBack(View v) {
		finish();
	}

	@Override
	protected void doBeforeInit() {
		mFollow = new SupportListBean();
		mFollow.list = new ArrayList<>();
		Intent intent = getIntent();
		// Without the extra, objType stays 0, and the check below then finishes the activity.
		if(intent!=null && intent.hasExtra("obj_type")){
			objType = intent.getIntExtra("obj_type", 0);
		}
		if(intent!=null && intent.hasExtra("user")){
			toUser = (UserBean)intent.getSerializableExtra("user");
		}
		if (objType <= 0) {
			finish();
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_follower_list);
		mListView = (PullToRefreshListView) findViewById(R.id.afollow_listview);
		TextView textTitle = (TextView) findViewById(R.id.afollow_title);
		if (objType == 1) {
			textTitle.setText("我关注的");
		} else if (objType == 2) {
			textTitle.setText("关注我的");
		}
		// A given user overrides the title chosen by objType.
		if(toUser!=null){
			textTitle.setText("关注ta的");
		}
	}

	@Override
	protected void setListener() {
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			
			@Override
			public void onLastItemVisible() {
				// Both guards prevent duplicate or useless requests: isLoading while a page is in
				// flight, isEnd after an empty page.
				if(!isEnd && !isLoading){
					prePage=page;
					page++;
					getFollowList(objType);
				}
			}
		});
	}

	@Override
	protected void doAfaterInit() {
		mAdapter = new FollowListAdapter(this, mFollow.list);
		mListView.setAdapter(mAdapter);
		// Pull-to-refresh is disabled, so only the last-item listener drives paging.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);

		getFollowList(objType);
	}

	private void getFollowList(int objType) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("type", "1"));
		// memberId is sent only when another user's list is shown; otherwise the server gets no
		// member id.
		if(toUser!=null){
			params.add(new BasicNameValuePair("memberId", toUser.memberId+""));
		}
		params.add(new BasicNameValuePair("objectType", objType + ""));
		params.add(new BasicNameValuePair("page", page + ""));
		// Set before posting; onReponse clears it, which allows the next page request.
		isLoading = true;
		HttpUtils.post(this, 30,
				params, this, true);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		mListView.onRefreshComplete();
		isLoading = false;
		// The old value is kept so that only the very first response can clear the list.
		boolean wasClean = isClean;
		isClean = false;
		if(isSuccess && resCode==0){
			SupportListBean sb = (SupportListBean)responseBean;
			if(wasClean && !sb.list.isEmpty()){
				mFollow.list.clear();
			}
			// For example, if page 3 comes back empty, isEnd becomes true and the list keeps the
			// entries from pages 1 and 2.
			isEnd=sb.list.isEmpty();
			mFollow.list.addAll(sb.list);
			mAdapter.notifyDataSetChanged();
		}else{
			// For example, page went 2→3 and the request failed; page returns to 2, so the next
			// scroll asks for 3 again.
			page=prePage;
		}
	}
}
