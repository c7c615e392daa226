/*
 * Serializable size string, URL and pixel dimensions for one image variant.
 */
package com.norritor.bean.json;

import java.io.Serializable;

public class ImageInfoBean implements Serializable {

	public String sizeArr;
	public String url;
	public int width;
	public int height;

}
