/*
 * Names the add-report endpoint and parses the data string extracted by BaseResponse.getObj into a
 * DefaultBean via JSONUtls.toObj.
 */
package com.norritor.response;

import com.norritor.bean.json.DefaultBean;
import com.norritor.utils.JSONUtls;

public class ReportResponse extends BaseResponse {

	@Override
	public String getUrl() {
		return "http://api.appserver.example/app.php/api/report/addReport";
	}

	@Override
	public DefaultBean getObj(String response) {
		String dataObject = (String) super.getObj(response);
		return JSONUtls.toObj(dataObject, DefaultBean.class);
	}
}
