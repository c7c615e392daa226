/*
 * Fetches the chat password from the app server, then logs into Easemob chat with the stored
 * member id. onHandleIntent posts request 38 through HttpUtils with this service as listener;
 * onReponse, on success with result code 0, saves the password in shared preferences and calls
 * loginEasemob. After 20 seconds the worker checks the chat connection and restarts this service
 * if it is still down, repeating the whole cycle.
 */
package com.norritor.service;

import android.app.IntentService;
import android.content.Intent;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.norritor.bean.json.UserBean;
import com.norritor.utils.HttpUtils;
import com.norritor.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class EasemobService extends IntentService implements
		HttpUtils.ResponseListener {
	/**
	 * Both are set in onReponse just before loginEasemob reads them.
	 */
	private String password;
	private String memberId;

	public EasemobService() {
		super("EasemobService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		registerEasemob();
		try {
			Thread.sleep(20000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// retry until the chat connection is up
		if(!EMChatManager.getInstance().isConnected()) {
			startService(new Intent(EasemobService.this, EasemobService.class));
		}
	}

	public void registerEasemob() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// request type 38: fetch the Easemob password
		HttpUtils.post(EasemobService.this, 38,
				params, this);
	}

	@Override
	public void onReponse(boolean success, int resultCode, int requestCode,
			String result, Object obj) {
		// The non-short-circuit & evaluates both sides, and obj is cast to UserBean only when both
		// hold.
		if (resultCode == 0 & success) {
			UserBean userBean = (UserBean) obj;
			password = userBean.easemobPassword;
			memberId = "" + SharedPreferencesUtils.getParam(this, "member_id", 0);
			SharedPreferencesUtils.setParam(this, "easemobPassword", userBean.easemobPassword);
			loginEasemob();
		}
	}

	private void loginEasemob() {
		EMChatManager.getInstance().login(memberId, password, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
			}
		});
	}
}
