/*
 * Pairs the image detail endpoint with its reply, mapping the string the base class's getObj
 * extracts into a FetchListItemBean.
 */
package com.norritor.response;

import com.norritor.bean.json.FetchListItemBean;
import com.norritor.utils.JSONUtls;

public class ViewDetailResponse extends BaseResponse {
	@Override
	public String getUrl() {
		return "http://api.photohub.example/app.php/api/image/viewDetail";
	}

	@Override
	public FetchListItemBean getObj(String json) {
		String dataObj = (String) super.getObj(json);
		return JSONUtls.toObj(dataObj, FetchListItemBean.class);
	}

}
