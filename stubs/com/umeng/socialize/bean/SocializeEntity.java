/*
 * Stand-in for Umeng share's SocializeEntity (the Umeng SDK is not available): the shared item,
 * named by its service descriptor.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {

	public final String mDescriptor;

	public SocializeEntity(String descriptor) {
		mDescriptor = descriptor;
	}
}
