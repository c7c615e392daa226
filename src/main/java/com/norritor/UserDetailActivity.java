/*
 * Shows another member's profile and a paged list of their photos, and lets the viewer follow,
 * unfollow or open a photo for scoring. The member arrives as a serialized "user" extra, and
 * without it the screen finishes. Each request goes through HttpUtils.post with a numeric type and
 * comes back to onReponse, which routes by that same number: 8 for the profile, 13 for a photo
 * page, 5 for a follow change and 39 for the mutual-follow check. The scroll listener, the refresh
 * listener and the photo response share page, prePage, isClean and isEnd to keep paging
 * consistent.
 */
package com.norritor;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.adapters.PersonPhotoAdapter;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.ImageGroupBean;
import com.norritor.bean.json.ImageItemBean;
import com.norritor.bean.json.UserBean;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageManager;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UserDetailActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		HttpUtils.ResponseListener {
	/**
	 * Request code that onActivityResult checks before reading the viewer's returned item.
	 */
	private final static int REQUEST_VIEWER = 1;
	private PullToRefreshListView mListView;
	private PersonPhotoAdapter adapter;
	private ImageView imgHead, imgSex;
	private Button btnFollow;
	private TextView textName, textLevel, textFollower;
	/**
	 * page is the photo page last requested, and prePage is the page to fall back to when a
	 * request fails or returns nothing. position is compared with the returned item's index in
	 * onActivityResult.
	 */
	private int page, prePage, position;
	/**
	 * isEnd stops paging after an empty page. isClean makes the next successful photo reply
	 * replace the list instead of appending to it. isFollow holds the answer of the mutual-follow
	 * check.
	 */
	private boolean isEnd, isClean, isFollow;
	private ArrayList<ImageItemBean> imgList;
	private View viewFollower, viewEmpty;
	private UserBean user;

	@Override
	protected void doBeforeInit() {
		adapter = new PersonPhotoAdapter(this, new ArrayList<ImageItemBean>());
		if (getIntent().hasExtra("user")) {
			user = (UserBean) getIntent().getSerializableExtra("user");
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_user_detail);
		mListView = (PullToRefreshListView) findViewById(R.id.auserdetail_lisview);
		imgHead = (ImageView) findViewById(R.id.auserdetail_img_head);
		imgSex = (ImageView) findViewById(R.id.auserdetail_img_sex);
		textName = (TextView) findViewById(R.id.text_title);
		textLevel = (TextView) findViewById(R.id.auserdetail_text_level);
		textFollower = (TextView) findViewById(R.id.auserdetail_text_follower);
		btnFollow = (Button) findViewById(R.id.auserdetail_btn_follow);
		viewFollower = findViewById(R.id.auserdetail_view_follower);
		viewEmpty = findViewById(R.id.auserdetail_list_empty);
	}

	@Override
	protected void setListener() {
		mListView.getRefreshableView().setOnItemClickListener(this);
		btnFollow.setOnClickListener(this);
		mListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						// The next page loads only while isEnd is false. prePage keeps the current
						// page so onImageGroupResponse can roll back: for example, page 2 becomes
						// 3 and returns to 2 if page 3 comes back empty.
						if (!isEnd) {
							prePage = page;
							page++;
							getImageList();
						}
					}
				});
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull-down restarts at page 1 and flags the list to be cleared when the reply
				// arrives, so the old photos stay visible until then.
				isClean = true;
				prePage = page;
				page = 1;
				getImageList();
			}
		});
		viewFollower.setOnClickListener(this);
	}

	@Override
	protected void doAfaterInit() {
		// With no member there is nothing to load, since each request reads user.memberId.
		if (user == null) {
			finish();
		} else {
			imgList = new ArrayList<ImageItemBean>();
			adapter = new PersonPhotoAdapter(this, imgList);
			adapter.setSelf(false);
			mListView.setAdapter(adapter);
			mListView.setEmptyView(viewEmpty);
			setUserData();		
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen returns, the profile and the first photo page are reloaded with the
		// same reset as a pull-to-refresh, so changes made on screens opened from here show up.
		isClean = true;
		prePage = page;
		page = 1;
		getUserInfo();
		getImageList();
	}

	private void setUserData() {
		if (user != null) {
			// An empty fan count is written back to the bean as "0", so the follower text is never
			// blank.
			if (TextUtils.isEmpty(user.totalFans)) {
				user.totalFans = "0";
			}
			// The button's look follows user.follow, the same value onClick switches on.
			GeneralUtils.setOvilFollow(user.follow, btnFollow);
			GeneralUtils.setLevelText(textLevel, user.exp);
			textName.setText(user.nickname);
			textFollower.setText(user.totalFans + "");
			ImageManager.imageLoader.displayImage(user.avatar, imgHead,
					ImageManager.options);
			GeneralUtils.setLevelText(textLevel, user.exp);
			GeneralUtils.setSexText(imgSex, user.sex);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DatabaseUtils.updateAction2DB(this, new ParametersBean(Actions.clickGuestPicture));
		FetchListItemBean flib = new FetchListItemBean();
		// The list position counts one row ahead of imgList, so position 1 opens imgList[0]. The
		// image and its owner travel together as one bean to ScoreActivity.
		flib.image = imgList.get(position - 1);
		flib.member = user;
		Intent intent = new Intent(this, ScoreActivity.class);
		intent.putExtra("image_item", flib);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			switch (requestCode) {
			case REQUEST_VIEWER:
				ImageItemBean item = (ImageItemBean) data
						.getSerializableExtra("image_item");
				// The returned item takes the place of its equal in imgList at the same index, so
				// the list order is unchanged.
				int index = imgList.indexOf(item);
				imgList.remove(index);
				imgList.add(index, item);
				// When that index differs from the position field, the whole updated list is set
				// as this activity's result under RESULT_CANCELED.
				if (position != index) {
					Intent intent = new Intent();
					intent.putExtra("image_list", imgList);
					setResult(Activity.RESULT_CANCELED, intent);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.auserdetail_view_follower:
			onFollowClick(2);
			break;

		case R.id.auserdetail_btn_follow:
			// follow 0 sends type 1 with status 1, and follow 1 sends type 1 with status 0,
			// because 1 ^ follow flips the low bit. follow 3 sends type 2 with status 0, and any
			// other value does nothing.
			switch (user.follow) {
			case 0:
			case 1:
				follow(1, 1 ^ user.follow);
				break;
			case 3:
				follow(2, 0);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private void onFollowClick(int objType) {
		DatabaseUtils.updateAction2DB(this, new ParametersBean(Actions.clickGuestAttention));
		Intent intent = new Intent(this, FollowListActivity.class);
		intent.putExtra("obj_type", objType);
		intent.putExtra("user", user);
		startActivity(intent);
	}

	private void onMessageClick() {
		// Chat opens only when isFollow from the check is true and user.follow is 1; otherwise a
		// toast says both sides must follow each other.
		if (isFollow && user.follow == 1) {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("user", user);
			startActivity(intent);
		} else {
			ToastUtil.showToast(getApplicationContext(), "相互关注才能聊天喔！");
		}
	}

	private void getUserInfo() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("memberId", user.memberId + ""));
		// Type 8 is matched in onReponse, and its reply replaces the whole user bean.
		HttpUtils.post(this, 8, params, this);
	}

	private void checkFollow() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("toMemberId", user.memberId + ""));
		// The type 39 reply sets isFollow in onCheckFollowResponse.
		HttpUtils.post(this, 39, params, this);
	}

	private void getImageList() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("memberId", user.memberId + ""));
		// Sends the current page field, so callers set page before calling.
		params.add(new BasicNameValuePair("page", page + ""));
		HttpUtils.post(this, 13, params, this);
	}

	private void follow(int type, int status) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("memberId", user.memberId + ""));
		params.add(new BasicNameValuePair("type", type + ""));
		params.add(new BasicNameValuePair("status", status + ""));
		// type and status come from onClick. onFollowResponse works out the new local state itself
		// rather than reading it from the reply body.
		HttpUtils.post(this, 5, params, this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		if (requestType == 8) {
			onUserInfoResponse(isSuccess, resCode, responseBean);
		} else if (requestType == 13) {
			onImageGroupResponse(isSuccess, resCode, responseBean);
		} else if (requestType == 5) {
			onFollowResponse(isSuccess, resCode);
		} else if (requestType == 39) {
			onCheckFollowResponse(isSuccess, resCode, responseBean);
		}
	}

	private void onCheckFollowResponse(boolean isSuccess, int resCode,
			Object responseBean) {
		if (isSuccess && resCode == 0) {
			// The reply bean is cast straight to Boolean, and a failed check leaves isFollow
			// unchanged.
			isFollow = (Boolean) responseBean;
		}
	}

	private void onFollowResponse(boolean isSuccess, int resCode) {
		// The new state is derived from the current one. From follow 0, success stores 1 and shows
		// the follow message. From 1 it stores 0, and from 3 (unblocked) it stores 0.
		int follow = user.follow == 3 ? 0 : 1 ^ user.follow;
		if (isSuccess && resCode == 0) {
			user.follow = follow;
			GeneralUtils.setOvilFollow(follow, btnFollow);
			ToastUtil.showToast(this, follow == 1 ? "关注成功" : "已取消");
		} else {
			// The failure toast names the action that was tried, using the same derived state.
			ToastUtil.showToast(this, follow == 1 ? "关注失败" : "取消失败");
		}
	}

	private void onImageGroupResponse(boolean isSuccess, int resCode,
			Object responseBean) {
		// The refresh spinner stops first, whether the request succeeded or not.
		if (mListView.isRefreshing()) {
			mListView.onRefreshComplete();
		}
		if (isSuccess && resCode == 0) {
			ImageGroupBean imgGroup = (ImageGroupBean) responseBean;
			// Clearing happens only here, after a good reply, and it also reopens paging by
			// resetting isEnd.
			if (isClean) {
				isClean = false;
				isEnd = false;
				imgList.clear();
			}
			if (imgGroup.list != null && imgGroup.list.size() > 0) {
				imgList.addAll(imgGroup.list);
				adapter.notifyDataSetChanged();
			} else {
				// An empty page undoes the increment and marks the end, so the last-item listener
				// stops asking. For example, if page 4 is empty with prePage 3, page is left at 3.
				page = prePage;
				isEnd = true;
			}
		} else {
			// On failure the page rolls back and any pending clear is dropped, so the next good
			// reply appends to the old list.
			isClean = false;
			page = prePage;
		}
	}

	private void onUserInfoResponse(boolean isSuccess, int resCode,
			Object responseBean) {
		if (isSuccess && resCode == 0) {
			// The server's bean replaces the one from the intent, so the follow state and fan
			// count shown from then on come from the server.
			user = (UserBean) responseBean;
			setUserData();
		}
	}

}
