/*
 * Pages through a list of images passed in the intent, one fragment per image's origin URL. The
 * bar shows the current image's comment and like counts and offers like, comment and set-first
 * actions. updatePosition refreshes those labels and is reused after page changes and after each
 * server result. Like requests queue the page index in likes so each response updates the right
 * image. Set-first requests remember the page in firstPostion. Comment screens return an updated
 * item through onActivityResult, which swaps it in and hands the whole list back as this
 * activity's result.
 */
package com.norritor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.ImageItemBean;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.GeneralUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.SharedPreferencesUtils;
import com.norritor.widgets.photoview.PhotoViewFragment;
import com.norritor.widgets.photoview.ViewpagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ImageViewerActivity extends BaseFragmentActivity
		implements View.OnClickListener, ViewPager.OnPageChangeListener, HttpUtils.ResponseListener {
	private ViewPager viewPager;
	private Button btnStart, btnMessage;
	private TextView textType, textStart, textMessage, textTitle;
	/**
	 * Index of the page on screen; updatePosition keeps it current.
	 */
	private int position;
	private ArrayList<ImageItemBean> images;
	private UserBean user;
	/**
	 * Viewer's id from the "member_id" preference (default 0). It is compared with the owner's
	 * memberId to decide whether the set-first control shows.
	 */
	private int memberId;
	/**
	 * Page index for which the last set-first request was sent; -1 until one is sent.
	 */
	private int firstPostion = -1;
	private View viewDetail;
	/**
	 * Queue of page indices, one added per like request. Each like response removes the head, so
	 * entries are consumed in the order they were added.
	 */
	private List<Integer> likes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doBeforeInit();
		initView();
		setListener();
		doAfaterInit();
	}
	
	protected void doBeforeInit() {
		memberId = (Integer) SharedPreferencesUtils.getParam(this, "member_id",0);
		likes = new ArrayList<Integer>();
		Intent data  = getIntent();
		if(data!=null&&data.hasExtra("image_list")){
			images = (ArrayList<ImageItemBean>) data.getSerializableExtra("image_list");
			user=(UserBean) data.getSerializableExtra("user");
			// A null first element is dropped so that list indices match pager pages.
			if(images.get(0)==null){
				images.remove(0);
			}
		}else{
			finish();
		}
	}

	protected void initView() {
		setContentView(R.layout.activity_imageviewer);
		textTitle=(TextView) findViewById(R.id.text_title);
		viewPager = (ViewPager) findViewById(R.id.aimageviewer_viewPager);
		btnStart = (Button) findViewById(R.id.aimageviewer_btn_start);
		btnMessage = (Button) findViewById(R.id.aimageviewer_btn_message);
		textType = (TextView) findViewById(R.id.aimageviewer_text_type);
		textStart = (TextView) findViewById(R.id.aimageviewer_text_start);
		textMessage = (TextView) findViewById(R.id.aimageviewer_text_message);
		viewDetail = findViewById(R.id.aimageviewer_view_detail);
	}

	protected void setListener() {
		btnStart.setOnClickListener(this);
		btnMessage.setOnClickListener(this);
		viewDetail.setOnClickListener(this);
		viewPager.setOnPageChangeListener(this);
		textType.setOnClickListener(this);
	}

	protected void doAfaterInit() {
		// Without images or an owner, the pager stays empty.
		if (images == null || user == null)
			return;
		textTitle.setText(user.nickname);
		List<Fragment>list=new ArrayList<Fragment>();
		for(int i=0;i<images.size();i++){
			list.add(new PhotoViewFragment(images.get(i).image.origin.url));
		}
		ViewpagerAdapter adapter=new ViewpagerAdapter(getSupportFragmentManager(), list, null);
		position = getIntent().getIntExtra("position", 0);	
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(position);	
		// Called directly so the labels are filled for the starting page, even if the pager
		// reports no page change for it.
		updatePosition(position);
	}
	
	private void updatePosition(int position) {
		this.position = position;
		ImageItemBean item = images.get(position);
		textMessage.setText(item.totalComment);
		// A negative like total is shown as "0".
		textStart.setText(item.totalLike < 0 ? "0" : (item.totalLike + ""));
		// Visible only when the viewer owns the images and this image is not already marked first.
		textType.setVisibility((memberId!=user.memberId||item.isFirstImage!=0)?View.INVISIBLE:View.VISIBLE);
		GeneralUtils.setFellText(btnStart, item.feel);
	}
	
	private void uploadFirstInfo(){
		firstPostion =position;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Sends the current image's id with request type 19.
		params.add(new BasicNameValuePair("imageId", images.get(position).id));
		params.add(new BasicNameValuePair("isNewVoice", "0"));
		HttpUtils.post(
				this, 19, params,
				this);
	}

	@Override
	public void onReponse(boolean isSuccess, int resCode, int requestType,
			String body, Object responseBean) {
		if(requestType==19){
			onSetFirstResponse(isSuccess, resCode);
		}else if(requestType == 34){
			onAddFeelResponse(isSuccess, resCode);
		}
	}
	
	private void onAddFeelResponse(boolean isSuccess, int resCode) {
		if (isSuccess && resCode==0) {
			int currPosition = likes.get(0);
			ImageItemBean item = images.get(currPosition);
			// XOR toggles feel between 0 and 1. For example, feel 0 and totalLike 5 become feel 1
			// and totalLike 6.
			item.feel^=1;
			if(item.feel==1){
				item.totalLike++;
			}else if(item.feel==0){
				item.totalLike--;
			}
			// Labels are refreshed only if the liked page is still the one shown.
			if(currPosition==position){
				GeneralUtils.setFellText(btnStart, item.feel);
				updatePosition(currPosition);
			}
		}
		// The head is removed on success and failure alike, so later responses stay matched to
		// later entries.
		likes.remove(0);
	}

	private void onSetFirstResponse(boolean isSuccess, int resCode) {
		if(isSuccess&&resCode==0){
			// All flags are cleared first, so exactly the remembered image ends up marked first.
			for(int i=0;i<images.size();i++){
				images.get(i).isFirstImage =0;
			}
			images.get(firstPostion).isFirstImage =1;
			updatePosition(position);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int index) {
		updatePosition(index);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.aimageviewer_text_type:
			uploadFirstInfo();
			break;
		case R.id.aimageviewer_btn_start:
			onStartClick();
			break;
		case R.id.aimageviewer_btn_message:
			onMessageClick();
			break;
		case R.id.aimageviewer_view_detail:
			onDetailClick();
			break;
		}
	}

	private void onDetailClick() {
		// Wraps the current image and its owner in a FetchListItemBean under the "user" extra,
		// with request code 1.
		Intent intent = new Intent(this, CommentActivity.class);
		FetchListItemBean fetch = new FetchListItemBean();
		fetch.image=images.get(position);
		fetch.member=user;
		intent.putExtra("user", fetch);
		startActivityForResult(intent, 1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		if(data!=null && requestCode==1){
			ImageItemBean item = (ImageItemBean)data.getSerializableExtra("image_item");
			// indexOf relies on ImageItemBean.equals to find the entry. The returned item is then
			// put back at that same index, so the page order is unchanged.
			int index = images.indexOf(item);
			images.remove(index);
			images.add(index, item);
			if(position==index){
				updatePosition(position);
			}
			Intent intent = new Intent();
			// The full list is returned with result code 0 so the caller sees the updated counts.
			intent.putExtra("image_list", images);
			setResult(0, intent);
		}
	}

	private void onStartClick() {
		likes.add(position);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("toId", images.get(position).id+""));
		params.add(new BasicNameValuePair("type", "2"));
		params.add(new BasicNameValuePair("feel", "1"));
		// status is the opposite of the current feel. The local flip happens only when the
		// response succeeds.
		params.add(new BasicNameValuePair("status", (images.get(position).feel^1)+""));
		HttpUtils.post(this, 34, params, this);
	}

	private void onMessageClick() {
		onDetailClick();
	}
}
