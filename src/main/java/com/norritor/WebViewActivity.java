package com.norritor;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra; back goes back in the page history first.
 */
public class WebViewActivity extends BaseActivity {

	private WebView	mWebView;

	@Override
	protected void doBeforeInit() {
	}

	@Override
	protected void initView() {
		setContentView(R.layout.activity_web);
		mWebView = (WebView) findViewById(R.id.aweb_webview);
	}

	@Override
	protected void setListener() {
		// links open in this view
		mWebView.setWebViewClient(new WebViewClient());
	}

	@Override
	protected void doAfaterInit() {
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			finish();
		}
	}
}
