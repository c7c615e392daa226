package com.norritor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.norritor.utils.SharedPreferencesUtils;

/**
 * Base of the plain screens: registers with the app's task list, loads the logged-in member id,
 * then runs the four init steps in order. It sets no content, so subclasses may still request
 * window features after super.onCreate.
 */
public abstract class BaseActivity extends Activity {

	protected MyApplication	mApp;
	/** The logged-in member (pref "member_id"), 0 when none. */
	protected int				memberId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (MyApplication) getApplication();
		memberId = (Integer) SharedPreferencesUtils.getParam(this, "member_id", 0);
		mApp.addToTask(this);
		doBeforeInit();
		initView();
		setListener();
		doAfaterInit();
	}

	@Override
	protected void onDestroy() {
		mApp.exitFromTask(this);
		super.onDestroy();
	}

	/** Back button of the title bar (android:onClick="onBack"). */
	public void onBack(View v) {
		finish();
	}

	/** Reads intents and data the views need. */
	protected abstract void doBeforeInit();

	/** Sets the content and finds the views. */
	protected abstract void initView();

	protected abstract void setListener();

	/** Fills the views and starts the first requests. */
	protected abstract void doAfaterInit();
}
