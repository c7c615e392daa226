/*
 * Holds one activity's id, name, text, status, time span, link and image.
 */
package com.norritor.bean.json;

public class ActivityBean {

	public int id;
	public String name;
	public String introduce;
	public int status;
	public String startTime;
	public String endTime;
	public String link;
	public String image;
}
