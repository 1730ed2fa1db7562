/*
 * Holds storage paths built once when the class loads; appDataDir takes the package name from
 * TMApplication.getInstance() at that time.
 */
package com.pelvorix.android;

import android.os.Environment;

public class StoragePaths {
	public static String appDataDir = "/sdcard/Android/data/"
		+ TMApplication.getInstance().getPackageName();
	public static String recommendDir = appDataDir + "/recomm";
	public static String pelvorixDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.pelvorix";
}
