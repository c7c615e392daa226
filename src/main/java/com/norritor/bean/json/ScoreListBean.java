package com.norritor.bean.json;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable page of ScoreItemBean entries with its page number.
 */
public class ScoreListBean implements Serializable {
	public ArrayList<ScoreItemBean> list;
	public int page;

}
