/*
 * Builds a panel of on/off controls for Bluetooth, automatic sync and mobile data, and offers a
 * one-tap routine that switches all three off. The widgets and the Bluetooth adapter are held in
 * static fields, so the constructor wires them and the static helpers setBluetoothEnabled,
 * setGprs3gEnabled and optimizeAll then act on the panel built most recently. Each toggle does its
 * switch on an AsyncTask and posts a busy label, then the final open/close buttons, back to the UI
 * thread. Mobile data is reached only through reflection on ConnectivityManager, once
 * isMobileDataControllable has confirmed that the hidden getter and setter exist. updateState and
 * refresh read the live settings and redraw the three rows.
 */
package com.pelvorix.android;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvorix.android.util.ToastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;

public class PowerToggleView extends PanelView {
	private static ImageView gprs3gOpenButton;
	private static ImageView gprs3gCloseButton = null;
	private static TextView gprs3gTips = null;
	
	private static TextView bluetoothTips;
	private static ImageView bluetoothOpenButton;
	private static ImageView bluetoothCloseButton = null;
	private static ImageView autoSyncOpenButton;
	private static ImageView autoSyncCloseButton = null;
	/**
	 * Stays null until initBluetooth runs, which the constructor calls only on Eclair or later.
	 * While it is null the Bluetooth buttons get no listeners and the row is hidden on refresh.
	 */
	private static BluetoothAdapter bluetoothAdapter = null;
	
	private static TextView autoSyncTips = null;
	/**
	 * Together with gprs3gChecked, this caches the reflection probe, so the lookup runs at most
	 * once for as long as the class stays loaded.
	 */
	private static boolean gprs3gSupported = false;
	private static boolean gprs3gChecked = false;

	public PowerToggleView(Activity activity, ViewGroup parent) {
		this(activity, parent, true);
	}
	
	public PowerToggleView(Activity activity, ViewGroup parent, boolean optimize) {
		super(activity, parent, optimize);
		
		findViewById(R.id.bluetooth_view).setVisibility(View.VISIBLE);
		findViewById(R.id.auto_sync_view).setVisibility(View.VISIBLE);
		// The mobile data row is shown only when the hidden methods were found, but its buttons
		// are still wired below either way.
		if(isMobileDataControllable(activity))
			findViewById(R.id.gprs_3g_view).setVisibility(View.VISIBLE);

		bluetoothTips = (TextView)findViewById(R.id.bluetooth_tips);
		autoSyncTips = (TextView)findViewById(R.id.auto_sync_tips);
		gprs3gTips = (TextView)findViewById(R.id.gprs_3g_tips);
		
		gprs3gOpenButton = (ImageView) findViewById(R.id.btn_gprs_3g_open);
		gprs3gCloseButton = (ImageView) findViewById(R.id.btn_gprs_3g_close);
		gprs3gOpenButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If starting the task fails, the error is printed and the click has no other
				// effect.
				try{
					setGprs3gEnabled(mActivity, true, true);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		gprs3gCloseButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					setGprs3gEnabled(mActivity, false, true);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		if (SdkVersion.getSdkLevel() >= Build.VERSION_CODES.ECLAIR) {
			initBluetooth();
		}

		bluetoothOpenButton = (ImageView) findViewById(R.id.btn_bluetooth_open);
		bluetoothCloseButton = (ImageView) findViewById(R.id.btn_bluetooth_close);

		// Without an adapter the Bluetooth buttons stay unwired, and updateState and refresh hide
		// the whole row.
		if (bluetoothAdapter != null) {
			bluetoothOpenButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setBluetoothEnabled(mActivity, true, true);
				}
			});

			bluetoothCloseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setBluetoothEnabled(mActivity, false, true);
				}
			});
		}

		autoSyncOpenButton = (ImageView) findViewById(R.id.btn_auto_sync_open);
		autoSyncCloseButton = (ImageView) findViewById(R.id.btn_auto_sync_close);
		autoSyncOpenButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sync is switched directly on the UI thread. The row is redrawn from the
				// requested value rather than read back.
				ContentResolver.setMasterSyncAutomatically(true);
				refreshAutoSyncViews(true);
			}
		});
		autoSyncCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentResolver.setMasterSyncAutomatically(false);
				refreshAutoSyncViews(false);
			}
		});
	}

	/**
	 * Adds one to ret[0] for each of Bluetooth, sync and mobile data found on, on top of the array
	 * optimizeCommon returns. When optimize is true it also switches each of them off. Example:
	 * with Bluetooth and sync on and mobile data off, ret[0] grows by 2 and the method returns at
	 * the mobile data check without waiting.
	 */
	public static int[] optimizeAll(Activity activity, boolean optimize, boolean withTips) {
		int[] ret = optimizeCommon(activity, optimize, withTips);
		
		if (null != bluetoothAdapter && bluetoothAdapter.isEnabled()) {
			ret[0]++;

			if (optimize) {
				setBluetoothEnabled(activity, false, withTips);
			}
		}

		if (ContentResolver.getMasterSyncAutomatically()) {
			ret[0]++;

			if (optimize) {
				ContentResolver.setMasterSyncAutomatically(false);
			}
		}
		
		if(isMobileDataControllable(activity)){
			try{
				// Returns before the polling loop when data is already off, when only counting, or
				// when a reflection call fails.
				if (!isMobileDataEnabled(activity))
					return ret;
				ret[0]++;

				if (optimize) {
					setGprs3gEnabled(activity, false, withTips);
				}else
					return ret;
			}catch(Exception e){
				e.printStackTrace();
				return ret;
			}
			// wait up to 8 * 500 ms for mobile data to be switched off
			for(int i=0;i<8;i++){
				// setGprs3gEnabled switches on its own task, so this loop holds the caller until
				// data reads off or about 4 s pass. A reflection error or an interrupt ends the
				// wait early.
				try{
					if (isMobileDataEnabled(activity)) {
						Thread.sleep(500);
					}else
						break;
				}catch(Exception e){
					break;
				}
			}
		}

		return ret;
	}

	public static void initBluetooth() {
		if (bluetoothAdapter == null) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		}
	}

	/**
	 * With display true this writes to the static Bluetooth widgets, so it needs a constructed
	 * panel. Either way it needs a non-null adapter. The final redraw shows the requested state,
	 * not the state read back from the adapter.
	 */
	public static void setBluetoothEnabled(final Activity activity, final boolean enable, final boolean display) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if(display){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bluetoothOpenButton.setEnabled(false);
							bluetoothCloseButton.setEnabled(false);
							bluetoothTips.setText(enable ? R.string.tips_opening : R.string.tips_closing);
						}
					});
				}
				
				// BluetoothAdapter.enable and disable only start the change, so the adapter may
				// not yet be in the new state when the views are redrawn.
				if(enable){
					bluetoothAdapter.enable();
				}else{
					bluetoothAdapter.disable();
				}
				
				if(display){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							bluetoothOpenButton.setEnabled(true);
							bluetoothCloseButton.setEnabled(true);
							
							refreshBluetoothViews(enable);
						}
					});
				}
				
				return null;
			}
		}.execute();
	}
	
	/**
	 * Same pattern as setBluetoothEnabled. A failure in setMobileData is printed, and the buttons
	 * are still re-enabled and drawn as the requested state.
	 */
	public static void setGprs3gEnabled(final Activity activity, final boolean enable, final boolean display) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if(display){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gprs3gOpenButton.setEnabled(false);
							gprs3gCloseButton.setEnabled(false);
							gprs3gTips.setText(enable ? R.string.tips_opening : R.string.tips_closing);
						}
					});
				}
				try{
					setMobileData(activity, enable);
				}catch(Exception e){
					e.printStackTrace();
				}
				
				if(display){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							gprs3gOpenButton.setEnabled(true);
							gprs3gCloseButton.setEnabled(true);
							
							refreshGprs3gViews(enable);
						}
					});
				}
				
				return null;
			}
		}.execute();
	}

	// Uses the hidden ConnectivityManager API through reflection
	private static void setMobileData(Context context, boolean enable) throws IllegalAccessException,
			NoSuchMethodException, InvocationTargetException {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getMethod searches the public methods of the runtime class. If the method is absent,
		// NoSuchMethodException propagates to the caller.
		Method setMobileDataEnabledMethod = connectivityManager.getClass().getMethod("setMobileDataEnabled",
				boolean.class);
		setMobileDataEnabledMethod.invoke(connectivityManager, enable);
	}
	
	/**
	 * When the feature is on, only the close button shows, with the tips_close label. When it is
	 * off, only the open button shows, with tips_closed. The two refresh methods below follow the
	 * same rule.
	 */
	private static void refreshBluetoothViews(boolean enabled) {
		if (enabled) {
			bluetoothOpenButton.setVisibility(View.GONE);
			bluetoothCloseButton.setVisibility(View.VISIBLE);
			bluetoothTips.setText(R.string.tips_close);
		} else {
			bluetoothOpenButton.setVisibility(View.VISIBLE);
			bluetoothCloseButton.setVisibility(View.GONE);
			bluetoothTips.setText(R.string.tips_closed);
		}
	}

	private static void refreshAutoSyncViews(boolean enabled) {
		if (enabled) {
			autoSyncOpenButton.setVisibility(View.GONE);
			autoSyncCloseButton.setVisibility(View.VISIBLE);
			autoSyncTips.setText(R.string.tips_close);
		} else {
			autoSyncOpenButton.setVisibility(View.VISIBLE);
			autoSyncCloseButton.setVisibility(View.GONE);
			autoSyncTips.setText(R.string.tips_closed);
		}
	}

	private static void refreshGprs3gViews(boolean enabled) {
		if (enabled) {
			gprs3gOpenButton.setVisibility(View.GONE);
			gprs3gCloseButton.setVisibility(View.VISIBLE);
			gprs3gTips.setText(R.string.tips_close);
		} else {
			gprs3gOpenButton.setVisibility(View.VISIBLE);
			gprs3gCloseButton.setVisibility(View.GONE);
			gprs3gTips.setText(R.string.tips_closed);
		}
	}

	// Checks once whether the hidden mobile data methods exist and caches the result
	private static boolean isMobileDataControllable(Context context) {
		boolean result;
		if(gprs3gChecked){
			result = gprs3gSupported;
		} else {
			try {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				Class<?> c = connectivityManager.getClass();
				c.getMethod("getMobileDataEnabled");
				c.getMethod("setMobileDataEnabled", boolean.class);
				gprs3gSupported = true;
			} catch (Exception e) {
				// Any failure here, including the service lookup, counts as unsupported and is
				// cached like a success.
				gprs3gSupported = false;
			}
			gprs3gChecked = true;
			result = gprs3gSupported;
		}
		return result;
	}

	private static boolean isMobileDataEnabled(Context context) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Method getMobileDataEnabledMethod = connectivityManager.getClass().getMethod("getMobileDataEnabled");
		// Each call repeats the service and method lookup, and the boxed result from invoke is
		// unboxed. Callers catch the declared reflection exceptions.
		return (Boolean) getMobileDataEnabledMethod.invoke(connectivityManager);
	}

	@Override
	public void updateState() {
		super.updateState();
		try{
			// A reflection failure skips only the mobile data row; sync and Bluetooth are still
			// redrawn.
			refreshGprs3gViews(isMobileDataEnabled(mActivity));
		}catch(Exception e){
			e.printStackTrace();
		}
		refreshAutoSyncViews(ContentResolver.getMasterSyncAutomatically());

		if (bluetoothAdapter != null) {
			refreshBluetoothViews(bluetoothAdapter.isEnabled());
		} else {
			findViewById(R.id.bluetooth_view).setVisibility(View.GONE);
		}
	}

	@Override
	public void oneclickAction() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the UI thread because optimizeAll may sleep for up to 4 s while polling
				// mobile data.
				final int[] counts = optimizeAll(mActivity, true, true);

				// Only a value of exactly 1 at index 3 adds the GPS note; any other value leaves
				// the suffix empty.
				final String extraMsg = 1 == counts[3] ? getString(R.string.msg_gps_not_availalbe) : "";

				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						refresh();
						// The total sums the first three slots, for example {3, 1, 0} gives 4. The
						// message then takes the total, the three counts and extraMsg as arguments
						// {0} to {4}.
						int total = counts[0] + counts[1] + counts[2];

						ToastUtil.show(getPanelContext(), MessageFormat.format(
								getString(R.string.msg_done_power_optim), total, counts[0], counts[1], counts[2],
								extraMsg), Toast.LENGTH_LONG);
					}
				});

				return null;
			}
		}.execute();
	}

	@Override
	public void refresh() {
		super.refresh();
		try {
			// Mirrors updateState, so a failed mobile data read leaves that row as it was while
			// the other rows refresh.
			refreshGprs3gViews(isMobileDataEnabled(mActivity));
		} catch (Exception e) {
			e.printStackTrace();
		}
		refreshAutoSyncViews(ContentResolver.getMasterSyncAutomatically());
		if (bluetoothAdapter != null) {
			refreshBluetoothViews(bluetoothAdapter.isEnabled());
		} else {
			findViewById(R.id.bluetooth_view).setVisibility(View.GONE);
		}
	}
}
