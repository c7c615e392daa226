/*
 * Shows one image post: its poster's avatar, name, age and level, the users who liked it, and a
 * paged list of comments, with actions to like, comment on, report or delete comments. The post
 * arrives as the "user" intent extra, and doAfaterInit needs both that post and the views built by
 * initView. Each action posts through HttpUtils under a numeric type, and each answer comes back
 * through onReponse, which dispatches on that type. The handlers share fetch, comments, page,
 * mIsClean and deleteList, and every change to fetch goes through setFetch so the caller gets the
 * updated image back as the result.
 */
package com.norritor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norritor.adapters.ScoreCommentAdapter;
import com.norritor.bean.json.CommentItemBean;
import com.norritor.bean.json.CommentListBean;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageManager;
import com.norritor.utils.PhoneUtils;
import com.norritor.widgets.EditPopupWindow;
import com.norritor.widgets.FootView;
import com.norritor.widgets.HeaderView;
import com.norritor.widgets.ReportPopupWindow;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 评论
 */
public class CommentActivity extends BaseActivity implements HttpUtils.ResponseListener, View.OnClickListener,AdapterView.OnItemLongClickListener,FootView.OnLoadMoreListener,ReportPopupWindow.OnReportListener {

	private ListView listView;
	private HeaderView imgHead;
	private TextView textName;
	private TextView textAge;
	private TextView textLevel;
	private LinearLayout linScore;
	private Button btnComment;
	private Button btnStart;
	private ImageView imgPhoto;
	private EditPopupWindow popWindowEdt;
	/**
	 * Current post; replaced by the detail answer and edited in place by the like and comment
	 * answers.
	 */
	private FetchListItemBean fetch;
	private ScoreCommentAdapter adapter;
	private List<CommentItemBean> comments;
	private FootView footView;
	/**
	 * Comment page last requested; starts at 0, so the first load-more asks for page 1.
	 */
	private int page;
	/**
	 * Set after a successful comment send so that the next comment-list answer replaces the list
	 * instead of appending to it.
	 */
	private boolean mIsClean;
	/**
	 * Comments whose delete request is pending, oldest first, so that answers can be matched to
	 * them in order.
	 */
	private List<CommentItemBean> deleteList;
	/**
	 * Bubble showing the full like count, built once and re-added whenever the liker row is
	 * rebuilt.
	 */
	private LinearLayout linFeelCount;
	private TextView textFeelCount;
	private ReportPopupWindow popWindowReport;
	private TextView textTitle;
	private Typeface tf;

	protected void doBeforeInit(){
		if(getIntent().hasExtra("user")){
			// setDatas and every request read fetch without a null check, so the activity expects
			// this extra.
			fetch = (FetchListItemBean) getIntent().getSerializableExtra("user");
		}
		deleteList = new ArrayList<CommentItemBean>();
		comments = new ArrayList<CommentItemBean>();
		adapter = new ScoreCommentAdapter(this,comments);
		
	}
	
	protected void doAfaterInit(){
		setDatas();
		// The detail answer calls setDatas again with fresh data, so the header is drawn twice.
		loadViewDetail();//获取fetch的评论头像信息
		listView.setAdapter(adapter);
	}
	
	protected void initView(){
		tf = Typeface.createFromAsset(getAssets(), "fonts/ERASMD.ttf");
		setContentView(R.layout.activity_comment);
		listView = (ListView) findViewById(R.id.acomment_list);
		textTitle = (TextView) findViewById(R.id.text_title);
		// Inflated against listView without attaching, so its layout params fit a list row;
		// addHeaderView then makes it row 0.
		View view_head = LayoutInflater.from(this).inflate(R.layout.head_comm,listView,false);
		imgHead = (HeaderView) view_head.findViewById(R.id.header_comm_img_head);
		textName = (TextView) view_head.findViewById(R.id.header_comm_text_name);
		textAge = (TextView) view_head.findViewById(R.id.header_comm_text_age);
		textLevel = (TextView) view_head.findViewById(R.id.header_comm_text_level);
		linScore = (LinearLayout) view_head.findViewById(R.id.header_comm_lin_score_list);
		btnComment = (Button) view_head.findViewById(R.id.header_comm_btn_message);
		btnStart = (Button) view_head.findViewById(R.id.header_comm_btn_start);
		imgPhoto = (ImageView) view_head.findViewById(R.id.header_comm_img_photo);
		
		footView = new FootView(this);
		footView.setEndVisable(false);
		listView.addHeaderView(view_head);
		// The comment list is not requested here; it starts when the scroll listener sees the
		// footer and calls loadMore.
		footView.addToListView(listView);
		listView.setOnItemLongClickListener(this);
		// textView set 
		imgHead.setTextTypeface(tf);
	}
	
	 protected void setListener(){
        btnComment.setOnClickListener(this);
        btnStart.setOnClickListener(this);
        footView.setOnLoadMoreListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// totalItemCount includes the header and footer rows, so this fires once the last
				// row is on screen; for example, 3 rows from 0 with 5 visible gives 5 >= 5.
				if(footView.hasMore() && (visibleItemCount+firstVisibleItem)>=totalItemCount){
				
					footView.loadMore();
				}
			}
		});
	}
	
	@SuppressLint("RtlHardcoded")
	private void setDatas(){
		
		//图片信息
		ImageManager.imageLoader.displayImage(fetch.member.avatar, imgHead.getImageView(), ImageManager.options);
		ImageManager.imageLoader.displayImage(fetch.image.image.scale.url, imgPhoto, ImageManager.options);
		
		textName.setText(fetch.member.nickname);
		textAge.setText(fetch.member.age+"");
		textTitle.setText(fetch.member.nickname);
		//设置点赞显示
		GeneralUtils.setFellText(btnStart, fetch.image.feel);
		//设置等级
		GeneralUtils.setLevelText(textLevel, fetch.member.exp);
		
		//设置用户头像
		if(fetch.likeList != null && fetch.likeList.size()>0){
			linScore.setVisibility(View.VISIBLE);
			//先删除已有的view
			if(linScore.getChildCount()>1){
				// Child 0 is kept and everything after it is removed, including the count bubble,
				// which lets a second call rebuild the row and re-add linFeelCount.
				linScore.removeViews(1, linScore.getChildCount() - 1);
			}
			
			//计算赞的个数
			int w = PhoneUtils.dip2px(this, 10);
			// Asks mApp.initPhoneInfo() first when WIDTH is not yet positive, so the count below
			// is worked out from a real width.
			if(MyApplication.WIDTH<=0){
				mApp.initPhoneInfo();
			}
			int count = GeneralUtils.calculateMaxCount(MyApplication.WIDTH, w*9/2,w*5);
			for(UserBean b:fetch.likeList){
				// With child 0 already present, the loop stops after adding count avatars; with
				// count 6 it adds avatars until there are 7 children.
				if(linScore.getChildCount()>count){
					break;
				}
					HeaderView header= new HeaderView(this);
					header.setType(0);
					header.setUserBean(b);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w*4, w*4);
					lp.leftMargin = w/2;
					lp.rightMargin = w/2;
					header.setLayoutParams(lp);
					linScore.addView(header);
					ImageManager.imageLoader.displayImage(b.avatar, header.getImageView(), ImageManager.options);
			}	
			//添加若干人 end
			
				if(fetch.likeList.size()<=count-1){
					return;
				}
				
				if(linFeelCount==null){
					LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					linFeelCount = new LinearLayout(this);
					linFeelCount.setLayoutParams(llp);
					linFeelCount.setPadding(0, 0, w, 0);
					linFeelCount.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
					textFeelCount = new TextView(this);
					textFeelCount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					textFeelCount.setTextColor(getResources().getColor(R.color.textNormal));
					textFeelCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					textFeelCount.setBackgroundResource(R.drawable.round_circle_gray);
					textFeelCount.setPadding(w, w/5, w, w/5);
					linFeelCount.addView(textFeelCount);
				}
				textFeelCount.setText(fetch.likeList.size()+"");
				linScore.addView(linFeelCount);
				
		}else{
			linScore.setVisibility(View.GONE);
		}
		
	}
	
	
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.header_comm_btn_start:
			//点赞
			onStartClick();
			break;
		case R.id.header_comm_btn_message:
			//评论
			showEdtPopup(getWindow().getDecorView());
			break;
		default:
			break;
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 is the header view added in initView and the last row the footer; neither opens the report popup.
		if(position>0 && position<=comments.size()){
			showReportPop(view, position - 1);
		}
		// Returning true consumes the long press, including on the header and footer rows.
		return true;
	}
	private void showReportPop(View view,int position){
		// A new popup each time: ReportPopupWindow keeps the delete choice of its first show.
		popWindowReport = new ReportPopupWindow();
		// The last argument is true when the comment's author id equals memberId, which decides
		// whether the popup offers deletion.
		popWindowReport.show(this,getWindow().getDecorView(), view, this, position,(memberId == comments.get(position).member.memberId));
	}
	@Override
	public void onReportClick(int type, int position) {
		// Type 0 reports the comment and type 1 queues it and asks the server to delete it; any
		// other type does nothing.
		CommentItemBean commItem = comments.get(position);
		if(type == 0)report(commItem);
		if(type == 1){
			deleteList.add(commItem);
			deleteComment(commItem.comment.id);
		}
	}
	
	private void loadViewDetail(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imageId",fetch.image.id+""));
		HttpUtils.post(this, 2, params, this);
	}
	private void loadCommentList(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("imageId",fetch.image.id+""));
		params.add(new BasicNameValuePair("page",page+""));
		HttpUtils.post(this, 6, params, this);
	}
	private void sendComment(String comment){
		if(!TextUtils.isEmpty(comment)){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("toMemberId", fetch.member.memberId+""));
			params.add(new BasicNameValuePair("toId", fetch.image.id+""));
			params.add(new BasicNameValuePair("type", "2"));
			params.add(new BasicNameValuePair("comment", comment));
			HttpUtils.post(this, 4, params, this);
		}else{
			ToastUtil.showToast(this, "不能为空");
		}
	}
	private void report(CommentItemBean item){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("toId", item.comment.id+""));
		params.add(new BasicNameValuePair("toType", "14"));
		params.add(new BasicNameValuePair("type", "1"));
		params.add(new BasicNameValuePair("comment", item.comment.comment));
		HttpUtils.post(this, 7, params, this);
	}
	private void deleteComment(int comId){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("commentId", comId+""));
		HttpUtils.post(this, 35, params, this);
	}
	/**
	 * Only sends the request; feel, the button text and totalLike change in onAddFeelResponse once
	 * the server accepts.
	 */
	private void onStartClick(){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("toId", fetch.image.id+""));
		params.add(new BasicNameValuePair("type", "2"));
		params.add(new BasicNameValuePair("feel", "1"));
		// toggles the current like state
		params.add(new BasicNameValuePair("status", (fetch.image.feel^1)+""));
		HttpUtils.post(this, 34, params, this);
	}

	@SuppressWarnings("unchecked")
	public void onReponse(boolean isConnectd, int resposneCode, int type, String jsonStr, Object result) {
		
		// When the detail load fails, the liker row is hidden and no handler runs; every other
		// type passes its own connection flag on to its handler.
		if(!isConnectd && type ==2){
			linScore.setVisibility(View.GONE);
			return;
		}
		
		if(type==6){
			onCommentListResponse(isConnectd, result);
		}
		if(type==34){
			onAddFeelResponse(isConnectd, resposneCode);
		}
		if(isConnectd && type==2){
			onDetailResponse(result);
		}
		if(type ==4){
			onSendCommentListener(isConnectd, resposneCode);
		}
		if(type ==7){
			onReportResponse(isConnectd, resposneCode);
		}
		if(type ==35){
			onDelCommResponse(isConnectd, resposneCode);
		}
		
	}
	/**
	 * A success flips feel and moves totalLike by one; for example, feel 0 with totalLike 5
	 * becomes feel 1 with totalLike 6.
	 */
	private void onAddFeelResponse(boolean isCnnected,int responseCode){
		if(isCnnected && responseCode==0){
			//更新fetch的che详情
			fetch.image.feel = fetch.image.feel^1;
			GeneralUtils.setFellText(btnStart, fetch.image.feel);
			if(fetch.image.feel ==0){
				fetch.image.totalLike -=1;
			}else{
				fetch.image.totalLike +=1;
			}
			setFetch(fetch);
		}
	}
	/**
	 * Deletions are matched in request order: each answer takes the oldest queued comment off the
	 * queue, and a success removes it from the list, which assumes responses arrive in the order they were sent.
	 */
	private void onDelCommResponse(boolean isCnnected,int responseCode){
		if(isCnnected && responseCode==0){
			if(!deleteList.isEmpty()){
				comments.remove(deleteList.get(0));
				deleteList.remove(0);
				adapter.notifyDataSetChanged();
			}
		}else if(!deleteList.isEmpty()){
			deleteList.remove(0);
		}
	}
	private void onReportResponse(boolean isCnnected,int responseCode){
		if(isCnnected && responseCode==0){
			//举报成功
			ToastUtil.showToast(this, "举报了");
		}
		
	}
	/**
	 * A success clears the editor, resets to page 1 and reloads, with mIsClean making that page
	 * replace the list.
	 */
	private void onSendCommentListener(boolean isCnnected,int responseCode){
		if(isCnnected && responseCode==0){
			mIsClean = true;
			popWindowEdt.cleanEdit();
			page = 1;
			String comStr = fetch.image.totalComment;
			int totalComm = 0;
			try {
				// totalComment is held as text; unparsable text counts as 0, so "12" becomes "13"
				// and a bad value becomes "1".
				totalComm = Integer.parseInt(comStr);
			} catch (NumberFormatException e) {
			}
			// The addition runs before the string conversion, so 12 gives "13", not "121".
			fetch.image.totalComment = totalComm+1+"";
			setFetch(fetch);
			loadCommentList();
		}
	}
	private void onDetailResponse(Object result){
		//点赞的用户列表
		FetchListItemBean f = (FetchListItemBean) result;
		setFetch(f);
		setDatas();
	}
	@SuppressWarnings("unchecked")
	private void onCommentListResponse(boolean isCnnected,Object result){
		footView.loadFinish();
		// The flag is read and cleared at once so that it affects only this one answer.
		boolean isClean = mIsClean;
		mIsClean = false;
		//评论列表
		if(!isCnnected){
			// Steps back after a failure so that the next load-more asks for the same page again.
			page--;
		}
		else{
			List<CommentItemBean> list = ((CommentListBean)result).list;
			if(list!=null && list.size()>0){
				if(isClean){
					comments.clear();
				}
				comments.addAll(list);
				adapter.notifyDataSetChanged();
			}else{
				// An empty page ends paging and leaves comments as they are, even when isClean is
				// set.
				footView.loadEnd();
			}
		}
	}
	
	private void setFetch(FetchListItemBean fetch){
		this.fetch = fetch;
		Intent intent = new Intent();
		intent.putExtra("image_item", fetch.image);
		// Each call replaces the activity result with the latest image under "image_item", using
		// result code 0.
		setResult(0, intent);
	}
	
	private void showEdtPopup(View parent){
		// Built once; later shows reuse the same window and its send listener, which
		// onSendCommentListener relies on when it calls cleanEdit.
		if(popWindowEdt == null){
			popWindowEdt = new EditPopupWindow();
			popWindowEdt.createPopup(this);
			popWindowEdt.setBtnListener(new EditPopupWindow.OnSendClickListener() {
				
				public void onSendClick(String comment) {
					sendComment(comment);
				}
			});
		}
		popWindowEdt.show(parent);
	}
	
	public void onLoadMore() {
		// The counter is bumped before the request and undone in onCommentListResponse if the
		// request fails.
		page++;
		loadCommentList();
	}
	

}
