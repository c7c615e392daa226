/*
 * Declares an empty utility class with no fields or methods.
 */
package com.norritor.utils;

public class PopWindowUtils {
}
