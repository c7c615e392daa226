/*
 * Pairs the generic upload endpoint with its reply, casting the base class's getObj result to
 * String and mapping it to an ImageInfoBean.
 */
package com.norritor.response;

import com.norritor.bean.json.ImageInfoBean;
import com.norritor.utils.JSONUtls;

public class UploadResponse extends BaseResponse {
	@Override
	public String getUrl() {
		return "http://api.photohub.example/app.php/api/upload/upload";
	}

	@Override
	public ImageInfoBean getObj(String json) {
		String dataObj = (String) super.getObj(json);
		return JSONUtls.toObj(dataObj, ImageInfoBean.class);
	}
}
