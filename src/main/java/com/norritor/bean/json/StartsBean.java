package com.norritor.bean.json;

/**
 * Holds a title, link, image, residence time, start and end TimeBeans, and a size string.
 */
public class StartsBean {
	public String title;
	public String link;
	public String image;
	public int residence_time;
	public TimeBean end_time;
	public TimeBean start_time;
	public String size;

}
