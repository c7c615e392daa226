/*
 * Application-wide setup and state. On start it clears temporary photos, installs the crash
 * handler, records screen size and density in static fields, configures the image loader and
 * analytics, stores a start time in seconds and initialises the chat helper. It also keeps the
 * static instance that getInstance returns. It holds a list of open activities, which screens add
 * themselves to and remove themselves from, and which cleanTask can close all at once.
 */
package com.norritor;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

import com.norritor.utils.CrashHandler;
import com.norritor.utils.HXSDKHelper;
import com.norritor.utils.ImageManager;
import com.norritor.utils.OS;
import com.norritor.utils.PhoneUtils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.analytics.AnalyticsConfig;

import java.util.ArrayList;
import java.util.List;

/*
 * 应用初始化：异常处理、屏幕信息、图片缓存、统计、环信
 */
public class MyApplication extends Application {

	/** 屏幕宽度 */
	public static int						WIDTH	= 0;
	/** 屏幕高度 */
	public static int						HEIGHT	= 0;
	/** 屏幕密度 */
	public static float					DENSITY;

	public static HXSDKHelper			hxSDKHelper	= new HXSDKHelper();


	public static final String	ARG_PHOTO_LIST			= "my.android.app.chooseimages.PHOTO_LIST";
	public static final String	RES_PHOTO_LIST			= "my.android.app.chooseimages.PHOTO_LIST";
	public static final int		RESULT_CHANGE			= 10010;
	public static final int		MAX_SIZE				= 1;						// 图片最大选择数目

	@Override
	public void onCreate() {
		super.onCreate();
		PhoneUtils.cleanTemp();//清除缓存照片
		// Set before the init steps, so getInstance already returns this object while they run.
		applicationContext = this;
		// Created here, so every task-list method relies on onCreate having run first.
		mTask = new ArrayList<Activity>();
		initCrashHandler();// 获取Thread的异常处理器
		initPhoneInfo();// 初始化屏幕宽度、高度....
		initImageLoader();// 初始化缓存，缓存处理
		initAnalytics();// 配置友盟

		// 记录当前时间（秒）
		Constants.val_maxTime=System.currentTimeMillis()/1000+"";
		//初始化环信
		hxSDKHelper.onInit(this);
	}

	private void initAnalytics() {
		AnalyticsConfig.setAppkey("YOUR_UMENG_APPKEY");
		// The analytics channel is the same dtu value that MainActivity sends to the server.
		AnalyticsConfig.setChannel(OS.getDtu());
	}

	private static MyApplication applicationContext;

	public static MyApplication getInstance() {
		return applicationContext;
	}

	/**
	 * 初始化错误记录
	 */
	private void initCrashHandler() {
		// 获取Thread的异常处理器
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 初始化
		crashHandler.init(this);
	}

	/**
	 * 初始化屏幕宽度、高度....
	 */
	public void initPhoneInfo() {
		// 获取分辨率等
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// 屏幕宽度
		WIDTH = dm.widthPixels;
		// 屏幕高度
		HEIGHT = dm.heightPixels;
		// 屏幕密度
		DENSITY = dm.density;
	}

	/*
	 * 配置缓存，缓存相关处理
	 */
	private void initImageLoader() {
		// 创建配置ImageLoader(所有的选项都是可选的,只使用那些你真的想定制)，这个可以设定在APPLACATION里面，设置为全局的配置参数
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(3)
				.memoryCache(new LruMemoryCache(30 * 1024 * 1024))
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
		// Called only after ImageLoader.getInstance().init(config), so the loader is configured by
		// then.
		ImageManager.init();
	}

	/** *********************** 窗体管理 ************************ */
	private List<Activity>	mTask;

	/**
	 * Activities are appended in the order they register, so the last entry is the newest.
	 */
	public void addToTask(Activity activity) {
		mTask.add(activity);
	}

	/**
	 * Removes one occurrence; an activity that is not in the list is ignored.
	 */
	public void exitFromTask(Activity activity) {
		if (mTask.contains(activity)) {
			mTask.remove(activity);
		}
	}

	/**
	 * Finishes every registered activity, then empties the list.
	 */
	public void cleanTask() {
		for (Activity item : mTask) {
			item.finish();
		}
		mTask.clear();
	}

	/**
	 * 得到程序窗口管理
	 */
	public List<Activity> getActivityTask() {
		// Returns the list itself, so changes a caller makes affect the tracked activities.
		return mTask;
	}

	/*
	 * 得到顶层窗口
	 */
	public Activity getTaskTop() {
		// Returns the most recently added activity; with an empty list this throws
		// IndexOutOfBoundsException.
		return mTask.get(mTask.size() - 1);
	}
	public final String PREF_USERNAME="username";
}
