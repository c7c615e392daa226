/*
 * Names the score-list endpoint and parses the data string returned by BaseResponse.getObj into a
 * ScoreListBean via JSONUtls.toObj.
 */
package com.norritor.response;

import com.norritor.bean.json.ScoreListBean;
import com.norritor.utils.JSONUtls;

public class GetScoreListResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/score/getScoreList";
	}

	@Override
	public ScoreListBean getObj(String response) {
		String dataObj = (String) super.getObj(response);
		return JSONUtls.toObj(dataObj, ScoreListBean.class);
	}

}
