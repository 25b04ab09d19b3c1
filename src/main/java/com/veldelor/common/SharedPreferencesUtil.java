/*
 * Reads and writes strings in one private preferences file. A missing key reads as the given
 * default, or as an empty string when no default is given.
 */
package com.veldelor.common;

import android.content.Context;

/** Saved settings and accounts, in one private preferences file. */
public class SharedPreferencesUtil {
	private static final String NAME = "tutor";

	public static String getValue(Context context, String key) {
		return getValue(context, key, "");
	}

	public static String getValue(Context context, String key, String def) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, def);
	}

	public static void setValue(Context context, String key, String value) {
		// commit writes synchronously, so this call blocks until the value is stored.
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
