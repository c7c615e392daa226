/*
 * Pairs a comment with the UserBean who wrote it. Equality looks only at the comment field and
 * never at the member. Items whose comment fields are different references are never equal.
 */
package com.norritor.bean.json;

public class CommentItemBean {
	public UserBean member;
	public CommentBean comment;
	@Override
	public boolean equals(Object o) {
		
		if(o==null){
			return false;
		} else if (o instanceof CommentItemBean){
			if(comment != ((CommentItemBean) o).comment){
				return false;
			}else {
				return comment.equals(((CommentItemBean) o).comment);
			}
		}else {
			return false;
		}
		
		
	}
}
