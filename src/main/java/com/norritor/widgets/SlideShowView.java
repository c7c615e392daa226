/*
 * Shows up to four network images in a ViewPager with matching dot indicators and advances them on
 * a timer. A single-thread scheduler runs SlideShowTask every 4 seconds after a 1 second delay; it
 * steps currentItem modulo the page count under a lock on viewPager and posts a message, so the
 * handler switches the page on the thread that built the view. User swipes write currentItem
 * through onPageSelected, so the timer goes on from there. setImages fills the pages after
 * construction; detaching shuts the timer down and attaching starts it again.
 */
package com.norritor.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norritor.R;
import com.norritor.utils.ImageManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SlideShowView extends FrameLayout  implements View.OnClickListener{

	//使用universalimageloader插件读取网络图片，需要工程导入universalimageloader使用到的jar包。
	private String[] imageUrls;
    /**
     * imageViewsList and dotViewsList grow together in setImages, one entry per URL, so index i in
     * each refers to the same page.
     */
    private List<ImageView> imageViewsList;
	private List<View> dotViewsList;

	private ViewPager viewPager;	//翻页布局 
	/**
	 * Shared by the timer thread and the UI thread; both writers hold the viewPager lock.
	 */
	private int currentItem  = 0;	//当前图片的索引号

	//定时任务
	private ScheduledExecutorService scheduledExecutorService;
	private onPageItemClickListener listener;

    //异步加载图片
    private DisplayImageOptions options;

    /**
     * Being a constant true, every constructor starts the timer; MyPageChangeListener has its own
     * field of the same name.
     */
    private static final boolean isAutoPlay = true; 
    
    
    /**
     * Ids given to the page views; onClick subtracts RID_IMG1 from them to get the page index.
     */
    private static final int RID_IMG1 = 0x6f060001;
    private static final int RID_IMG2 = 0x6f060002;
    private static final int RID_IMG3 = 0x6f060003;
    private static final int RID_IMG4 = 0x6f060004;
    
	public SlideShowView(Context context) {  
		this(context,null);  
	} 
	
    public SlideShowView(Context context, AttributeSet attrs){

    	this(context, attrs,0);
    }

	public SlideShowView(Context context, AttributeSet attrs,int defStyle){
		super(context, attrs,defStyle);
		initData();
		initUI(context);

		if(isAutoPlay){
			startPlay();   
		} 
    }
 
	/** 
	 * 开始轮播图切换
	 */
	private void startPlay(){
		// A new executor is made on each call, so onAttachedToWindow calls this only once the
		// previous one is shut down.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		//每隔4秒钟切换一张图片
		scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1, 4, TimeUnit.SECONDS );
	} 
    
    public void setOnPageItemClickListener(onPageItemClickListener listener) {
    	this.listener = listener;
    }

    /** 
     * 停止轮播图切换
     */
    private void stopPlay(){
    	// After shutdown no further periodic runs of SlideShowTask start.
    	scheduledExecutorService.shutdown();
    }

    /** 
     * 初始化相关Data
     */
    private void initData(){
        imageUrls = new String[0];

    	imageViewsList  = new ArrayList<ImageView>();
		dotViewsList	= new ArrayList<View>();   

        options = null;
         
    }

    public void setImages(String[] urls) {
    	imageUrls = urls;
    	// Both id arrays hold four entries, so urls may hold at most four; each call appends to
    	// the lists rather than replacing them.
    	int[] ids = { RID_IMG1, RID_IMG2, RID_IMG3, RID_IMG4 };
    	int[] dotids = {R.id.fsquare_view_dot1, R.id.fsquare_view_dot2, 
    			R.id.fsquare_view_dot3, R.id.fsquare_view_dot4};
    	
        for(int i = 0; i<imageUrls.length; i++){
            ImageView view =  new ImageView(getContext());
            ImageManager.imageLoader.displayImage(imageUrls[i], view, options);   
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            view.setId(ids[i]);
            view.setOnClickListener(this);
            imageViewsList.add(view);
            dotViewsList.add(findViewById(dotids[i]));
        }
        for (View v : dotViewsList) {
			v.setVisibility(View.VISIBLE);
		}
        // Without this the pager would not pick up the new page count.
        viewPager.getAdapter().notifyDataSetChanged();
    }

    /** 
     * 初始化Views等UI
     */
    private void initUI(Context context){ 
    	LayoutInflater.from(context).inflate(R.layout.view_slide_view, this, true); 
		 
        viewPager = (ViewPager) findViewById(R.id.fsquare_viewpager);
        viewPager.setFocusable(true);

        // The adapter reports zero pages until setImages adds some.
        viewPager.setAdapter(new MyPagerAdapter());
        viewPager.setOnPageChangeListener(new MyPageChangeListener());
    }

	@Override
	public void onClick(View v) {
		// For example the view with id RID_IMG3 gives index 2.
		int index = v.getId() - RID_IMG1;
		if(listener!=null){
	    	listener.OnPageItemClick(v, index); 
	    }
	}
	
	//在界面销毁前，一定要把线程结束掉
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onDetachedFromWindow()
	 */
	@Override
	protected void onDetachedFromWindow() {
		destoryBitmaps();
		stopPlay();
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching shut the timer down; attached again, the pages play again.
		if (scheduledExecutorService.isShutdown()) {
			startPlay();
		}
	}

	private void destoryBitmaps() {

        // Walks imageUrls.length entries of imageViewsList, which lines up because setImages adds
        // one view per URL.
        for (int i = 0; i < imageUrls.length; i++) {
            ImageView imageView = imageViewsList.get(i);
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                //解除drawable对view的引用  
                drawable.setCallback(null);  
            }  
        }  
	}

	public interface onPageItemClickListener {
		public void OnPageItemClick(View view, int index);
	}
	//轮播图切换任务
	private class SlideShowTask implements Runnable{

		@Override
		public void run() { 
				synchronized (viewPager) {  
				int count = imageViewsList.size();
				// 图片尚未加载时跳过，避免除零异常终止定时任务
				if (count > 0) {
					// With three pages, item 2 steps to 0, so the timer wraps from the last page
					// to the first.
					currentItem = (currentItem+1)%count;  
					handler.obtainMessage().sendToTarget();             
				}
			}
		}

	}

	/**
	 * 切换当前显示的图片
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){//handler处理类
		// Runs on the handler's thread, so the page change is made off the timer thread; it is
		// skipped while the pager has no pages.
		public void handleMessage(Message msg) {
			if (viewPager.getAdapter().getCount()>0) {
				viewPager.setCurrentItem(currentItem);//切换当前显示的图片 
			}

			super.handleMessage(msg);
		};
	};

    /**
     * 当ViewPager中页面的状态发生改变时调用
     *
     */
    private class MyPageChangeListener implements ViewPager.OnPageChangeListener{

    	/**
    	 * True once a scroll has reached settling, false while the user drags; IDLE reads it to
    	 * tell a drag that never moved the page from a finished page change.
    	 */
    	boolean isAutoPlay = false;
    	
		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_DRAGGING:// 手势滑动中
				isAutoPlay = false;
				break;
			case ViewPager.SCROLL_STATE_SETTLING:// 界面切换中
				isAutoPlay = true;
				break;
			case ViewPager.SCROLL_STATE_IDLE:// 滑动结束，即切换完毕或者加载完毕	
				// 当前为最后一张，此时从右向左滑，则切换到第一张  
				if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !isAutoPlay) {
					viewPager.setCurrentItem(0);
				} 
				// 当前为第一张，此时从左向右滑，则切换到最后一张  
				else if (viewPager.getCurrentItem() == 0 && !isAutoPlay) {
					viewPager.setCurrentItem(viewPager.getAdapter().getCount()-1);
				}
				break;
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int pos) {
			// The timer then continues from the page the user moved to; the lock keeps its step
			// from overwriting this.
			synchronized (viewPager) {
				currentItem = pos;
			}
 			// Marks only the dot at pos as selected and resets all the others.
 			for(int i=0;i < dotViewsList.size();i++){
				if(i == pos){  
					dotViewsList.get(pos).setBackgroundResource(R.drawable.dot_selected);   
				}
				else {
					dotViewsList.get(i).setBackgroundResource(R.drawable.dot_unselected); 
				}
			}
		}
        
    }
     

	/**
     * 填充ViewPager页面的适配器
     *
     */
    private class MyPagerAdapter  extends PagerAdapter{

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(imageViewsList.get(position));
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public int getCount() {
				return imageViewsList.size();
		}

		/**
		 * Adds the list's view for the position and returns that same view as the key, which
		 * isViewFromObject matches by identity.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViewsList.get(position));
			return imageViewsList.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) { 
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

    } 
    

       
}
