/*
 * Unwraps the JSON envelope its subclasses share: getObj returns the data member as a string when
 * code is 0, and null for empty input, a non-zero code or a parse failure before data is set.
 * Subclasses cast that string before parsing it.
 */
package com.norritor.response;

import com.norritor.Constants;
import com.norritor.MyApplication;
import com.norritor.response.inf.Response;
import com.umeng.socialize.facebook.controller.utils.ToastUtil;

import org.json.JSONObject;

public abstract class BaseResponse implements Response {

	@Override
	public Object getObj(String response) {
		String data = null;
		if (null != response && response.length() > 0) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				int code = jsonObject.getInt("code");
				String message = jsonObject.getString("message");
				if (code == 0) {
					JSONObject dataObj = jsonObject.optJSONObject("data");
					if (dataObj == null) {
						data = jsonObject.optJSONArray("data").toString();
					} else {
						data = dataObj.toString();
						// As a side effect, data such as {"maxTime":1500} stores "1500" in
						// Constants.val_maxTime.
						if (dataObj.has("maxTime")) {
							Constants.val_maxTime = dataObj.getLong("maxTime") + "";
						}
					}
				} else {
					data = null;
					// The server's message is shown as a toast through the application context.
					ToastUtil.showToast(MyApplication.getInstance(), message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			data = null;

		}
		return data;
	}

}
