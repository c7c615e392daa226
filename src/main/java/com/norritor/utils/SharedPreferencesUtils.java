package com.norritor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the app's one preferences file.
 */
public class SharedPreferencesUtils {

	private static final String	FILE_NAME	= "share_data";

	/**
	 * Returns the default object itself when the key is absent, else the stored value read as the
	 * default's type (String, Integer or Boolean).
	 */
	public static Object getParam(Context context, String key, Object defaultObject) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		if (!sp.contains(key)) {
			return defaultObject;
		}
		if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		}
		return sp.getString(key, (String) defaultObject);
	}

	/**
	 * Stores the value by its type; a null value removes the key.
	 */
	public static void setParam(Context context, String key, Object object) {
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE).edit();
		if (object == null) {
			editor.remove(key);
		} else if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else {
			editor.putString(key, object.toString());
		}
		editor.apply();
	}
}
