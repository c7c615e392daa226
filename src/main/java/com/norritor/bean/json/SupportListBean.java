package com.norritor.bean.json;

import java.util.List;

/**
 * Wrapper around a list of SupportBean entries.
 */
public class SupportListBean {
  public List<SupportBean> list;
}
