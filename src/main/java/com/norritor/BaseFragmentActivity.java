package com.norritor;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Base of the screens that host support fragments: registers with the app's task list. The init
 * steps are left to the subclasses, which call their own.
 */
public class BaseFragmentActivity extends FragmentActivity {

	protected MyApplication	mApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (MyApplication) getApplication();
		mApp.addToTask(this);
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
}
