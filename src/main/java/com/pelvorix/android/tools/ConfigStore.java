/*
 * Holds the preference keys for the alarm hour settings and reads them through AdSettings, so they
 * share its config file. def is returned when a key is unset.
 */
package com.pelvorix.android.tools;

/**
 * Hour settings of the alarms, from the app's "config" preferences.
 */
public class ConfigStore {

	public static final String FACEBOOK_RESET_TIME = "facebook_reset_time";
	public static final String DOWNLOAD_AD_TIME = "download_ad_time";
	public static final String NOTIFY_CHECK_TIME = "notify_check_time";

	public static int getHours(String key, int def) {
		return AdSettings.getInt(key, def);
	}
}
