/*
 * Binds the setMemberInfo endpoint to its reply: the string the base class's getObj extracts from
 * the raw JSON is mapped to a DefaultBean.
 */
package com.norritor.response;

import com.norritor.bean.json.DefaultBean;
import com.norritor.utils.JSONUtls;

public class SetMemberInfoResponse extends BaseResponse {
	@Override
	public String getUrl() {
		return "http://api.photohub.example/app.php/api/member/setMemberInfo";
	}

	@Override
	public DefaultBean getObj(String json) {
		String dataObj = (String) super.getObj(json);
		return JSONUtls.toObj(dataObj, DefaultBean.class);
	}

}
