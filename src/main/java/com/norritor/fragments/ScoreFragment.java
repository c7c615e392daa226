/*
 * Shows one image item's detail screen: a header with the owner's photo and a row of liker
 * avatars, then a paged comment list with a box for posting comments or replies. onResume posts a
 * detail request, and every server reply comes back through onReponse, which routes it by request
 * type to handlers that update the item, the comment list or the footer. The comment list is
 * shared with the adapter, so handlers change it in place and then notify the adapter. setFetch
 * must be called before the view is created, because building the header reads the item straight
 * away.
 */
package com.norritor.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norritor.MyApplication;
import com.norritor.R;
import com.norritor.SupportActivity;
import com.norritor.adapters.ScoreCommentAdapter;
import com.norritor.bean.json.CommentBean;
import com.norritor.bean.json.CommentItemBean;
import com.norritor.bean.json.CommentListBean;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.UserBean;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageManager;
import com.norritor.utils.PhoneUtils;
import com.norritor.utils.SharedPreferencesUtils;
import com.norritor.widgets.BigPhotoDialog;
import com.norritor.widgets.EditPopupWindow;
import com.norritor.widgets.FootView;
import com.norritor.widgets.HeaderView;
import com.norritor.widgets.ReportPopupWindow;
import com.norritor.widgets.ScoreCommEmptyView;
import com.norritor.widgets.UserPhotoView;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ScoreFragment extends Fragment implements HttpUtils.ResponseListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener, FootView.OnLoadMoreListener, ReportPopupWindow.OnReportListener,
		AdapterView.OnItemClickListener, UserPhotoView.OnFeelClickListener, UserPhotoView.OnPhotoListener,
		View.OnTouchListener {

	/**
	 * Set to the newest instance each time a view is created.
	 */
	public static ScoreFragment sFragment;
	private ListView listView;
	private LinearLayout linScore;
	private EditText edtComment;
	private Button btnComment;
	private UserPhotoView viewUserPhoto;
	private FootView footView;

	/**
	 * Same list object the adapter shows; list positions are shifted by one because of the header
	 * row.
	 */
	private List<CommentItemBean> comments;

	/**
	 * Last comment page asked for; 0 means none yet, so the first onLoadMore asks for page 1.
	 */
	private int page;

	private UserBean mUser;

	private ScoreCommentAdapter adapter;

	/**
	 * The image item shown; replaced by each successful detail reply.
	 */
	private FetchListItemBean fetch;

	/**
	 * When true, the first page of comments is scrolled into view on arrival.
	 */
	private boolean isCommTarget;

	private EditPopupWindow popWindowEdt;
	private ReportPopupWindow popWindowReport;

	/**
	 * Cached slot count for the like row; computed once from the screen width.
	 */
	private int maxScoreCount;
	/**
	 * 10dp in pixels; every size and margin here is a multiple or fraction of it.
	 */
	private int dip10;

	private TextView textFeelCount;

	/**
	 * Text of the last sent comment, kept so the success handler can insert it locally.
	 */
	private String mComment;

	/**
	 * When true, the next comment-list reply replaces the list instead of appending; it is read
	 * and reset on every list reply, whatever the outcome.
	 */
	private boolean mIsClean;
	private LinearLayout linFeelCount;
	private RelativeLayout fs;
	/**
	 * Comments whose delete request is pending, in the order the requests were sent.
	 */
	private List<CommentItemBean> deleteList;
	/**
	 * Nickname being replied to, or null for a plain comment; it prefixes the sent text.
	 */
	private String name;
	private BigPhotoDialog mBigPhotoDialog;

	public ScoreFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views must exist before the listeners are wired and the header is filled below.
		View view = initView(inflater, container);

		sFragment = this;

		// dip10 must be known before setDatas, which sizes the avatars from it; the check keeps
		// the value already computed when the view is rebuilt.
		if (dip10 <= 0) {
			dip10 = PhoneUtils.dip2px(getActivity(), 10);
		}

		// The stored member id picks the signed-in user; 0 is used when none is saved.
		mUser = DatabaseUtils.readUserInfoFromDB(getActivity(),
				(Integer) SharedPreferencesUtils.getParam(getActivity(), "member_id", 0));

		setListener();
		setDatas();

		deleteList = new ArrayList<CommentItemBean>();

		comments = new ArrayList<CommentItemBean>();

		adapter = new ScoreCommentAdapter(getActivity(), comments);
		listView.setAdapter(adapter);

		listView.setScrollingCacheEnabled(false);

		// IME Done or the Enter key sends just as the send button does, then restores the plain
		// hint and hides the keyboard; returning true consumes the event.
		edtComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean processed = false;
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					sendComment(edtComment.getText().toString());
					edtComment.setHint("请输入留言：");
					PhoneUtils.closeSoftKeybord(getActivity(), v);
					edtComment.setText("");
					processed = true;
				}
				return processed;
			}
		});
		return view;
	}

	private void setListener() {
		footView.setOnLoadMoreListener(this);
		viewUserPhoto.setOnFeelListener(this);
		viewUserPhoto.setOnPhotoListener(this);
		btnComment.setOnClickListener(this);
		linScore.setOnClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnItemClickListener(this);
		// Touching the root layout hides the keyboard.
		fs.setOnTouchListener(this);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollstate) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisiblerItem, int visibleItemCount, int totalItemCount) {

				// 判断是否可以加载
				if (footView != null & footView.hasMore()) {
					// 滑动到底部.
					if (firstVisiblerItem + visibleItemCount >= totalItemCount ) {
						footView.loadMore();
					}
				}
			}
		});

	}

	private View initView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.fragment_score, container, false);
		listView = (ListView) view.findViewById(R.id.fscore_list);
		edtComment = (EditText) view.findViewById(R.id.fscore_edt_comment);
		btnComment = (Button) view.findViewById(R.id.fscore_btn_comment);

		fs = (RelativeLayout) view.findViewById(R.id.fragment_score);

		// The header is added here, before onCreateView sets the adapter, as older ListView
		// versions require.
		View headView = inflater.inflate(R.layout.head_score, listView, false);
		viewUserPhoto = (UserPhotoView) headView.findViewById(R.id.header_score_view_upv);
		linScore = (LinearLayout) headView.findViewById(R.id.header_score_lin_score_list);
		footView = new FootView(getActivity());
		footView.setEndVisable(false);

		listView.addHeaderView(headView);
		footView.addToListView(listView);

		return view;
	}

	/**
	 * Rebuilds the like row: child 0 of linScore is kept, and everything after it, whether
	 * avatars, the count bubble or the empty view, is removed and added again from fetch.likeList.
	 */
	@SuppressLint("RtlHardcoded")
	private void setDatas() {
		viewUserPhoto.setData(fetch, mUser);

		// The empty view added on a like-less pass counts as a child, so when likes later arrive
		// it is removed here and the hidden row is made visible again.
		if (linScore.getChildCount() > 1) {
			linScore.removeViews(1, linScore.getChildCount() - 1);
			linScore.setVisibility(View.VISIBLE);
		}
		if (fetch.likeList != null && fetch.likeList.size() > 0) {
			linScore.setEnabled(true);

			int width = MyApplication.WIDTH;
			if (width <= 0) {
				((MyApplication) getActivity().getApplication()).initPhoneInfo();
				width = MyApplication.WIDTH;
			}

			if (maxScoreCount <= 0) {
				maxScoreCount = GeneralUtils.calculateMaxCount(width, (int) (dip10 * 4.5),
						(int) (dip10 * 4.4));
			}

			for (UserBean userItem : fetch.likeList) {
				// Stops once the row holds maxScoreCount children, so at most maxScoreCount - 1
				// avatars are shown; with maxScoreCount 7, six avatars fit after child 0.
				if (linScore.getChildCount() > maxScoreCount - 1) {
					break;
				}
				HeaderView view = new HeaderView(getActivity());
				view.setTextSize(14);
				view.setUserBean(userItem);
				// Each avatar is a 40dp square with 2dp on each side.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dip10 * 4, dip10 * 4);
				lp.leftMargin = dip10 / 5;
				lp.rightMargin = dip10 / 5;
				view.setLayoutParams(lp);
				linScore.addView(view);

				ImageManager.imageLoader.displayImage(userItem.avatar, view.getImageView(), ImageManager.options);
			}

			// With maxScoreCount 7 and 9 likes, six avatars are drawn and the bubble shows the
			// full count, 9.
			if (fetch.likeList.size() > maxScoreCount - 1) {
				// The bubble is built once and reused; removeViews at the top detached it, so
				// adding it again is allowed.
				if (linFeelCount == null) {
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);

					linFeelCount = new LinearLayout(getActivity());
					linFeelCount.setLayoutParams(lp);
					linFeelCount.setPadding(0, 0, dip10, 0);
					linFeelCount.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

					textFeelCount = new TextView(getActivity());
					textFeelCount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					textFeelCount.setTextColor(getResources().getColor(R.color.textNormal));
					textFeelCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					textFeelCount.setBackgroundResource(R.drawable.round_circle_gray);
					textFeelCount.setPadding(dip10, dip10 / 5, dip10, dip10 / 5);

					linFeelCount.addView(textFeelCount);
				}
				textFeelCount.setText(String.valueOf(fetch.likeList.size()));
				linScore.addView(linFeelCount);
			}
		} else {
			ScoreCommEmptyView sceView = new ScoreCommEmptyView(getActivity());
			sceView.setType(ScoreCommEmptyView.TYPE.SCORE);
			linScore.addView(sceView.getView());
			linScore.setEnabled(false);

			linScore.setVisibility(View.GONE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		loadViewDetail();
	}

	@Override
	public void onLoadMore() {
		// page is raised before the request and lowered again if the list reply fails, so a retry
		// asks for the same page.
		page++;
		loadCommentList();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fscore_btn_comment:
			sendComment(edtComment.getText().toString());
			edtComment.setHint("请输入留言：");
			PhoneUtils.closeSoftKeybord(getActivity(), v);
			edtComment.setText("");
			break;
		case R.id.header_score_lin_score_list:
			onScoreLinClick();
			break;
		}
	}

	/**
	 * Logs the click action locally, then opens the liker list with the whole item as the "user"
	 * extra.
	 */
	private void onScoreLinClick() {
		DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickSupportlist));
		Intent intent = new Intent(getActivity(), SupportActivity.class);
		intent.putExtra("user", fetch);
		startActivity(intent);
	}

	@Override
	public void onFeelClick(UserPhotoView view) {
		setDatas();
		setResultFetch();
	}

	@Override
	public void onPhotoClick(UserPhotoView view) {

		// One dialog is created lazily and reused for every photo tap; it shows the original-size
		// image URL.
		if (mBigPhotoDialog == null) {
			mBigPhotoDialog = new BigPhotoDialog(getActivity());
		}

		mBigPhotoDialog.setImage(fetch.image.image.origin.url);
		mBigPhotoDialog.show();

	}

	@SuppressLint("InflateParams")
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Position 0 is the header and gets no menu; returning true consumes the long press in
		// every case.
		if (position > 0) {
			showReportPop(view, position - 1);
		}

		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Log.d("haha",position+"");
		// Choosing a comment makes the next send a reply to its author, until a send succeeds or
		// an empty send clears it.
		if (position > 0) {
		name = comments.get(position - 1).member.nickname;
			edtComment.setHint("回复 " + name + "：");
			PhoneUtils.openSoftKeybord(getActivity());
			
			DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickRebackComment));
		}
	}

	private void showReportPop(View itemView, int position) {
		popWindowReport = new ReportPopupWindow();
		// Delete is offered only when the signed-in member wrote the comment or owns the image.
		int id = (Integer) SharedPreferencesUtils.getParam(getActivity(), "member_id", 0);
		popWindowReport.show(getActivity(), getView(), itemView, this, position,
				id == comments.get(position).member.memberId || id == fetch.member.memberId);
	}

	@Override
	public void onReportClick(int type, int position) {
		DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.clickReport));
		CommentItemBean commItem = comments.get(position);
		if (type == ReportPopupWindow.TYPE_REPORT) {
			report(commItem);
		}
		// The comment is queued before the request so its reply can find it in deleteList.
		if (type == ReportPopupWindow.TYPE_DELETE) {
			deleteList.add(commItem);
			deleteComment(commItem.comment.id);
		}
	}

	private void loadViewDetail() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Request type 2 fetches the item's detail; onReponse applies the reply.
		params.add(new BasicNameValuePair("imageId", String.valueOf(fetch.image.id)));
		HttpUtils.post(getActivity(), 2, params, this);
	}

	private void loadCommentList() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imageId", String.valueOf(fetch.image.id)));
		params.add(new BasicNameValuePair("page", String.valueOf(page)));
		HttpUtils.post(getActivity(), 6, params, this);
	}

	/**
	 * An empty text shows a toast and drops the reply target; otherwise the text is kept in
	 * mComment and posted to the image owner, with the reply prefix when a name is set.
	 */
	private void sendComment(String comment) {

		if (TextUtils.isEmpty(comment)) {
			ToastUtil.showToast(getActivity(), "不能为空");
			name=null;
		} else {
			mComment = comment;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("toMemberId", String.valueOf(fetch.member.memberId)));
			params.add(new BasicNameValuePair("toId", String.valueOf(fetch.image.id)));
			params.add(new BasicNameValuePair("type", "2"));
			if (name!=null) {
				params.add(new BasicNameValuePair("comment", "回复 "+name+"："+comment));
				edtComment.setText("");
			}else {
			params.add(new BasicNameValuePair("comment", comment));
			edtComment.setText("");
			}
			
			HttpUtils.post(getActivity(), 4, params, this);
		}
	}

	private void report(CommentItemBean item) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("toId", String.valueOf(item.comment.id)));
		// The toType and type codes are fixed values sent as they stand.
		params.add(new BasicNameValuePair("toType", "14"));
		params.add(new BasicNameValuePair("type", "1"));
		params.add(new BasicNameValuePair("comment", item.comment.comment));
		HttpUtils.post(getActivity(), 7, params, this);
	}

	private void deleteComment(int id) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("commentId", String.valueOf(id)));
		HttpUtils.post(getActivity(), 35, params, this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType, String body, Object responseBean) {
		// 2: view detail, 6: comment list, 4: send comment, 7: report, 35: delete comment
		if (!(!isSuccess && requestType == 2)) {
			if (requestType == 6) {
				onCommListResponse(isSuccess, responseBean);
			}

			if (requestType == 4) {
				onSendCommResponse(isSuccess, resCode);
			}

			if (requestType == 7) {
				onReportResponse(isSuccess, resCode);
			}
			if (requestType == 35) {
				onDelCommResponse(isSuccess, resCode);
			}
			// A detail reply is applied only with result code 0: it replaces the item while
			// keeping isCommTarget, rebuilds the header and republishes the result.
			if (isSuccess && requestType == 2 && resCode == 0) {
				setFetch((FetchListItemBean) responseBean, isCommTarget);
				setDatas();
				setResultFetch();
			}
		}
	}

	/**
	 * deleteList is a queue filled in request order. Each successful delete removes its oldest
	 * entry from comments, matched by object identity; a failed one only drops that entry.
	 */
	private void onDelCommResponse(boolean isSuccess, int resCode) {
		if (isSuccess && resCode == 0) {
			if (!deleteList.isEmpty()) {
				comments.remove(deleteList.get(0));
				deleteList.remove(0);
				adapter.notifyDataSetChanged();
			}
		} else if (!deleteList.isEmpty()) {
			deleteList.remove(0);
		}

	}

	private void onReportResponse(boolean isSuccess, int resCode) {
		if (isSuccess && resCode == 0) {
			ToastUtil.showToast(getActivity(), "举报了");
		}
	}

	/**
	 * Puts the sent text at the top with the current user and "刚刚" as time, without reloading. It
	 * also sets the clean flag and page 0, so the next load asks for page 1 and its reply replaces
	 * the list.
	 */
	private void onSendCommResponse(boolean isSuccess, int resCode) {
		if (isSuccess && resCode == 0) {
			if (popWindowEdt != null) {
				popWindowEdt.cleanEdit();
			}
			mIsClean = true;
			page = 0;
			CommentItemBean cib = new CommentItemBean();
			CommentBean cmb=new CommentBean();
			if (name!=null) {
				cmb.comment="回复 "+name+"："+mComment;
				 cmb.createTime="刚刚";
				 cib.member=mUser;
				 cib.comment=cmb;
				comments.add(0, cib);
				name=null;
			}else {
				cmb.comment=mComment;
				cmb.createTime="刚刚";
				cib.member=mUser;
				cib.comment=cmb;
				comments.add(0, cib);
			}
			adapter.notifyDataSetChanged();
				}
	}

	private void onCommListResponse(boolean isSuccess, Object responseBean) {

		// The footer is released before the outcome is checked, so a failure does not leave it
		// stuck loading.
		footView.loadFinish();

		boolean isClean = mIsClean;
		mIsClean = false;

		if (!isSuccess) {
			page--;
		} else {
			List<CommentItemBean> list = ((CommentListBean) responseBean).list;
			if (list != null && list.size() > 0) {
				if (isClean) {
					comments.clear();
				}
				comments.addAll(list);
				adapter.notifyDataSetChanged();

				// Position 0 is the header, so 1 is the first comment. It is placed dip10 * 20
				// pixels, i.e. 200dp, below the top, when page 1 comes; later pages keep the scroll.
				if (isCommTarget && page == 1) {
					listView.setSelected(true);
					listView.setSelectionFromTop(1, dip10 * 20);
				}

			} else {
				// An empty page marks the footer as ended.
				footView.loadEnd();
			}
		}
	}

	/**
	 * Public entry that the host uses to pass the item before the view exists; it is also called
	 * internally with each fresh detail reply.
	 */
	public void setFetch(FetchListItemBean fetch, boolean isCommTarget) {
		this.fetch = fetch;
		this.isCommTarget = isCommTarget;
	}

	/**
	 * Result code 0 carries the current item as "image_item", so the caller can see likes and
	 * detail changes made here.
	 */
	private void setResultFetch() {

		Intent intent = new Intent();
		intent.putExtra("image_item", fetch);

		getActivity().setResult(0, intent);

	}

	@Override
	public void onDestroy() {
		// The photo dialog is dismissed before the fragment is destroyed and the reference is
		// cleared.
		if (mBigPhotoDialog != null) {
			mBigPhotoDialog.dismiss();
			mBigPhotoDialog = null;
		}

		super.onDestroy();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		PhoneUtils.closeSoftKeybord(getActivity(), v);
		// Returning false lets the touch reach the other views after the keyboard closes.
		return false;
	}
}
