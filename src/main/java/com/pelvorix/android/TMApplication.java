/*
 * Sets up process-wide state when the app starts. The instance is stored first, so code reached
 * from the later init calls can already find it through getInstance. Then the config, the ad
 * manager and its alarm scheduler start, and a receiver maps the scheduler's broadcasts to ad
 * manager calls.
 */
package com.pelvorix.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvorix.android.ads.AlarmScheduler;
import com.pelvorix.android.ads.FacebookAdManager;
import com.pelvorix.android.widget.OemConfig;

/**
 * Keeps the instance the static helpers read and starts the config, the ads and their alarms.
 */
public class TMApplication extends Application
{
	private static TMApplication instance = null;

	public static TMApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;

		OemConfig.loadConfig();
		FacebookAdManager.getInstance().init(this);
		AlarmScheduler.getInstance().init(this);
		AlarmScheduler.getInstance().refreshAll();

		// AlarmScheduler's broadcasts. "check_notify_show" has no consumer.
		IntentFilter filter = new IntentFilter();
		filter.addAction("facebook_show_reset");
		filter.addAction("download_ad_time");
		// Registered on the application, so it lasts as long as the process. Any action other than
		// the reset, here download_ad_time, loads an ad.
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("facebook_show_reset".equals(intent.getAction())) {
					FacebookAdManager.getInstance().resetShowIndex(context);
				} else {
					FacebookAdManager.getInstance().loadNativeAd(1);
				}
			}
		}, filter);
	}
}
