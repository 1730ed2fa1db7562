/*
 * Reads and writes ints in the context's default shared preferences. putInt writes with commit,
 * which blocks until the file is written.
 */
package com.pelvorix.android.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Int values in the context's default shared preferences.
 */
public class PreferenceHelper {

	public static int getInt(Context context, String key, int def) {
		// Returns def when the key is missing.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
	}

	/**
	 * Returns whether the write reached storage.
	 */
	public static boolean putInt(Context context, String key, int value) {
		return PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
	}
}
