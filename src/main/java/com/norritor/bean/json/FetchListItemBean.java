/*
 * Serializable feed entry: a member, their image, the like and score user lists, and a member
 * count string. Two entries are equal when their members are the same reference, which includes
 * both being null, or when member.equals holds. For UserBean that means the same memberId, so the
 * image and the lists are ignored.
 */
package com.norritor.bean.json;

import java.io.Serializable;
import java.util.ArrayList;

public class FetchListItemBean implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized entries readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = -3461725609392532142L;

	public String hottestChatMemberNum;

	public UserBean member;

	public ArrayList<UserBean> likeList;

	public ArrayList<UserBean> scoreList;

	public ImageItemBean image;

	@Override
	public boolean equals(Object o) {

		boolean result = false;
		if (o != null && o instanceof FetchListItemBean) {
			FetchListItemBean item = (FetchListItemBean) o;
			if (item.member == member) {
				result = true;
			} else if (member != null) {
				result = member.equals(item.member);
			}
		}
		return result;
	}
}
