/*
 * Serializable wrapper around a list of FetchListItemBean entries.
 */
package com.norritor.bean.json;

import java.io.Serializable;
import java.util.ArrayList;

public class FetchListBean implements Serializable {
	public ArrayList<FetchListItemBean> list;
}
