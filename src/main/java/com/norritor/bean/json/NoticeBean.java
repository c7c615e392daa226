package com.norritor.bean.json;

import java.io.Serializable;

/**
 * Serializable counts of system messages, fans and followers.
 */
public class NoticeBean implements Serializable {

	public int totalSystemMessage;
	public String totalFans;
	public String totalFollower;
}
