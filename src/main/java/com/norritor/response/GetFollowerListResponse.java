/*
 * Names the follower-list endpoint, also used by ChatHistoryListResponse, and parses
 * BaseResponse's data string into a SupportListBean with JSONUtls.toObj.
 */
package com.norritor.response;

import com.norritor.bean.json.SupportListBean;
import com.norritor.utils.JSONUtls;

public class GetFollowerListResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/follow/getFollowerList";
	}

	@Override
	public SupportListBean getObj(String response) {
		String dataObj = (String) super.getObj(response);
		return JSONUtls.toObj(dataObj, SupportListBean.class);
	}
}
