/*
 * Names the add-feel endpoint and parses the data string that BaseResponse.getObj extracts into an
 * ImageItemBean with JSONUtls.toObj.
 */
package com.norritor.response;

import com.norritor.bean.json.ImageItemBean;
import com.norritor.utils.JSONUtls;

public class AddFeelResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/feel/addFeel";
	}

	@Override
	public ImageItemBean getObj(String response) {
		String dataObj = (String) super.getObj(response);
		return JSONUtls.toObj(dataObj, ImageItemBean.class);
	}
}
