package com.norritor.bean.json;

/**
 * One system message with its text, image, type, status, ids, member and creation times.
 */
public class SystemMsgItemBean {

	public String createDatetime;
	public String createTime;

	public String message;
	public IdImageBean image;
	public int type;
	public int status;
	public int id;
	public int toId;
	public UserBean member;
}
