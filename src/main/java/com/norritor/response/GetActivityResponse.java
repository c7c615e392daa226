/*
 * Names the current-activity endpoint and parses the data string BaseResponse.getObj returns into
 * a List of ActivityBean with JSONUtls.toListObj.
 */
package com.norritor.response;

import com.norritor.bean.json.ActivityBean;
import com.norritor.utils.JSONUtls;

import java.util.List;

public class GetActivityResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/activity/getCurrentActivity";
	}

	@Override
	public List<ActivityBean> getObj(String response) {
		String dataObj = (String) super.getObj(response);
		return JSONUtls.toListObj(dataObj, ActivityBean.class);
	}
}
