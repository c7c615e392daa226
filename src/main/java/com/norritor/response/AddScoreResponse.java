/*
 * Gives the add-score endpoint address and turns the data string left by BaseResponse.getObj into
 * an AddScoreBean via JSONUtls.toObj.
 */
package com.norritor.response;

import com.norritor.bean.json.AddScoreBean;
import com.norritor.utils.JSONUtls;

public class AddScoreResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/score/addScore";
	}

	@Override
	public AddScoreBean getObj(String response) {
		String dataObj = (String) super.getObj(response);
		return JSONUtls.toObj(dataObj, AddScoreBean.class);
	}

}
