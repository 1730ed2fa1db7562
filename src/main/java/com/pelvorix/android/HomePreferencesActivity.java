/*
 * Builds the settings screen from its XML and wires the two list entries to an IgnoreListDialog.
 * Mode 1 opens the ignore list and mode 2 the kill-only list, the same modes
 * IgnoreListEditor.addToList takes.
 */
package com.pelvorix.android;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.pelvorix.android.tools.AppUtils;
import com.pelvorix.android.ui.ignore.IgnoreListDialog;

/**
 * The settings screen: widget press action, auto clean, widget update interval, and the two app
 * lists.
 */
public class HomePreferencesActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		findPreference("ignore_list").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new IgnoreListDialog(HomePreferencesActivity.this, 1).show();
				// Returning true marks the click as handled, so the preference starts nothing of
				// its own.
				return true;
			}
		});
		findPreference("killonly_list").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				new IgnoreListDialog(HomePreferencesActivity.this, 2).show();
				return true;
			}
		});
	}

	/**
	 * Runs a command through su; true when it ran and exited 0. Blocks while su asks the user.
	 */
	public static boolean requestRootAccess(Context context)
	{
		// The context is not used; only the command's exit code matters.
		return AppUtils.execute("id", null, null) == 0;
	}
}
