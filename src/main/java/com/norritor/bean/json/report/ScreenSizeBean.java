/*
 * Serializable screen dimensions; the constructor takes height before width.
 */
package com.norritor.bean.json.report;

import java.io.Serializable;

public class ScreenSizeBean implements Serializable {
	public ScreenSizeBean(int height,int width){
		this.height = height;
		this.width = width;
	}
	public int height;
	public int width;
	
}
