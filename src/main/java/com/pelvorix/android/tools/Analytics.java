/*
 * Keeps one process-wide event logger. The first factory call fixes its enabled flag and name, and
 * every later call returns that same object whatever it passes. When enabled, each event goes to
 * the system log as the name, the category and the action.
 */
package com.pelvorix.android.tools;

import android.content.Context;
import android.util.Log;

/**
 * Event log of the app (no analytics service): events go to the system log. One instance, made
 * by the first getInstance(Context, boolean, String) or getTracker call; until then getInstance()
 * and getDefault() return null.
 */
public class Analytics {

	private static final String TAG = "Analytics";
	private static Analytics instance;

	private boolean enabled;
	private String name;

	private Analytics(boolean enabled, String name) {
		this.enabled = enabled;
		this.name = name;
	}

	/**
	 * enabled false keeps the events out of the log. name goes before each event.
	 */
	public static synchronized Analytics getInstance(Context context, boolean enabled, String name) {
		// Later arguments are ignored once an instance exists, e.g. a second call with enabled
		// true leaves a disabled logger disabled. context is not used.
		if (instance == null) {
			instance = new Analytics(enabled, name);
		}
		return instance;
	}

	public static Analytics getTracker(Context context, boolean enabled, String name) {
		return getInstance(context, enabled, name);
	}

	public static synchronized Analytics getInstance() {
		return instance;
	}

	public static Analytics getDefault() {
		return getInstance();
	}

	public void trackEvent(String category, String action) {
		if (enabled) {
			Log.i(TAG, name + ": " + category + " " + action);
		}
	}

	public void logEvent(String category, String action) {
		trackEvent(category, action);
	}
}
