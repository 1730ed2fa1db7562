/*
 * Launches TaskManager through the launcher intent on a host prepared with known memory, two
 * installed apps and four power settings, then compares three texts on its home card. Host state
 * is set before the activity is built because the activity reads it while loading, and settle
 * gives that loading time to end before any text is read.
 */
package com.pelvorix.android;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app starts as the launcher starts it, and its home card shows the host's state.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerStartTest {
	@Test
	public void homeCardShowsHostState() {
		// PowerToggleView keeps the adapter of an earlier test's process in a static field.
		ReflectionHelpers.setStaticField(PowerToggleView.class, "bluetoothAdapter", null);
		Context context = Host.context();
		// Total 4000 MB with 1500 MB available; the card shows the available figure, hence
		// "1500M".
		Host.memory(4000, 1500);
		// The two apps' 10 MB and 20 MB add up to the 30 MB the cache line is compared with.
		Host.app("com.example.mail", "Mail", 10L * 1024 * 1024, false);
		Host.app("com.example.maps", "Maps", 20L * 1024 * 1024, false);
		// Two switches on (Wi-Fi, sync), brightness high and a long timeout: four power items.
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		ContentResolver.setMasterSyncAutomatically(true);
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 600000);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start and resume and makes the activity visible, as a real launch
		// would.
		TaskManager activity = Robolectric.buildActivity(TaskManager.class, launcher).setup().get();
		Host.settle(2000);

		assertEquals("Free memory: 1500M", text(activity, R.id.text_avail_mem));
		// The expected size goes through the same Formatter call rather than a fixed string, so
		// the check follows the formatter's units and rounding.
		assertEquals("Cache: " + Formatter.formatFileSize(context, 30L * 1024 * 1024), text(activity, R.id.text_cache_total));
		assertEquals("Power items: 4 items", text(activity, R.id.text_power_optim));
	}

	private static String text(TaskManager activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
