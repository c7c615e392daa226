/*
 * Serializable charm data: level, alias, exp value and an array of image strings.
 */
package com.norritor.bean.json;

import java.io.Serializable;

public class CharmBean implements Serializable {
	
	
	public int level;
	public String alias;
	public int exp;
	public String[] image;
}
