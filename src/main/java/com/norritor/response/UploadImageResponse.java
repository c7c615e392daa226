/*
 * Pairs the image upload endpoint with its reply, turning the string extracted by the base class's
 * getObj into an UploadImageBean.
 */
package com.norritor.response;

import com.norritor.bean.json.UploadImageBean;
import com.norritor.utils.JSONUtls;

public class UploadImageResponse extends BaseResponse {
	@Override
	public String getUrl() {
		return "http://api.photohub.example/app.php/api/image/uploadImage";
	}

	@Override
	public UploadImageBean getObj(String json) {
		String dataObj = (String) super.getObj(json);
		return JSONUtls.toObj(dataObj, UploadImageBean.class);
	}

}
