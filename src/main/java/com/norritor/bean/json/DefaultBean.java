/*
 * Empty type with no fields of its own.
 */
package com.norritor.bean.json;

public class DefaultBean {

}
