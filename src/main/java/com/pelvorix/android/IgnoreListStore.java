/*
 * Keeps the two app lists as private preference files whose keys are package names and whose
 * values are labels. Only whether a key is present counts when a package is tested.
 */
package com.pelvorix.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ignore list (apps a kill spares) and the kill-only list (the only apps a mode 1 kill ends),
 * each a preference file mapping package name to label.
 */
public class IgnoreListStore
{
	static final String IGNORE_LIST = "ignore_list";
	static final String KILL_ONLY_LIST = "killonly_list";

	private static SharedPreferences getList(Context context, String list)
	{
		return context.getSharedPreferences(list, Context.MODE_PRIVATE);
	}

	static void add(Context context, String list, String pkg, String label)
	{
		// Writing the same package again overwrites its label, so each package appears once.
		getList(context, list).edit().putString(pkg, label).apply();
	}

	public static boolean isInIgnoreList(Context context, String pkg)
	{
		return getList(context, IGNORE_LIST).contains(pkg);
	}

	public static boolean isInKillOnlyList(Context context, String pkg)
	{
		return getList(context, KILL_ONLY_LIST).contains(pkg);
	}
}
