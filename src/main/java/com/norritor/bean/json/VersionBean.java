/*
 * App version data: version string, OS value, force flag, download URL, introduction and date
 * strings.
 */
package com.norritor.bean.json;

public class VersionBean {
	public String versionSn;
	public int osName;
	public int isForce; //是否是强制
	public String url;
	public String introduce;
	public String dtu;
	public String date;
}
