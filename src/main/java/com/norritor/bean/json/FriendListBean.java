package com.norritor.bean.json;

import java.util.List;

/**
 * Wrapper around a list of friend UserBeans.
 */
public class FriendListBean {
	public List<UserBean> list;
}
