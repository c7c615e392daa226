/*
 * Reads queued user actions from the local database and, when there are any, posts them with the
 * device id and member id to a statistics endpoint. Success callbacks delete the queued actions
 * from the database, while failure callbacks keep them for a later run. Every callback sets
 * isGetRes, which ends the polling loop that bounds the wait to about 30 seconds. With no stored
 * actions the intent does nothing.
 */
package com.norritor.service;

import android.app.IntentService;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.norritor.bean.json.report.ReportBean;
import com.norritor.utils.DatabaseUtils;
import com.norritor.utils.JSONUtls;
import com.norritor.utils.LogUtils;
import com.norritor.utils.SharedPreferencesUtils;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

/***
 * Uploads the stored user actions to the statistics server and deletes them
 * once the server has answered.
 */
public class ReportService extends IntentService {
	private static final String URL = "http://owl.photohub.example/behavior/method";
	/**
	 * Written by every callback and read by the wait loop in onHandleIntent.
	 */
	private boolean isGetRes;

	public ReportService() {
		super("ReportService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogUtils.v(getClass().getSimpleName() + ":onHandleIntent");
		
		ReportBean reportBean = new ReportBean();
		
		reportBean.parameters = DatabaseUtils.readRepActions(ReportService.this);
		
		// An empty list means there is nothing to send, so no device lookup or request is made.
		if(!reportBean.parameters.isEmpty()){
			TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			reportBean.deviceCode = tm.getDeviceId();
			reportBean.memberId = "" + SharedPreferencesUtils.getParam(this, "member_id", 0);
			LogUtils.e("report size="+reportBean.parameters.size());
			// Only the action list is serialised into the parameters field; the device and member
			// ids travel as separate form fields.
			String json = JSONUtls.toJSON(reportBean.parameters);
			LogUtils.v(json);
			RequestParams reqs = new RequestParams();
			reqs.add("deviceCode", reportBean.deviceCode);
			reqs.add("memberId", reportBean.memberId);
			reqs.add("parameters", json);
			
			// the answer comes on this thread: an async handler would wait for this looper, busy in the loop below
			SyncHttpClient client = new SyncHttpClient();
			client.post(URL, reqs, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					LogUtils.v("***" + statusCode + "***");
					if(response != null) {
						LogUtils.v(response.toString());
					}
					// Deleting only after the server has answered keeps the actions queued if the
					// request fails.
					DatabaseUtils.deleteActionsFromDB(ReportService.this);
					isGetRes = true;
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String responseString) {
					LogUtils.v("***" + statusCode + "***");
					LogUtils.v(responseString);
					DatabaseUtils.deleteActionsFromDB(ReportService.this);
					isGetRes = true;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					LogUtils.e("***" + statusCode + "***");
					LogUtils.e("***" + responseString + "***");
					throwable.printStackTrace();
					// The failure still sets the flag so the wait ends, but the database rows stay
					// for the next run.
					isGetRes = true;
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					LogUtils.e("***" + statusCode + "***");
					if(errorResponse != null) {
						LogUtils.e("***" + errorResponse.toString() + "***");
					}
					throwable.printStackTrace();
					isGetRes = true;
				}
			});
			// wait up to 30 seconds for the answer
			long startThreadTime = System.currentTimeMillis();
			// Elapsed seconds use integer division, so with one-second sleeps the loop exits after
			// about 30 passes; at 29999 ms the quotient is 29, so it sleeps once more.
			while(!isGetRes && (System.currentTimeMillis() - startThreadTime) / 1000 < 30) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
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
