/*
 * Starts the file explorer or another package. When nothing can handle the request, it falls back
 * to a dialog that offers the package's market page. launch, launchPackage and openPath each build
 * or receive an intent and catch ActivityNotFoundException. All routes meet in promptInstall,
 * where a failed start ends in a toast.
 */
package com.pelvorix.android.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.pelvorix.android.R;

/**
 * Opens the maker's file explorer (or another of the maker's apps by package), and offers the
 * install from the market when the app is missing.
 */
public class ExplorerLauncher {

	public static final String EXPLORER_PACKAGE = "com.pelvorix.android.pop";

	/**
	 * Starts the explorer intent. When its activity is missing, offerInstall asks to install the
	 * explorer; without it only a failure toast shows.
	 */
	public static void launch(Context context, Intent intent, boolean offerInstall) {
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (offerInstall) {
				promptInstall(context, EXPLORER_PACKAGE, context.getString(R.string.fex_not_find));
			} else {
				ToastUtil.show(context, context.getString(R.string.activity_start_fail), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Starts the package's launcher activity, or offers its install with msg when it has none.
	 */
	public static void launchPackage(Context context, String pkg, String msg) {
		// Null when the package is not installed or has no launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent == null) {
			promptInstall(context, pkg, msg);
			return;
		}
		// NEW_TASK lets a context that is not an activity, such as the application, start it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			promptInstall(context, pkg, msg);
		}
	}

	/**
	 * Opens the explorer on a scheme such as "pic://", or on its start screen for null.
	 */
	public static void openPath(Context context, String scheme) {
		String msg = context.getString(R.string.fex_not_find);
		if (scheme == null) {
			launchPackage(context, EXPLORER_PACKAGE, msg);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
		// Pinned to the explorer so that no other app answers the scheme; when the explorer is not
		// installed, the start throws.
		intent.setPackage(EXPLORER_PACKAGE);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			promptInstall(context, EXPLORER_PACKAGE, msg);
		}
	}

	/**
	 * Shows msg in a dialog whose Install button opens the package's market page.
	 */
	public static void promptInstall(final Context context, final String pkg, String msg) {
		// Needs a context that can show a window, such as an activity.
		new AlertDialog.Builder(context)
				.setMessage(msg)
				.setPositiveButton(R.string.btn_install, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							// This is reached when no installed app handles market links.
							ToastUtil.show(context, context.getString(R.string.activity_start_fail), Toast.LENGTH_SHORT);
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
