package com.norritor.bean.json;

/**
 * Holds one supporter, with createTime used for grouping and createDatetime.
 */
public class SupportBean {
	public String createTime;
	public UserBean member;
	public String createDatetime;
}
