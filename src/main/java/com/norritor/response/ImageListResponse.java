/*
 * Names the image-list endpoint but parses the data string from BaseResponse.getObj into an
 * ImageGroupBean, as ImageGroupResponse also does.
 */
package com.norritor.response;

import com.norritor.bean.json.ImageGroupBean;
import com.norritor.utils.JSONUtls;

public class ImageListResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/image/getImageList";
	}

	@Override
	public ImageGroupBean getObj(String response) {
		String dataObj = (String) super.getObj(response);
		return JSONUtls.toObj(dataObj, ImageGroupBean.class);
	}

}
