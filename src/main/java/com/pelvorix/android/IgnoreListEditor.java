/*
 * Reads the settings screen's values from the default shared preferences and routes list additions
 * to IgnoreListStore. Number settings are kept as strings, so each one is read through getInt,
 * which parses the stored text or the given default.
 */
package com.pelvorix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static helpers for the lists and the settings HomePreferencesActivity's screen stores in the
 * default preferences. The list preferences store strings, so the numbers are parsed here.
 */
public class IgnoreListEditor
{
	static final String KEY_KILL_MODE = "kill_mode";
	static final String KEY_PICK_MODE = "pick_mode";
	static final String KEY_UPDATE_INTERVAL = "update_interval";
	static final String KEY_AUTO_CLEAN = "auto_clean";
	static final String KEY_AUTO_CLEAN_TYPE = "auto_clean_type";
	static final String KEY_ROOT_ENABLED = "root_enabled";

	private static SharedPreferences getPrefs(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static int getInt(Context context, String key, String def)
	{
		// A stored value that is not a decimal integer makes parseInt throw NumberFormatException.
		// A missing key falls back to def, and every def passed here parses.
		return Integer.parseInt(getPrefs(context).getString(key, def));
	}

	/**
	 * Mode 1 adds to the ignore list, any other mode to the kill-only list.
	 */
	public static void addToList(Context context, String pkg, String label, int mode)
	{
		// The label is stored as the value, so adding a package again only replaces its label.
		IgnoreListStore.add(context, mode == 1 ? IgnoreListStore.IGNORE_LIST : IgnoreListStore.KILL_ONLY_LIST,
				pkg, label);
	}

	/**
	 * Widget press: 0 kill, 1 open the picker, 2 confirm first, 3 kill empty, 4 kill-only list.
	 */
	public static int getKillMode(Context context)
	{
		return getInt(context, KEY_KILL_MODE, "0");
	}

	/**
	 * 0 draws the widget copy when the widget is pressed.
	 */
	public static int getPickMode(Context context)
	{
		return getInt(context, KEY_PICK_MODE, "0");
	}

	/**
	 * Widget update period in ms; stored in minutes.
	 */
	public static int getUpdateInterval(Context context)
	{
		// Converts minutes to ms: the default "30" gives 30 * 60 * 1000 = 1,800,000.
		return getInt(context, KEY_UPDATE_INTERVAL, "30") * 60 * 1000;
	}

	public static boolean isAutoCleanEnabled(Context context)
	{
		// False when the setting was never stored.
		return getPrefs(context).getBoolean(KEY_AUTO_CLEAN, false);
	}

	public static int getAutoCleanType(Context context)
	{
		return getInt(context, KEY_AUTO_CLEAN_TYPE, "0");
	}

	public static boolean isRootEnabled(Context context)
	{
		return getPrefs(context).getBoolean(KEY_ROOT_ENABLED, false);
	}

	/**
	 * The stored root grant: the same flag as isRootEnabled.
	 */
	public static boolean isRootAvailable(Context context)
	{
		return isRootEnabled(context);
	}

	public static void setRootEnabled(Context context, boolean enabled)
	{
		// apply updates the in-memory preferences at once and writes the file in the background.
		getPrefs(context).edit().putBoolean(KEY_ROOT_ENABLED, enabled).apply();
	}
}
