/*
 * Names the system-message-list endpoint, overwrites the response parameter with BaseResponse's
 * data string and parses that into a SystemMsgListBean.
 */
package com.norritor.response;

import com.norritor.bean.json.SystemMsgListBean;
import com.norritor.utils.JSONUtls;

public class GetSysMsgListResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/message/getSystemMessageList";
	}

	@Override
	public SystemMsgListBean getObj(String response) {
		response = (String) super.getObj(response);
		return JSONUtls.toObj(response, SystemMsgListBean.class);
	}
}
