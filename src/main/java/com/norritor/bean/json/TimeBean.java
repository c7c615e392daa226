package com.norritor.bean.json;

import java.io.Serializable;

/**
 * Serializable time value with a date string, timezone name and timezone type.
 */
public class TimeBean implements Serializable {

	public int timezone_type;
	public String date;
	public String timezone;
}
