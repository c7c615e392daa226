package com.norritor.bean.json;

import java.io.Serializable;

/**
 * Serializable member profile with identity, profile, social counts, charm data, credentials and a
 * nested array of recent visitors. Identity is the integer memberId alone. equals ignores every
 * other field, so a partly filled UserBean still matches a full one with the same memberId.
 * hashCode returns memberId, so HashMap and HashSet lookups group users the same way.
 */
public class UserBean implements Serializable{

	/**
	 * A fixed serialVersionUID of 1 keeps serialized users readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	public int memberId;
	public String memberSn;
	public int firstImage;
	public String birth;
	public String nickname;
	public String avatar;
	public int sex;
	public int age;
	public String introduce;
	public int messageCount;
	public String totalFollower;
	public String totalFollow;
	public String totalFans;
	public int follow;
	public CharmBean exp;
	public int vipLevel;
	public int score;
	public String easemobPassword;
	public String password;
	public String token;
	public int imageId;
	public String voice;
	public String voiceTime;
	public String createTime;
	public int totalFavor;
	public UserBean[] latestVisitors;


	@Override
	public boolean equals(Object o) {
		
		
		boolean result = false;
		if(o!=null && o instanceof UserBean){
			UserBean tUser = (UserBean) o;
			// Only memberId is compared; for example, two users with memberId 7 and different
			// nicknames are equal.
			if(tUser.memberId == memberId){
				result = true;
			}
			
		}
		
		return result;
	}

	// equal users (same memberId) hash alike
	@Override
	public int hashCode() {
		return memberId;
	}
}
