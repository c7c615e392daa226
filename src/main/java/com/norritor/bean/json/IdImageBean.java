/*
 * Pairs an integer id with an ImageBean.
 */
package com.norritor.bean.json;

public class IdImageBean {
	public int id;
	public ImageBean image;
}
