/*
 * Pairs the app start endpoint with its reply, mapping the string taken out by the base class's
 * getObj into a StartBean.
 */
package com.norritor.response;

import com.norritor.bean.json.StartBean;
import com.norritor.utils.JSONUtls;

public class StartResponse extends BaseResponse {
	@Override
	public String getUrl() {
		return "http://api.photohub.example/app.php/api/app/start";
	}

	@Override
	public StartBean getObj(String json) {
		String dataObj = (String) super.getObj(json);
		return JSONUtls.toObj(dataObj, StartBean.class);
	}

}
