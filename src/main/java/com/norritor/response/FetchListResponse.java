/*
 * Names the fetch-list endpoint and parses the data string extracted by BaseResponse.getObj into a
 * FetchListBean with JSONUtls.toObj.
 */
package com.norritor.response;

import com.norritor.bean.json.FetchListBean;
import com.norritor.utils.JSONUtls;

public class FetchListResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/find/fetchList";
	}

	@Override
	public FetchListBean getObj(String response) {
		String dataObj = (String) super.getObj(response);
		return JSONUtls.toObj(dataObj, FetchListBean.class);
	}
}
