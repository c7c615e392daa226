package com.norritor.bean.json;

/**
 * Login response wrapper holding the logged-in member.
 */
public class LoginBean {
	
	public UserBean member;

}
