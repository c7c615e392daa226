/*
 * Stand-in for the Easemob chat SDK's EMCallBack (the SDK is not available):
 * the result of an asynchronous chat call, delivered on the main thread here.
 */
package com.easemob;

public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
