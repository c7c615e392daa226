/*
 * Shows the signed-in member's profile header and a paged, pull-to-refresh list of their own
 * photos. The member id comes from shared preferences and the cached profile from the local
 * database. The profile (request 8) and photo pages (request 13) are fetched again on resume and
 * whenever the fragment is shown, and onReponse routes each reply by request type. Four flags
 * coordinate paging: isLoading guards overlapping loads, isClean makes the next good reply replace
 * the list, isEnd stops scroll paging, and isReload discards a reply that a clean load has
 * overtaken. Deleting a photo removes its row at once and reloads only if the server call fails.
 */
package com.norritor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.FollowListActivity;
import com.norritor.R;
import com.norritor.ScoreActivity;
import com.norritor.SettingActivity;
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
import com.norritor.utils.JSONUtls;
import com.norritor.utils.SharedPreferencesUtils;
import com.nhaarman.listviewanimations.itemmanipulation.AnimateDismissAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.OnDismissCallback;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PersonFragment extends BaseFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, HttpUtils.ResponseListener, OnDismissCallback {

	public static final int REQUEST_PERSON_PHOTO = 10;
	private PullToRefreshListView mListView;
	private Button btnSetting;
	private TextView textFollow;
	private TextView textFollower;
	private TextView textName;
	private TextView textLevel;
	private ImageView imgHead;
	private ImageView imgSex;
	private View viewFollow;
	private View viewFollower;
	private View viewEmpty;

	/**
	 * Page number sent with request 13. It starts at 1, is reset to 1 for every clean load, and is
	 * stepped back by one when a page adds nothing new.
	 */
	private int page = 1;
	private UserBean user;
	private ArrayList<ImageItemBean> imgList;
	private PersonPhotoAdapter adapter;
	/**
	 * True from sending request 13 until its reply is handled; scroll paging is blocked while it
	 * is set.
	 */
	private boolean isLoading;
	/**
	 * Set by refresh, resume, a failed delete or a photo result, so that the next good reply
	 * clears imgList first; a failed reply resets it.
	 */
	private boolean isClean;
	/**
	 * Set once a page comes back null or empty; only a clean reply clears it, so scroll paging
	 * stays off until then.
	 */
	private boolean isEnd;
	/**
	 * Set when a clean load is asked for while another load is in flight; the next reply is then
	 * thrown away and the load is sent again.
	 */
	private boolean isReload;
	private AnimateDismissAdapter animateDismissAdapter;
	/**
	 * Read from shared preferences with 0 as the default, and sent as memberId in requests 8 and
	 * 13.
	 */
	private int memberID;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_person, container, false);
		adapter = new PersonPhotoAdapter(getActivity(), new ArrayList<ImageItemBean>());
		memberID = (Integer) SharedPreferencesUtils.getParam(getActivity(), "member_id", 0);
		// May be null when nothing is cached for this id; the header then stays blank until the
		// request 8 reply arrives.
		user = DatabaseUtils.readUserInfoFromDB(getActivity(), memberID);
		initView(view);
		setListener();
		doAfaterInit();
		return view;
	}

	private void doAfaterInit() {
		if (user != null) {
			setUserData();
		}
		imgList = new ArrayList<ImageItemBean>();
		adapter = new PersonPhotoAdapter(getActivity(), imgList);
		adapter.setParent(this);
		adapter.setSelf(true);
		// Wrapping the adapter lets deleteImage animate a row out, and onDismiss removes the item
		// from the data once the animation ends.
		animateDismissAdapter = new AnimateDismissAdapter(adapter, this);
		animateDismissAdapter.setAbsListView(mListView.getRefreshableView());
		mListView.setAdapter(animateDismissAdapter);
		mListView.setEmptyView(viewEmpty);
	}

	@Override
	public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
		// Positions arrive in descending order, so removing the highest first keeps the lower
		// indexes pointing at the same items.
		for (int position : reverseSortedPositions) {
			adapter.removeItem(position);
		}
	}

	private void setListener() {
		mListView.setOnScrollListener(ImageManager.pauseScrollListener);
		mListView.getRefreshableView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Returning true consumes the long press, so no item click follows it and
						// no photo opens.
						return true;
					}
				});
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Example: after page 2 loads, reaching the bottom asks for page 3; while isEnd or
				// isLoading is set the scroll is ignored, so no page is requested twice.
				if (!isEnd && !isLoading) {
					page++;
					getImageList();
				}

			}
		});
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				isClean = true;
				page = 1;
				getImageList();
			}
		});
		mListView.getRefreshableView().setOnItemClickListener(this);
		btnSetting.setOnClickListener(this);
		viewFollow.setOnClickListener(this);
		viewFollower.setOnClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		FetchListItemBean flib = new FetchListItemBean();
		// The imgList index is the list position minus one, so list position 1 opens imgList[0];
		// the profile goes along as the item's member.
		flib.image = imgList.get(position - 1);
		flib.member = user;
		Intent intent = new Intent(getActivity(), ScoreActivity.class);
		intent.putExtra("image_item", flib);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.person_btn_setting:
			// Each branch records the tapped action in the local database before it navigates.
			DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickSetting));
			onUserInfoClick();
			break;
		case R.id.person_view_follow:
			DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickmyattention));
			// The follow view passes obj_type 1 and the follower view passes 2 to
			// FollowListActivity.
			onFollowClick(1);
			break;
		case R.id.person_view_follower:
			DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickAttentionMe));
			onFollowClick(2);
			break;
		default:
			break;
		}
	}

	private void onFollowClick(int objType) {
		Intent intent = new Intent(getActivity(), FollowListActivity.class);
		intent.putExtra("obj_type", objType);
		startActivity(intent);
	}

	private void onUserInfoClick() {
		// Without a profile there is nothing to pass to settings, so the tap only starts request
		// 8, and the user must tap again after the reply.
		if (user == null) {
			getUserInfo();
		} else {
			Intent intent = new Intent(getActivity(), SettingActivity.class);
			intent.putExtra("user", user);
			startActivity(intent);
		}
	}

	public boolean onBackKey() {
		// Returning false leaves back-key handling to the caller.
		return false;
	}
	
	private void initView(View view) {
		mListView = (PullToRefreshListView) view.findViewById(R.id.person_lisview);
		btnSetting = (Button) view.findViewById(R.id.person_btn_setting);
		textFollow = (TextView) view.findViewById(R.id.person_text_follow);
		textFollower = (TextView) view.findViewById(R.id.person_text_follower);
		textLevel = (TextView) view.findViewById(R.id.person_text_level);
		textName = (TextView) view.findViewById(R.id.person_text_name);
		imgHead = (ImageView) view.findViewById(R.id.person_img_head);
		imgSex = (ImageView) view.findViewById(R.id.person_img_sex);
		viewFollow = view.findViewById(R.id.person_view_follow);
		viewFollower = view.findViewById(R.id.person_view_follower);
		viewEmpty = view.findViewById(R.id.person_list_empty);
	}

	private void setUserData() {
		if (user != null) {
			textName.setText(user.nickname);
			textFollow.setText(user.totalFollower + "");
			textFollower.setText(user.totalFans + "");
			ImageManager.imageLoader.displayImage(user.avatar, imgHead, ImageManager.options);
			GeneralUtils.setLevelText(textLevel, user.exp);
			GeneralUtils.setSexText(imgSex, user.sex);
		}
	}

	private void getUserInfo() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("memberId", memberID + ""));
		// Request type 8; its reply reaches onUserInfoResponse through onReponse.
		HttpUtils.post(getActivity(), 8, params, this);
	}

	private void getImageList() {
		// HttpUtils drops a clean load asked for while a page is on its way; it is sent again once
		// that reply is in.
		if (isLoading && isClean)
			isReload = true;
		// Set before posting, so a scroll to the bottom during the request does not page ahead.
		isLoading = true;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("memberId", memberID + ""));
		params.add(new BasicNameValuePair("page", page + ""));
		HttpUtils.post(getActivity(), 13, params, this);
	}

	public void deleteImage(String imgID, int position) {
		DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickDelete));
		// The row goes before the server answers, and request 14 follows.
		animateDismissAdapter.animateDismiss(position);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imageId", imgID));
		HttpUtils.post(getActivity(), 14, params, this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType, String body, Object responseBean) {
		// 8: member info, 13: member image list, 14: image delete
		if (requestType == 8)
			onUserInfoResponse(isSuccess, resCode, responseBean);
		else if (requestType == 13)
			onImageListResponse(isSuccess, resCode, responseBean);
		else if(requestType == 14){
			onImageDelete(isSuccess, resCode, responseBean);
		}
	}

	private void onImageDelete(boolean isSuccess, int resCode, Object responseBean) {
		if (isSuccess) {
			ToastUtil.showToast(getActivity(), "图片删除成功！");
		} else {
			// The row went at the tap; the failure has been shown, and page 1 again brings the
			// photo back.
			isClean = true;
			page = 1;
			getImageList();
		}
	}

	@SuppressWarnings("unchecked")
	private void onImageListResponse(boolean isSuccess, int resCode,
			Object responseBean) {
		// Records whether any item in this reply was new to imgList.
		boolean isAdd = false;
		// The reply to a load that a clean load has overtaken is dropped, and the clean load goes
		// out now.
		if (isReload) {
			isReload = false;
			isLoading = false;
			getImageList();
			return;
		}
		// Every handled reply ends the pull-to-refresh spinner, whether it succeeded or not.
		if (mListView.isRefreshing()) {
			mListView.onRefreshComplete();
		}
		if (isLoading)
			isLoading = false;
		if (isSuccess && resCode == 0) {
			ImageGroupBean imgGroup = (ImageGroupBean) responseBean;
			if (isClean) {
				// Clearing here, and not when the request is sent, keeps the old photos on screen
				// until the new page arrives; it also turns paging back on.
				imgList.clear();
				isClean = false;
				isEnd = false;
			}
			if (imgGroup.list != null) {
				for (ImageItemBean item : imgGroup.list) {
					// contains compares with ImageItemBean.equals, so an item equal to one already
					// shown is skipped.
					if (!imgList.contains(item)) {
						imgList.add(item);
						isAdd = true;
					}
				}
			}
			if (!isAdd) {
				// Example: page 3 returns only photos already listed, so page drops back to 2 and
				// the next scroll asks for page 3 again.
				page--;
			}
			if (imgGroup.list == null || imgGroup.list.isEmpty()) {
				// An empty page also leaves isAdd false, so page has already stepped back.
				// Example: page 4 comes back empty, page becomes 3 and isEnd is set.
				isEnd = true;
			}
			adapter.notifyDataSetChanged();
			return;
		}
		// A failed reply keeps the current list, and with isClean dropped the next page reply
		// appends to it instead of clearing it.
		isClean = false;
	}

	private void onUserInfoResponse(boolean isSuccess, int resCode,
			Object responseBean) {
		if (isSuccess && resCode == 0) {
			user = (UserBean) responseBean;
			// Saved as JSON under its memberId, so the next onCreateView can fill the header from
			// the database before the network answers.
			DatabaseUtils.updateUserInfo(getActivity(), user.memberId,
					JSONUtls.toJSON(user));
			setUserData();
		}
	}

	public void getPhotoResult(Intent data) {
		// Only a result that carries image_list triggers a clean reload of page 1; data must not
		// be null.
		if (data.hasExtra("image_list")) {
			isClean = true;
			page = 1;
			getImageList();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each return to the fragment replaces the list from page 1 and refreshes the profile.
		isClean = true;
		page = 1;
		getUserInfo();
		getImageList();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Unlike onResume, this keeps isClean and page as they are, so it fetches the current
			// page again and merges it into the list.
			getUserInfo();
			getImageList();
		}
	}
}
