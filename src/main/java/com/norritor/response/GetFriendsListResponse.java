/*
 * Names the friend-list endpoint and parses the data string extracted by BaseResponse.getObj into
 * a FriendListBean using JSONUtls.toObj.
 */
package com.norritor.response;

import com.norritor.bean.json.FriendListBean;
import com.norritor.utils.JSONUtls;

public class GetFriendsListResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/follow/getFriendList";
	}

	@Override
	public FriendListBean getObj(String respose) {
		String dataObj = (String) super.getObj(respose);
		return JSONUtls.toObj(dataObj, FriendListBean.class);
	}

}
