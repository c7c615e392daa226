/*
 * Holds total score and ticket values, both kept as strings.
 */
package com.norritor.bean.json;

public class AddScoreBean {
	public String totalScore;
	public String totalTicket;
}
