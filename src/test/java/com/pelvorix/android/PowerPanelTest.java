/*
 * Robolectric tests drive TaskManager against a simulated host. host() writes the Wi-Fi,
 * Bluetooth, master sync, brightness, screen timeout and GPS state, and hostState() reads most of
 * it back as an int array. launch() builds the activity and waits until the home card's one-click
 * button is enabled, which marks the card as loaded. click() and await() give posted work time to
 * run through Host.settle. The tests cover the power page's per-item buttons, the one-click
 * optimize from the home card and from the menu, and the count array of
 * PowerToggleView.optimizeAll.
 */
package com.pelvorix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The power page and the one-click power optimize. */
@RunWith(RobolectricTestRunner.class)
public class PowerPanelTest {
	/**
	 * Tips text for an item that costs power; brightness and timeout rows show it too while they
	 * are above their low settings.
	 */
	private static final String ON = "On, tap to turn off";
	private static final String OFF = "Off";
	/**
	 * Appended to the one-click toast only while GPS is on, because the optimize cannot switch GPS
	 * itself.
	 */
	private static final String GPS_MSG = "GPS is on and apps cannot turn it off: turn it off in Settings.";

	/**
	 * Set by launch(); every test calls launch() before reading views.
	 */
	private TaskManager activity;

	@Before
	public void freshProcess() {
		// PowerToggleView keeps the adapter of the first panel in a static field, as in a real
		// process; each test is a fresh process whose host resets its adapter.
		ReflectionHelpers.setStaticField(PowerToggleView.class, "bluetoothAdapter", null);
	}

	/** Sets the host: Wi-Fi, Bluetooth, sync, brightness (negative: automatic), timeout, GPS. */
	private static void host(boolean wifi, boolean bluetooth, boolean sync, int brightness, int timeout, boolean gps) {
		// Every call rewrites all six items, so a test can reset the host mid-test and the panel
		// reads the new values when a page is next opened.
		Context context = Host.context();
		((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifi);
		// Bluetooth is switched through the shadow of the default adapter, so the code under test
		// sees it through the same static adapter.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
		// Master sync is a process-wide static setting, not tied to the context.
		ContentResolver.setMasterSyncAutomatically(sync);
		ContentResolver resolver = context.getContentResolver();
		// The sign of brightness chooses the mode and its magnitude the level: -100 stores
		// automatic mode with level 100.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, brightness < 0
				? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// The level is stored even in automatic mode, so -10 leaves 10 in SCREEN_BRIGHTNESS, as
		// countsEachItemInItsIndex checks.
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, Math.abs(brightness));
		Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, timeout);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		// Mobile data is always reported on, and the same manager is registered for the default
		// data subscription so lookups by subscription id see that state.
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDataEnabled(true);
		shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
	}

	private void launch() {
		// setup() runs create, start and resume; the await then polls until the one-click button
		// is enabled.
		activity = Robolectric.buildActivity(TaskManager.class).setup().get();
		await(() -> activity.findViewById(R.id.btn_power_optim_once).isEnabled());
	}

	private static void await(BooleanSupplier condition) {
		// Up to 100 rounds of Host.settle(100); the final check fails with "timed out" if the
		// condition never holds.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Host.settle(100);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Settles after each click so work posted by the click has run before the next assertion.
		Host.settle(300);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Host state as {Wi-Fi, Bluetooth, sync, brightness, brightness mode, timeout}. */
	private static int[] hostState() {
		Context context = Host.context();
		ContentResolver resolver = context.getContentResolver();
		// Switches become 1 or 0; a missing setting reads as -1 and would fail the expected
		// arrays.
		return new int[] {((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled() ? 1 : 0,
				BluetoothAdapter.getDefaultAdapter().isEnabled() ? 1 : 0, ContentResolver.getMasterSyncAutomatically() ? 1 : 0,
				Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1),
				Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1),
				Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1)};
	}

	@Test
	public void powerPageShowsAndSwitchesEachItem() {
		host(true, true, true, 200, 60000, true);
		launch();
		click(R.id.content_power_optim);
		// Screen 4 of the RealViewSwitcher is the power page.
		assertEquals(4, ((RealViewSwitcher) activity.findViewById(R.id.pages)).getCurrentScreen());
		assertTrue(shown(R.id.bluetooth_view) && shown(R.id.auto_sync_view));
		// API 35 has no setMobileDataEnabled: the mobile data row stays hidden, but its state is read.
		assertFalse(shown(R.id.gprs_3g_view));
		// Reads ON because host() always enables mobile data.
		assertEquals(ON, text(R.id.gprs_3g_tips));
		int[] tips = {R.id.wifi_tips, R.id.bluetooth_tips, R.id.auto_sync_tips, R.id.brightness_tips, R.id.timeout_tips, R.id.gps_tips};
		for (int id : tips) {
			assertEquals(ON, text(id));
		}

		// Brightness and timeout "close" buttons lower those settings instead of switching them
		// off.
		for (int id : new int[] {R.id.btn_wifi_close, R.id.btn_bluetooth_close, R.id.btn_auto_sync_close,
				R.id.btn_brightness_close, R.id.btn_timeout_close}) {
			assertTrue(shown(id));
			click(id);
		}
		// Waits on Bluetooth's tips before reading the host, since the clicks' settling alone may
		// not let its change show.
		await(() -> OFF.equals(text(R.id.bluetooth_tips)));
		// Closing gives switches 0, brightness 30 in manual mode and a 30000 ms timeout, the same
		// floor the one-click optimize uses.
		assertArrayEquals(new int[] {0, 0, 0, 30, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 30000}, hostState());
		for (int id : new int[] {R.id.wifi_tips, R.id.auto_sync_tips, R.id.brightness_tips, R.id.timeout_tips}) {
			assertEquals(OFF, text(id));
		}
		assertTrue(shown(R.id.btn_wifi_open) && shown(R.id.btn_bluetooth_open) && shown(R.id.btn_auto_sync_open));
		// Once lowered, brightness and timeout hide their close buttons; no open button is checked
		// for them.
		assertFalse(shown(R.id.btn_brightness_close) || shown(R.id.btn_timeout_close));

		// GPS: apps cannot switch it, the button opens the location settings.
		click(R.id.btn_gps_close);
		// The GPS button starts the location settings screen instead of changing the provider.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		for (int id : new int[] {R.id.btn_wifi_open, R.id.btn_bluetooth_open, R.id.btn_auto_sync_open}) {
			click(id);
		}
		await(() -> ON.equals(text(R.id.bluetooth_tips)));
		// Only Wi-Fi, Bluetooth and sync have open buttons, so only the first three entries are
		// compared.
		assertArrayEquals(new int[] {1, 1, 1}, Arrays.copyOf(hostState(), 3));
		assertTrue(ON.equals(text(R.id.wifi_tips)) && ON.equals(text(R.id.auto_sync_tips)));
		assertTrue(shown(R.id.btn_wifi_close) && shown(R.id.btn_bluetooth_close) && shown(R.id.btn_auto_sync_close));
	}

	@Test
	public void oneClickOptimizeOnHomeCardAndPowerPage() {
		// Wi-Fi and sync on (2 switches), automatic brightness (1) and 60000 ms timeout (1) make 4
		// items; GPS is on but left out of the count.
		host(true, false, true, -100, 60000, true);
		launch();
		assertEquals("Power items: 4 items", text(R.id.text_power_optim));
		click(R.id.btn_power_optim_once);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("4 items optimized (2 switches, 1 brightness, 1 screen timeout). " + GPS_MSG,
				ShadowToast.getTextOfLatestToast());
		// The card reads 0 items afterwards although GPS is still on, because GPS is never counted
		// there.
		await(() -> "Power items: 0 items".equals(text(R.id.text_power_optim)));
		assertArrayEquals(new int[] {0, 0, 0, 30, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 30000}, hostState());

		// The power page's one-click (menu), here with only Bluetooth left on and GPS off.
		host(false, true, false, 30, 30000, false);
		click(R.id.content_power_optim);
		assertEquals(ON, text(R.id.bluetooth_tips));
		shadowOf(activity).clickMenuItem(1); // TaskManager's MENU_ONE_CLICK
		// The second toast marks the menu optimize as done.
		await(() -> ShadowToast.shownToastCount() == 2 && OFF.equals(text(R.id.bluetooth_tips)));
		// Only Bluetooth was on, so 1 switch; no GPS sentence follows because GPS is off.
		assertEquals("1 items optimized (1 switches, 0 brightness, 0 screen timeout). ", ShadowToast.getTextOfLatestToast());
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void countsEachItemInItsIndex() {
		host(false, false, false, 30, 30000, false);
		launch();
		// With both flags false, optimizeAll only counts: {switches, brightness, timeout, GPS}.
		assertArrayEquals(new int[] {0, 0, 0, 0}, PowerToggleView.optimizeAll(activity, false, false));
		// [0] counts each switch that is on: Wi-Fi, Bluetooth, sync.
		host(true, false, false, 30, 30000, false);
		assertArrayEquals(new int[] {1, 0, 0, 0}, PowerToggleView.optimizeAll(activity, false, false));
		host(true, true, true, 30, 30000, false);
		assertArrayEquals(new int[] {3, 0, 0, 0}, PowerToggleView.optimizeAll(activity, false, false));
		// [1] brightness above 30 or automatic; [2] timeout above 30 s; [3] GPS on.
		host(false, false, false, 31, 30001, false);
		assertArrayEquals(new int[] {0, 1, 1, 0}, PowerToggleView.optimizeAll(activity, false, false));
		// Automatic mode counts as brightness even at level 10.
		host(false, false, false, -10, 30000, true);
		assertArrayEquals(new int[] {0, 1, 0, 1}, PowerToggleView.optimizeAll(activity, false, false));
		// Counting alone leaves the host as it is.
		assertArrayEquals(new int[] {0, 0, 0, 10, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, 30000}, hostState());
	}

	@Test
	public void optimizeTurnsDownAllButGps() {
		host(true, true, true, 255, 600000, true);
		launch();
		// Passing true as the first flag applies the changes and still returns the counts taken
		// before them.
		assertArrayEquals(new int[] {3, 1, 1, 1}, PowerToggleView.optimizeAll(activity, true, false));
		// Bluetooth's change is awaited because it may show only after the call returns.
		await(() -> !BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertArrayEquals(new int[] {0, 0, 0, 30, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, 30000}, hostState());
		// GPS is only reported, so it is still counted afterwards.
		assertArrayEquals(new int[] {0, 0, 0, 1}, PowerToggleView.optimizeAll(activity, false, false));
	}
}
