package com.norritor.bean.json;

import java.io.Serializable;

/**
 * Serializable score entry: who scored, when, and the score.
 */
public class ScoreItemBean implements Serializable {
	
	public UserBean member;
	public String createTime;
	public int score;
}
