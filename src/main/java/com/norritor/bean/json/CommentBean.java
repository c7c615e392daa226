/*
 * Holds one comment's id, creation time and text, and overrides equals for comparing comments.
 */
package com.norritor.bean.json;

public class CommentBean {
	public int id;
	public String createTime;
	public String comment;
	@Override
	public boolean equals(Object o) {
		boolean result =false;
		if(o instanceof CommentBean){
			CommentBean cb = (CommentBean)o;
			if(this == cb && id==cb.id){
				result =true;
			}
		}
		return result;
	}
	
}
