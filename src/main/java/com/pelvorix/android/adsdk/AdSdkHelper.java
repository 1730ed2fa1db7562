package com.pelvorix.android.adsdk;

import android.content.Context;
import android.util.Log;

/**
 * First step of the ad SDK's start (FacebookAdManager.init): keeps the application context.
 */
public class AdSdkHelper {

	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
		Log.i("AdSdkHelper", "ad sdk init for " + appContext.getPackageName());
	}
}
