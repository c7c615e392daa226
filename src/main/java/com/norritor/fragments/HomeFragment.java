/*
 * Shows a paged list of image items fetched from the server, with a newest/hot tab pair, a sex
 * filter, pull-to-refresh and an optional upload header. Every load goes through queryMediaImages,
 * which posts type, sex and page, and the reply comes back in onReponse. The flags isLoad,
 * isClean, isReload and isEnd are shared by the list listeners, the tab and filter handlers and
 * the reply handler, and they decide whether a reply replaces the list or extends it. When an
 * upload finishes, the newest tab is shown and refreshed.
 */
package com.norritor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norritor.R;
import com.norritor.adapters.HomeImageAdapter;
import com.norritor.bean.json.FetchListBean;
import com.norritor.bean.json.FetchListItemBean;
import com.norritor.bean.json.report.Actions;
import com.norritor.bean.json.report.ParametersBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.ImageManager;
import com.norritor.widgets.FilterView;
import com.norritor.widgets.HeadUploadView;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HomeFragment extends BaseFragment implements HttpUtils.ResponseListener, View.OnClickListener, FilterView.FilterListener, HeadUploadView.UploadFinishListener {

	public static final int REQUEST_ITEM_IMAGE = 20;
	
	/**
	 * Each index matches a paramType value: 0 for newest and 1 for hot, so switchTitle can use its
	 * argument for both.
	 */
	private TextView[] textTitles;
	private ImageButton btnFilter,btnUp;
	private FilterView filterView;
	private View linTitle;
	
	private ArrayList<FetchListItemBean> imageUrls;
	private HomeImageAdapter adapter;
	private PullToRefreshListView mListView = null;
	private HeadUploadView headView;
	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener;
	/**
	 * isLoad is true while a request is out, isClean makes the next reply replace the list, isEnd
	 * stops paging after an empty or failed reply, and isReload records a clean load asked for
	 * during loading.
	 */
	private boolean isLoad;
	private boolean isClean;
	private boolean isEnd;
	private boolean isReload;
	
	// 0 = newest, 1 = hot
	private int paramType=0;
	private int paramSex=-1;
	private int paramPage=1;
	/**
	 * Holds the page in use before the last change, so loadFailed can restore it.
	 */
	private int prePage=1;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("image_list", imageUrls);		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_home, container, false);
		textTitles=new TextView[2];
		textTitles[0]=(TextView) view.findViewById(R.id.fhome_text_new);
		textTitles[1]=(TextView) view.findViewById(R.id.fhome_text_hot);
		btnFilter=(ImageButton) view.findViewById(R.id.fhome_btn_filter);
		btnUp=(ImageButton) view.findViewById(R.id.fhome_up);
		linTitle=view.findViewById(R.id.fhome_lin_title);
		// Starts on the newest tab to match paramType's default of 0.
		textTitles[0].setSelected(true);
		for (TextView textView : textTitles) {
			textView.setOnClickListener(this);
		}
		
		btnUp.setOnClickListener(this);
		
		btnFilter.setOnClickListener(this);
		mListView = (PullToRefreshListView) view.findViewById(R.id.list);
		mListView.setOnRefreshListener(refreshListener=new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Keeping prePage lets a failed refresh roll back. For example, a refresh from
				// page 3 that fails puts paramPage back to 3.
				prePage=paramPage;
				paramPage=1;
				isClean=true;
				queryMediaImages();
			}
		});
		
		mListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// Skipping while a load is in flight keeps repeated bottom events from counting
				// the page up more than once. A successful page 2 moves the next request to page
				// 3.
				if(isEnd||isLoad)return;
				prePage=paramPage;
				paramPage++;
				queryMediaImages();
			}
		});
		imageUrls = new ArrayList<FetchListItemBean>();
		adapter = new HomeImageAdapter(getActivity(), imageUrls);
		
        SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
        swingBottomInAnimationAdapter.setInitialDelayMillis(300);
        swingBottomInAnimationAdapter.setAbsListView(mListView.getRefreshableView());
		
		mListView.setAdapter(swingBottomInAnimationAdapter);
		mListView.setOnScrollListener(ImageManager.pauseScrollListener);
		// The first load asks for page 1 with type 0 and sex -1.
		queryMediaImages();
		return view;
	}
	
	/**
	 * The header is created on the first call. A progress of 0 to 99 scrolls to the top and starts
	 * the upload display, a negative value marks it failed, and 100 or more calls speedUp.
	 */
	public void setHeadProgress(int progress){
		if(headView==null){
			headView=new HeadUploadView(getActivity());
			headView.setUploadFinishListener(this);
			mListView.getRefreshableView().addHeaderView(headView);
		}
		if(progress>=0&&progress<100){
			mListView.getRefreshableView().setSelection(0);
			headView.startUpload();
		}else if(progress<0){
			headView.setState(HeadUploadView.STATE.FAILED);
		}else if(progress>=100){
			headView.speedUp();
		}
	}
	
	@Override
	public void onUploadFinish(HeadUploadView view) {
		// On any other tab, switchTitle(0) does the refresh itself because the type changes.
		if(paramType==0){
			mListView.setRefreshing(true);
			refreshListener.onRefresh(mListView);
		}else
			switchTitle(0);
	}
	
	@Override
	public void onClick(View v) {
		int id=v.getId();
		switch (id) {
		case R.id.fhome_text_new:
			switchTitle(0);
			break;
		case R.id.fhome_text_hot://热点
			switchTitle(1);
			break;
		case R.id.fhome_btn_filter:
			onFilterClick();
			break;
		case R.id.fhome_up:
			mListView.getRefreshableView().setSelection(0);
			break;
		default:
			break;
		}
	}
	
	private void switchTitle(int index){
		if(index<0||index>=textTitles.length)
			return;
		for (TextView textView : textTitles) {
			textView.setSelected(false);
		}
		textTitles[index].setSelected(true);
		// Tapping the tab that is already selected only reselects it and does not reload.
		if(paramType!=index){
			paramType=index;
			// The old tab's items are cleared at once, so they do not stay on screen while the new
			// ones load.
			imageUrls.clear();
			adapter.notifyDataSetChanged();
			// setRefreshing only shows the header; the refresh listener resets to page 1 and
			// marks the load as clean.
			mListView.setRefreshing(true);
			refreshListener.onRefresh(mListView);
			
			DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.tablabel));
			
		}
	}
	
	private void onFilterClick() {
		if(filterView==null){
			filterView=new FilterView();
			filterView.setOnFilterListener(this);
		}
		if(filterView.isShow()){
			filterView.dismiss();
		}else{
			filterView.show(getActivity(), linTitle);
			// Maps paramSex to a filter row: -1 to 0, 1 to 1, 0 to 2 and 2 to 3. Any other value
			// keeps row 2. onDismiss applies the reverse mapping.
			int data_position=2;
			switch (paramSex) {
			case -1:
				data_position=0;
				break;
			case 0:
				data_position=2;
				break;
			case 1:
				data_position=1;
				break;
			case 2:
				data_position=3;
				break;
			default:
				break;
			}
			filterView.setData(data_position);
		}
	}

	@Override
	public void onDismiss(FilterView view,int select_position) {
		// Row 0 gives -1, row 1 gives 1, row 2 gives 0, and any other row gives 2.
		int tem_sex=2;
		if(select_position==0)
			tem_sex=-1;
		else if(select_position==1)
			tem_sex=1;
		else if(select_position==2)
			tem_sex=0;
		else
			tem_sex=2;
		// Choosing the same filter again keeps both the list and the page.
		isClean=paramSex!=tem_sex?true:false;
		paramSex=tem_sex;
		if(isClean){
			paramPage=1;
			imageUrls.clear();
			adapter.notifyDataSetChanged();
			queryMediaImages();
			
			DatabaseUtils.updateAction2DB(getActivity(), new ParametersBean(Actions.filtration, paramSex+"",paramType+"",paramPage+""));
		}
	}
	
	public synchronized void  queryMediaImages(){
		// Only one request is in flight at a time; a clean load asked for meanwhile goes out once
		// the reply in flight is in, other calls made while loading are dropped.
		if(isLoad){
			// The latest call decides, so a non-clean call made after a clean one sets isReload
			// back to false.
			isReload=isClean;
			return;
		}
		isLoad=true;
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		// The server's type is one-based: paramType 0 is sent as "1" and 1 as "2".
		params.add(new BasicNameValuePair("type", (paramType+1)+""));
		params.add(new BasicNameValuePair("sex", paramSex+""));
		params.add(new BasicNameValuePair("page", paramPage+""));
		HttpUtils.post(getActivity(), 1, params, this);
	}
	
	@Override
	public void onReponse(boolean isSuccess , int resCode, int requestType,String body,Object obj) {
		// The reply to a load that a clean load has overtaken is dropped, and the clean load goes
		// out now.
		if(isReload){
			isReload=false;
			isLoad=false;
			// isLoad is cleared first so that queryMediaImages passes its guard. isClean is still
			// true, so the reply to the new request replaces the list.
			queryMediaImages();
			return;
		}
		// On every other outcome the loading guard and the pull indicator are released first.
		finishNet();
		// isClean is copied and cleared before the reply is handled, so later paging replies
		// append.
		boolean innerIsClean=isClean;
		isClean=false;
		if(isSuccess&&resCode==0){
			FetchListBean fetchBean=(FetchListBean) obj;
			// An empty page counts as the end. isEnd is set and the page rolls back, so an empty
			// page 4 leaves paramPage at 3.
			if(fetchBean.list!=null&&fetchBean.list.size()>0){
				// On a clean load, old items are removed only once new ones arrive, and paging is
				// enabled again.
				if(innerIsClean){
					imageUrls.clear();
					isEnd=false;
				}
				imageUrls.addAll(fetchBean.list);
				adapter.notifyDataSetChanged();
			}else{
				loadFailed(innerIsClean);
			}
		}else{
			loadFailed(innerIsClean);
		}
	}
	
	public void updateItem(FetchListItemBean bean){
		// indexOf relies on FetchListItemBean's equals. Replacing the item at the same index keeps
		// its place in the list.
		int index=imageUrls.indexOf(bean);
		if(index>=0){
			imageUrls.remove(index);
			imageUrls.add(index, bean);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void loadFailed(boolean innerIsClean){
		isEnd=true;
		// isEnd blocks any further paging until a clean load with results resets it.
		paramPage=prePage;
	}
	
	private void finishNet(){
		isLoad=false;
		mListView.onRefreshComplete();
	}

	public void setPostImageUrl(String url){
		ImageManager.imageLoader.displayImage("file:///"+url, headView.getImageView(), ImageManager.options);
	}
	
}
