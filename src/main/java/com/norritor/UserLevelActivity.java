/*
 * Reads a positive member id from the "user" extra, finishing otherwise, and loads that member's
 * intro page in a WebView with JavaScript on.
 */
package com.norritor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.webkit.WebView;

public class UserLevelActivity extends BaseActivity {
	private int mToId;
	private WebView mWebView;

	@Override
	protected void doBeforeInit() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("user")) {
				mToId = intent.getIntExtra("user", 0);
			}
		}
		// Zero or negative ids end the activity, including the default 0 when the extra is
		// missing.
		if (mToId <= 0) {
			finish();
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_user_level);
		mWebView = (WebView) findViewById(R.id.aul_webview);
	}

	@Override
	protected void setListener() {
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void doAfaterInit() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The id goes after the # as a fragment, which is not sent to the server, so the page's
		// script reads it.
		mWebView.loadUrl("http://mp.photo-rating.example/charm/charm-intro.html#memberId="
				+ mToId);
	}

}
