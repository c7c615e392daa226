package com.norritor.bean;

/**
 * An album entry: its id, a text (the folder path) and the path of its cover image.
 */
public class Bean {
	public String	id;
	public String	text;
	public String	imgPath;
}
