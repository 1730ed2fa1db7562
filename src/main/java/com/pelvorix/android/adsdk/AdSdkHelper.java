/*
 * Writes one info line to the system log with the calling app's package name, and keeps no state.
 */
package com.pelvorix.android.adsdk;

import android.content.Context;
import android.util.Log;

/**
 * First step of the ad SDK's start (FacebookAdManager.init): notes it in the log.
 */
public class AdSdkHelper {

	public static void init(Context context) {
		Log.i("AdSdkHelper", "ad sdk init for " + context.getPackageName());
	}
}
