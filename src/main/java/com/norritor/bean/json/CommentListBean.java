/*
 * One page of comment items with its limit and a maxTime value.
 */
package com.norritor.bean.json;

import java.util.List;

public class CommentListBean {
	public int limit;
	public List<CommentItemBean> list;
	public long maxTime;
}
