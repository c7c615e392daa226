/*
 * Gives one member-registration endpoint address and parses the data string from
 * BaseResponse.getObj into a UserBean with JSONUtls.toObj.
 */
package com.norritor.response;

import com.norritor.bean.json.UserBean;
import com.norritor.utils.JSONUtls;

public class RegisterEasemobResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/member/registerEasemob";
	}

	@Override
	public UserBean getObj(String response) {
		String dataObj = (String) super.getObj(response);
		return JSONUtls.toObj(dataObj, UserBean.class);
	}
}
