/*
 * Names the verify-code check endpoint; the data string extracted by BaseResponse.getObj is parsed
 * into a DefaultBean with JSONUtls.toObj.
 */
package com.norritor.response;

import com.norritor.bean.json.DefaultBean;
import com.norritor.utils.JSONUtls;

public class CheckVerifyCodeResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/member/checkVerifyCode";
	}

	@Override
	public DefaultBean getObj(String response) {
		String dataObj = (String) super.getObj(response);
		return JSONUtls.toObj(dataObj, DefaultBean.class);
	}

}
