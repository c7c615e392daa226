/*
 * Empty serializable type with no fields of its own.
 */
package com.norritor.bean.json;

import java.io.Serializable;

public class ChatHistoryListBean implements Serializable {
}
