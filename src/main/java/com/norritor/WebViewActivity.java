package com.norritor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of the "url" extra.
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
		mWebView.loadUrl(getIntent().getStringExtra("url"));
	}

}
