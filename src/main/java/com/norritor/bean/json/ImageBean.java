/*
 * Serializable set of four ImageInfoBean variants of one image.
 */
package com.norritor.bean.json;

import java.io.Serializable;

public class ImageBean implements Serializable {

	public ImageInfoBean small;
	public ImageInfoBean origin;
	public ImageInfoBean main;
	public ImageInfoBean scale;

}
