package com.norritor.bean.json;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable page of system messages. It carries maxTime, currentTime, count and limit, plus a
 * code and message for the response.
 */
public class SystemMsgListBean implements Serializable {
	public ArrayList<SystemMsgItemBean> list;
	public long maxTime;
	public String currentTime;
	public int count;
	public int limit;

	public int code;
	public String message;
}
