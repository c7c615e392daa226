package com.norritor.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON to beans and back (Gson): public fields map by name.
 */
public class JSONUtls {

	private static final Gson	GSON	= new Gson();

	/** Null for null or unparsable input. */
	public static <T> T toObj(String json, Class<T> cls) {
		if (json == null) {
			return null;
		}
		try {
			return GSON.fromJson(json, cls);
		} catch (JsonParseException e) {
			LogUtils.w("toObj " + cls.getSimpleName() + ": " + e.getMessage());
			return null;
		}
	}

	/** A JSON array as a list of beans; null for null or unparsable input. */
	public static <T> List<T> toListObj(String json, Class<T> cls) {
		if (json == null) {
			return null;
		}
		try {
			return GSON.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
		} catch (JsonParseException e) {
			LogUtils.w("toListObj " + cls.getSimpleName() + ": " + e.getMessage());
			return null;
		}
	}

	public static String toJSON(Object obj) {
		return GSON.toJson(obj);
	}
}
