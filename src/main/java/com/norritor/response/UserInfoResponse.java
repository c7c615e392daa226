/*
 * Pairs the member info endpoint with its reply, mapping the string the base class's getObj yields
 * into a UserBean.
 */
package com.norritor.response;

import com.norritor.bean.json.UserBean;
import com.norritor.utils.JSONUtls;

public class UserInfoResponse extends BaseResponse {
	@Override
	public String getUrl() {
		return "http://api.photohub.example/app.php/api/member/getMemberInfo";
	}

	@Override
	public UserBean getObj(String json) {
		String dataObj = (String) super.getObj(json);
		return JSONUtls.toObj(dataObj, UserBean.class);
	}

}
