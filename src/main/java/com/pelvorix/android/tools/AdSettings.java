/*
 * Reads int settings from the private preferences file named config. The file is reached through
 * the application instance, so callers pass no context. def is returned when the key is unset.
 */
package com.pelvorix.android.tools;

import android.content.Context;

import com.pelvorix.android.TMApplication;

/**
 * Ad and widget settings, from the app's "config" preferences.
 */
public class AdSettings {

	public static final String KEY_FACEBOOK_LIMIT = "facebook_limit";
	public static final String KEY_WIDGET_STYLE = "widget_style";

	public static int getInt(String key, int def) {
		return TMApplication.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE).getInt(key, def);
	}
}
