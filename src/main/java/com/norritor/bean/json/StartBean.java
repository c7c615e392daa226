package com.norritor.bean.json;

/**
 * Startup data: a VersionBean, a starts flag and a logon value.
 */
public class StartBean {
	public VersionBean appVersion;
	public boolean starts;
	public int logon;
}
