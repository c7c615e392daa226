package com.norritor.bean.json;

import java.util.List;

/**
 * One page of ImageItemBean entries with its page number.
 */
public class ImageGroupBean {

	public List<ImageItemBean> list;
	public int page;
}
