/*
 * Answers simple questions about the screen from the context's current configuration, and reads
 * the status bar height from the system resources. Nothing is cached, so each call reflects the
 * configuration at that moment.
 */
package com.pelvorix.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Screen facts read from the configuration and the system resources.
 */
public class DeviceUtil {

	/**
	 * Tablets are the devices with a large or extra large screen.
	 */
	public static boolean isTablet(Context context) {
		return isLargeScreen(context);
	}

	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size values run from small to extra large, so >= LARGE includes XLARGE.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isPortrait(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	public static int dpToPx(Context context, int dp) {
		return DensityUtil.dipToPx(context, dp);
	}

	/**
	 * The platform's status bar height in pixels, 0 if the platform does not define it.
	 */
	public static int getStatusBarHeight() {
		Resources resources = Resources.getSystem();
		// Looked up by name, as the dimen is not public API.
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			return resources.getDimensionPixelSize(id);
		}
		return 0;
	}
}
