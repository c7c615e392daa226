/*
 * Pairs the member list endpoint with its reply, which is parsed as a JSON object whose values
 * each hold one member; every value becomes a UserBean, added in the order the keys are iterated.
 */
package com.norritor.response;

import com.norritor.bean.json.UserBean;
import com.norritor.utils.JSONUtls;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListResponse extends BaseResponse {
	@Override
	public String getUrl() {
		return "http://api.photohub.example/app.php/api/member/getMemberList";
	}

	@Override
	public ArrayList<UserBean> getObj(String json) {
		String dataObj = (String) super.getObj(json);
		ArrayList<UserBean> beans = new ArrayList<UserBean>();
		try {
			JSONObject jo = new JSONObject(dataObj);
			Iterator<String> keys = jo.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				// Each value is read as text and parsed on its own, so the keys are dropped and
				// only the member objects survive.
				String value = jo.getString(key);
				UserBean bean = JSONUtls.toObj(value, UserBean.class);
				beans.add(bean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			beans = null; // a malformed list is a failure, not an empty one
		}
		return beans;
	}

}
