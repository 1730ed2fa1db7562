/*
 * Starts the app lock package through its launcher intent. When it has none, or the start fails,
 * it falls back to ExplorerLauncher's install prompt with the not-found message.
 */
package com.pelvorix.android.tools;

import android.app.Activity;

import com.pelvorix.android.R;
import com.pelvorix.android.util.ExplorerLauncher;

/**
 * Opens the maker's app lock, or offers its install when it is missing.
 */
public class AppLockLauncher {

	public static final String APPLOCK_PACKAGE = "com.pelvorix.android.applock";

	public static void launch(Activity activity) {
		ExplorerLauncher.launchPackage(activity, APPLOCK_PACKAGE, activity.getString(R.string.applock_not_find));
	}
}
