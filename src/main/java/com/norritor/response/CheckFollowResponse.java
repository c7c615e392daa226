/*
 * Reads the follow-check reply: takes BaseResponse's data string, parses it as a JSON object and
 * returns its follow field, returning 0 when parsing throws JSONException.
 */
package com.norritor.response;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckFollowResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/follow/checkFollow";
	}

	@Override
	public Integer getObj(String response) {
		String dataObj = (String) super.getObj(response);
		int follow = 0;
		try {
			JSONObject jsonObject = new JSONObject(dataObj);
			follow = jsonObject.getInt("follow");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return follow;
	}

}
