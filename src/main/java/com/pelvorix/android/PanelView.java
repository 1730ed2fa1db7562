/*
 * Shows and changes four power-related device settings. optimizeCommon reads Wi-Fi, brightness,
 * screen timeout and GPS into an on/off array and, when asked, lowers the first three. showState
 * turns that array into rows whose open or close button and tip text follow each state. The click
 * listener changes one setting directly and redraws the rows, while GPS is only offered through
 * the system location settings.
 */
package com.pelvorix.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Power page: Wi-Fi, screen brightness, screen timeout and GPS rows. PowerToggleView adds the
 * Bluetooth, auto-sync and mobile data rows of the same layout.
 */
public class PanelView extends AbstractHomeCard
{
	/** Manual brightness (0 to 255) at or below this counts as low. */
	private static final int LOW_BRIGHTNESS = 30;
	/** Screen timeout in ms at or below this counts as short. */
	private static final int SHORT_TIMEOUT = 30000;

	public PanelView(Activity activity, ViewGroup parent, boolean attach)
	{
		super(activity, parent, attach);

		// One listener serves all five buttons and tells them apart by view id.
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				if (id == R.id.btn_wifi_open || id == R.id.btn_wifi_close) {
					boolean enable = id == R.id.btn_wifi_open;
					getWifiManager(mActivity).setWifiEnabled(enable);
					// Shows the requested state, as Wi-Fi switches in the background.
					showRow(R.id.wifi_tips, R.id.btn_wifi_open, R.id.btn_wifi_close, enable);
				} else if (id == R.id.btn_brightness_close) {
					setLowBrightness(mActivity.getContentResolver());
					// The state is read back from the settings, so a refused write leaves the row
					// as it was.
					updateState();
				} else if (id == R.id.btn_timeout_close) {
					setShortTimeout(mActivity.getContentResolver());
					updateState();
				} else if (id == R.id.btn_gps_close) {
					// Apps cannot switch GPS: the location settings let the user do it.
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			}
		};
		findViewById(R.id.btn_wifi_open).setOnClickListener(listener);
		findViewById(R.id.btn_wifi_close).setOnClickListener(listener);
		findViewById(R.id.btn_brightness_close).setOnClickListener(listener);
		findViewById(R.id.btn_timeout_close).setOnClickListener(listener);
		findViewById(R.id.btn_gps_close).setOnClickListener(listener);
	}

	/**
	 * Returns {Wi-Fi on, brightness high or automatic, timeout long, GPS on}, each 1 or 0. With
	 * optimize, Wi-Fi is switched off, brightness set low and manual, and the timeout set short;
	 * GPS is only reported. withTips is not used here: the callers refresh the rows afterwards.
	 */
	public static int[] optimizeCommon(Activity activity, boolean optimize, boolean withTips)
	{
		int[] ret = new int[4];
		ContentResolver resolver = activity.getContentResolver();

		WifiManager wifiManager = getWifiManager(activity);
		if (wifiManager.isWifiEnabled()) {
			ret[0] = 1;
			if (optimize) {
				// Does not wait for Wi-Fi to switch off; ret[0] reports the state before the
				// change.
				wifiManager.setWifiEnabled(false);
			}
		}

		// A missing setting counts as on, since the defaults are manual mode with brightness 255.
		// For example, manual at 120 is above 30, so ret[1] is 1 and optimize sets it to 30;
		// automatic mode counts as on at any level.
		int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
				Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		int brightness = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 255);
		if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC || brightness > LOW_BRIGHTNESS) {
			ret[1] = 1;
			if (optimize) {
				setLowBrightness(resolver);
			}
		}

		// A missing timeout reads as 30000, which is not above the limit and so counts as short. A
		// timeout of 60000 counts as long, and optimize writes 30000.
		int timeout = Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, SHORT_TIMEOUT);
		if (timeout > SHORT_TIMEOUT) {
			ret[2] = 1;
			if (optimize) {
				setShortTimeout(resolver);
			}
		}

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			ret[3] = 1;
		}
		return ret;
	}

	public static int[] optimizeAll(Activity activity, boolean optimize, boolean withTips)
	{
		return optimizeCommon(activity, optimize, withTips);
	}

	private static WifiManager getWifiManager(Context context)
	{
		// Fetched from the application context, so the service is not tied to the activity passed
		// in.
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	// Writing system settings needs WRITE_SETTINGS; a refused write is only printed.
	private static void setLowBrightness(ContentResolver resolver)
	{
		try {
			// Manual mode is set first, because in automatic mode the system sets the level itself
			// and the stored value would not take effect.
			Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, LOW_BRIGHTNESS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void setShortTimeout(ContentResolver resolver)
	{
		try {
			Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, SHORT_TIMEOUT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The open button shows while the item is off, the close button while it is on. openId 0
	 * means the row has no open button.
	 */
	private void showRow(int tipsId, int openId, int closeId, boolean on)
	{
		// With Wi-Fi on, for example, the open button is gone, the close button shows and the tip
		// is tips_close. With it off the buttons swap and the tip is tips_closed.
		if (openId != 0) {
			findViewById(openId).setVisibility(on ? View.GONE : View.VISIBLE);
		}
		findViewById(closeId).setVisibility(on ? View.VISIBLE : View.GONE);
		((TextView) findViewById(tipsId)).setText(on ? R.string.tips_close : R.string.tips_closed);
	}

	private void showState()
	{
		// optimize is false, so this only reads: showing the page never changes a setting.
		int[] state = optimizeCommon(mActivity, false, false);
		showRow(R.id.wifi_tips, R.id.btn_wifi_open, R.id.btn_wifi_close, 1 == state[0]);
		showRow(R.id.brightness_tips, 0, R.id.btn_brightness_close, 1 == state[1]);
		showRow(R.id.timeout_tips, 0, R.id.btn_timeout_close, 1 == state[2]);
		showRow(R.id.gps_tips, 0, R.id.btn_gps_close, 1 == state[3]);
	}

	@Override
	public void refresh()
	{
		showState();
	}

	public void updateState()
	{
		showState();
	}

	public Context getPanelContext()
	{
		return mActivity;
	}

	@Override
	protected int getViewResId()
	{
		return R.layout.power_panel;
	}
}
