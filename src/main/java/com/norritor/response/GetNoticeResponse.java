/*
 * Gives the notice-info endpoint and turns the data string extracted by BaseResponse.getObj into a
 * NoticeBean with JSONUtls.toObj.
 */
package com.norritor.response;

import com.norritor.bean.json.NoticeBean;
import com.norritor.utils.JSONUtls;

public class GetNoticeResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/member/getNoticeInfo";
	}

	@Override
	public NoticeBean getObj(String response) {
		String dataObj = (String) super.getObj(response);
		return JSONUtls.toObj(dataObj, NoticeBean.class);
	}
}
