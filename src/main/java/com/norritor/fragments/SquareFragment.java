/*
 * Shows a list of fetched items under a header holding a slideshow of activity images, and opens
 * another screen when either one is tapped. onCreateView builds the header, wraps HotAdapter in a
 * swing-in animation adapter and sends two requests. HttpUtils answers through onReponse, which
 * dispatches on the request code to one handler per request. The list is fetched again on each
 * resume and each time the fragment is shown after being hidden. A row tap first asks the server
 * for the follow state of that row's member and opens chat only when the reply allows it.
 */
package com.norritor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norritor.ChatActivity;
import com.norritor.MyApplication;
import com.norritor.R;
import com.norritor.WebViewActivity;
import com.norritor.adapters.HotAdapter;
import com.norritor.bean.json.ActivityBean;
import com.norritor.bean.json.FetchListBean;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.widgets.SlideShowView;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SquareFragment extends BaseFragment implements HttpUtils.ResponseListener, HotAdapter.MessageClickListener,
		SlideShowView.onPageItemClickListener {

	private ListView listview;
	private HotAdapter mAdapter;
	private ArrayList<FetchListItemBean> mList;
	private SlideShowView slideView;
	private View headICon;
	private TextView textHeadTime;
	// the row whose chat waits for the follow check (a refresh may replace mList meanwhile)
	private FetchListItemBean currentItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hot, container, false);

		listview = (ListView) view.findViewById(R.id.fsquare_listview);

		// Inflated with the list as parent but not attached, so the header's root gets list layout
		// params; addHeaderView inserts it below.
		View headView = inflater.inflate(R.layout.head_hot, listview, false);
		slideView = (SlideShowView) headView.findViewById(R.id.fsquare_view_slideview);
		headICon = headView.findViewById(R.id.head_hot_view_icon);
		textHeadTime = (TextView) headView.findViewById(R.id.head_hot_text_time);

		listview.addHeaderView(headView);

		// The adapter keeps this same list instance, and onFetchResponse refills it in place, so
		// it must not be reassigned.
		mList = new ArrayList<FetchListItemBean>();
		mAdapter = new HotAdapter(getActivity(), mList);
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(mAdapter);
		swingBottomInAnimationAdapter.setInitialDelayMillis(300);
		swingBottomInAnimationAdapter.setAbsListView(listview);
		listview.setAdapter(swingBottomInAnimationAdapter);

		// Hidden until an activity reply brings at least one image.
		slideView.setVisibility(View.GONE);

		setListener();
		getActivityImages();
		queryMediaImages();
		initSlideView();
		return view;
	}

	private void initSlideView() {
		// Screen width is filled in on first use when it is not yet known.
		if (MyApplication.WIDTH <= 0) {
			MyApplication.getInstance().initPhoneInfo();
		}
		LinearLayout.LayoutParams slideParams = (LinearLayout.LayoutParams) slideView.getLayoutParams();
		slideParams.width = MyApplication.WIDTH;
		// Height is 5/8 of the width with integer division, e.g. 1080 px wide gives 675 px.
		slideParams.height = slideParams.width * 5 / 8;
		slideView.setLayoutParams(slideParams);
	}

	private void setListener() {
		mAdapter.setMessageClickListener(this);
		slideView.setOnPageItemClickListener(this);
	}

	@Override
	public void OnPageItemClick(View v, int position) {
		DatabaseUtils.updateAction2DB(this.getActivity(), new ParametersBean(Actions.clickActievty));
		Intent intent = new Intent(getActivity(), WebViewActivity.class);
		// position indexes activities from the last activity reply, whose order matches the image
		// URLs given to setImages.
		intent.putExtra("url", activities.get(position).link);
		startActivity(intent);
	}

	@Override
	public void onMessageClick(int position) {
		// Kept so onCheckFollowResponse can pass this row's member to ChatActivity once the reply
		// arrives.
		currentItem = mList.get(position);
		checkFollow(currentItem);
	}

	// request type 42: current activities
	private void getActivityImages() {
		HttpUtils.post(getActivity(), 42, new ArrayList<NameValuePair>(), this);
	}

	// request type 1: fetch list
	public void queryMediaImages() {
		// Each refresh, including those from onResume and onHiddenChanged, also records a showHot
		// action.
		DatabaseUtils.updateAction2DB(this.getActivity(), new ParametersBean(Actions.showHot));
		List<NameValuePair> parames = new ArrayList<NameValuePair>();
		parames.add(new BasicNameValuePair("type", "4"));
		HttpUtils.post(getActivity(), 1, parames, this);
	}

	// request type 39: check follow state
	private void checkFollow(FetchListItemBean fetchListItemBean) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("toMemberId", fetchListItemBean.member.memberId + ""));
		HttpUtils.post(getActivity(), 39, nameValuePairs, this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int request, String msg, Object responseBean) {
		if (request == 42) {
			onActivityResponse(isSuccess, resCode, responseBean);
		} else if (request == 1) {
			onFetchResponse(isSuccess, resCode, responseBean);
		} else if (request == 39) {
			onCheckFollowResponse(isSuccess, resCode, responseBean);
		}
	}

	private void onCheckFollowResponse(boolean isSuccess, int resCode, Object responseBean) {
		if (isSuccess && 0 == resCode) {
			// The cast and unboxing require the reply object for request 39 to be a non-null
			// Integer.
			int follow = (Integer) responseBean;
			// Follow values 0 and 4 end with a toast; any other value opens ChatActivity with the
			// tapped row's member.
			if (0 == follow) {
				ToastUtil.showToast(getActivity(), "不可以聊天了喔");
				return;
			} else if (4 == follow) {
				ToastUtil.showToast(getActivity(), "不可以和自己聊天哦");
				return;
			} else {
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtra("user", currentItem.member);
				getActivity().startActivity(intent);
			}
		}
	}

	private List<ActivityBean> activities;

	private void onActivityResponse(boolean isSuccess, int resCode, Object responseBean) {
		if (isSuccess && 0 == resCode) {
			// Replaces the previous activities; an empty list returns before the slideshow is
			// shown or given images.
			activities = (List<ActivityBean>) responseBean;
			if (activities.size() == 0) {
				return;

			} else {
				slideView.setVisibility(View.VISIBLE);
			}
			// Image URLs keep the activity order, so slide i maps back to activities.get(i) on a
			// tap.
			String[] imageUrls = new String[activities.size()];
			for (int i = 0; i < activities.size(); i++) {
				imageUrls[i] = activities.get(i).image;
			}
			slideView.setImages(imageUrls);
		}
	}

	private void onFetchResponse(boolean isSuccess, int resCode, Object responseBean) {
		if (isSuccess && 0 == resCode) {
			FetchListBean bean = (FetchListBean) responseBean;
			// A null or empty list leaves the rows already shown in place.
			if (bean.list != null && bean.list.size() > 0) {
				mList.clear();
				mList.addAll(bean.list);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On first display this runs after onCreateView's own call, so two fetch requests are
		// sent.
		queryMediaImages();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Showing a hidden fragment through a transaction does not call onResume, so the list is
		// refreshed here instead.
		if (!hidden) {
			queryMediaImages();
		}
	}

}
