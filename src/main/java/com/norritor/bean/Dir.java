/*
 * Holds a name and a length, plus whatever it inherits from Bean.
 */
package com.norritor.bean;

public class Dir extends Bean{
	public String name;
	public int length;
}
