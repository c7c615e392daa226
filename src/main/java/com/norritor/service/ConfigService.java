/*
 * Runs once per intent on the IntentService worker thread, gathering device, app, network and
 * location facts and posting them as form fields to a statistics endpoint. The screen size and
 * report type come from the caller's intent extras, while the member id comes from shared
 * preferences with 0 as the fallback. The post uses a blocking client, so the callbacks only log
 * and the worker finishes after the reply or the failure.
 */
package com.norritor.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import com.norritor.bean.json.report.LocationBean;
import com.norritor.bean.json.report.ScreenSizeBean;
import com.norritor.utils.JSONUtls;
import com.norritor.utils.LogUtils;
import com.norritor.utils.OS;
import com.norritor.utils.SharedPreferencesUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;
import org.json.JSONObject;

/***
 * Sends device, app and screen information to the statistics server.
 */
public class ConfigService extends IntentService {
	private static final String URL = "http://owl.photohub.example/behavior/config";

	public ConfigService() {
		super("ConfigService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogUtils.v(getClass().getSimpleName() + ":onHandleIntent");
		// A missing screensize extra leaves ssb null, and that null is still what gets serialised
		// into the screenSize field below.
		ScreenSizeBean ssb = (ScreenSizeBean) intent
				.getSerializableExtra("screensize");
		// The type defaults to 0 when the extra is absent.
		int type = intent.getIntExtra("type", 0);
		String memberId = "" + SharedPreferencesUtils.getParam(this, "member_id", 0);
		// OS is initialised with this service's context ahead of every OS getter that follows.
		OS.init(ConfigService.this);
		RequestParams reqs = new RequestParams();
		reqs.add("deviceCode", OS.getDeviceCode());
		reqs.add("memberId", memberId);
		reqs.add("type", type + "");
		reqs.add("dtu", OS.getDtu());
		reqs.add("platform", OS.getOSName());
		reqs.add("version", OS.getAppVersion());
		reqs.add("location", JSONUtls.toJSON(new LocationBean(OS.getLocation())));
		reqs.add("brand", Build.BRAND);
		reqs.add("model", Build.MODEL);
		reqs.add("OSversion", OS.getSystemVersion());
		reqs.add("screenSize", JSONUtls.toJSON(ssb));
		reqs.add("mobile", OS.getMobile());
		reqs.add("network", OS.getNetwork());

		SyncHttpClient client = new SyncHttpClient();
		// SyncHttpClient runs the request and its callbacks on this thread, so onHandleIntent
		// returns only after one callback has run.
		client.post(URL, reqs, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				LogUtils.v("***" + statusCode + "***");
				LogUtils.v(responseString);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				LogUtils.v("***" + statusCode + "***");
				LogUtils.v(response.toString());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				LogUtils.e("***" + statusCode + "***");
				throwable.printStackTrace();
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtils.v(getClass().getSimpleName() + ":onCreate");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LogUtils.v(getClass().getSimpleName() + ":onStart");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.v(getClass().getSimpleName() + ":onDestroy");
	}
}
