package com.norritor.bean.json;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable list of uploaded ImageItemBeans with a lastId value.
 */
public class UploadImageBean implements Serializable {

	public int lastId;
    public ArrayList<ImageItemBean> list;

}
