/*
 * Names the comment-list endpoint and reuses the response parameter to hold BaseResponse's data
 * string before parsing it into a CommentListBean.
 */
package com.norritor.response;

import com.norritor.bean.json.CommentListBean;
import com.norritor.utils.JSONUtls;

public class CommentListResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/comment/getCommentList";
	}

	@Override
	public CommentListBean getObj(String response) {
		response = (String) super.getObj(response);
		return JSONUtls.toObj(response, CommentListBean.class);
	}
}
