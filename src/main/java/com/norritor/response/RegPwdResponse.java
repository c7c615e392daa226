/*
 * Names the register-password endpoint and parses BaseResponse's data string into a LoginBean, the
 * same bean type LoginResponse returns.
 */
package com.norritor.response;

import com.norritor.bean.json.LoginBean;
import com.norritor.utils.JSONUtls;

public class RegPwdResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/member/registerPassword";
	}

	@Override
	public LoginBean getObj(String response) {
		String dataObj = (String) super.getObj(response);
		return JSONUtls.toObj(dataObj, LoginBean.class);
	}

}
