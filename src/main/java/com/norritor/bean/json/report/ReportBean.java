/*
 * Upload body: device code, member id and the logged action list.
 */
package com.norritor.bean.json.report;

import java.util.List;

/*
 * 用户数据上传
 */
public class ReportBean {
	public String deviceCode;
	public String memberId;
	public List<ParametersBean> parameters;
	
}
