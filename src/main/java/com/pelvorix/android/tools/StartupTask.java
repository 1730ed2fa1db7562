/*
 * Sets the enabled state of a batch of components off the main thread, optionally behind a modal
 * loading dialog. The dialog opens in onPreExecute and the loop runs in doInBackground.
 * onPostExecute then passes the outcome to onResult, which subclasses override to act on it. Every
 * component is tried even after one fails, so the result is false if any call threw.
 */
package com.pelvorix.android.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvorix.android.R;
import com.pelvorix.android.data.ComponentRecord;

/**
 * Enables or disables components in the background. Run as execute(ComponentRecord[], Boolean
 * enable); onResult gets true when every component was set.
 */
public class StartupTask extends AsyncTask<Object, Void, Boolean> {

	private Activity activity;
	private boolean showProgress;
	private ProgressDialog progressDialog;

	/**
	 * Shows a progress dialog while it runs.
	 */
	public StartupTask(Activity activity) {
		this(activity, true);
	}

	/**
	 * showProgress false runs without a dialog, for callers that show their own progress.
	 */
	public StartupTask(Activity activity, boolean showProgress) {
		this.activity = activity;
		this.showProgress = showProgress;
	}

	@Override
	protected void onPreExecute() {
		if (showProgress) {
			progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.text_loading), true);
		}
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		// The params are untyped, so their order matters: the array comes first, then the Boolean.
		// Other types throw ClassCastException here.
		ComponentRecord[] components = (ComponentRecord[]) params[0];
		boolean enable = (Boolean) params[1];
		int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		PackageManager packageManager = activity.getPackageManager();
		boolean result = true;
		for (ComponentRecord component : components) {
			try {
				// DONT_KILL_APP keeps the owning app running while its component changes.
				packageManager.setComponentEnabledSetting(
						new ComponentName(component.packageName, component.className), state,
						PackageManager.DONT_KILL_APP);
			} catch (Exception e) {
				Log.w("StartupTask", "cannot set " + component.packageName + "/" + component.className, e);
				// This only marks the failure; the loop goes on with the remaining components.
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onResult(result);
	}

	/**
	 * Called on the main thread with the outcome. Overrides call super, which closes the dialog.
	 */
	protected void onResult(Boolean result) {
		// Null when showProgress was false, since no dialog was created.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
}
