/*
 * Pairs a chat user with an EMConversation from the Easemob chat library. Equality depends only on
 * the user and ignores the conversation. Two instances match when they hold the same UserBean
 * reference or when the other's user equals this one. For UserBean, that means the same memberId.
 */
package com.norritor.bean;

import com.easemob.chat.EMConversation;
import com.norritor.bean.json.UserBean;

public class UserMessageBean {

	private UserBean user;
	private EMConversation eMessage;

	public UserMessageBean(UserBean user, EMConversation eMessage) {
		super();
		this.user = user;
		this.eMessage = eMessage;
	}
	
	public UserBean getUser() {
		return user;
	}

	public void setUser(UserBean user) {
		this.user = user;
	}

	public EMConversation getEMessage() {
		return eMessage;
	}

	public void setEMessage(EMConversation eMessage) {
		this.eMessage = eMessage;
	}

	@Override
	public boolean equals(Object o) {

		boolean result = false;
		if(o!=null && o instanceof UserMessageBean){
			UserMessageBean tUser = (UserMessageBean) o;
			// Reference equality also covers the case where both users are null.
			if(user == tUser.getUser()){
				result =true;
			} else if(tUser.getUser()!=null && tUser.getUser().equals(user)){
				result =true;
			}
			
		}
		return result;
	}

}
