/*
 * Wraps two hidden PackageManager calls, looked up by name through reflection at each use. A
 * platform without them only logs a warning. Size queries are asynchronous and answer through
 * StatsCallback. The cache clean is synchronous: it blocks its caller on a latch until the
 * platform's binder observer fires or the timeout passes.
 */
package com.pelvorix.android.tools;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Package sizes and cache cleaning through PackageManager's hidden calls getPackageSizeInfo and
 * freeStorageAndNotify (reached by reflection).
 */
public class ApplicationMan {

	public interface StatsCallback {
		void onGetStatsCompleted(PackageStats stats, boolean succeeded);
	}

	private static final String TAG = "ApplicationMan";
	/**
	 * How long cleanAllCache waits for the platform to report the cleaning done.
	 */
	private static final long CLEAN_TIMEOUT_MS = 10000;

	private PackageManager packageManager;

	public ApplicationMan(Context context) {
		packageManager = context.getPackageManager();
	}

	/**
	 * Asks for the package's sizes; cb gets them later, on a thread the platform picks. The
	 * platform hands null stats when it measured nothing (it always does from API 26); cb then gets
	 * empty stats with succeeded false, as it does when the call itself fails.
	 */
	public void fetchPackageStats(final String pkg, final StatsCallback cb) {
		// A binder stub, so the platform can call it back across processes.
		IPackageStatsObserver observer = new IPackageStatsObserver.Stub() {
			@Override
			public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
				if (stats == null) {
					cb.onGetStatsCompleted(new PackageStats(pkg), false);
				} else {
					cb.onGetStatsCompleted(stats, succeeded);
				}
			}
		};
		try {
			Method method = packageManager.getClass().getMethod("getPackageSizeInfo", String.class,
					IPackageStatsObserver.class);
			// Returns at once; the sizes arrive later through the observer.
			method.invoke(packageManager, pkg, observer);
		} catch (Exception e) {
			Log.w(TAG, "getPackageSizeInfo failed for " + pkg, e);
			// On failure the callback runs immediately on the calling thread, unlike the normal
			// answer.
			cb.onGetStatsCompleted(new PackageStats(pkg), false);
		}
	}

	/**
	 * Asks the platform to free all the space it can on internal storage, which clears every app's
	 * cache, and waits until it reports back (at most CLEAN_TIMEOUT_MS).
	 */
	public void cleanAllCache() {
		final CountDownLatch done = new CountDownLatch(1);
		IPackageDataObserver observer = new IPackageDataObserver.Stub() {
			@Override
			public void onRemoveCompleted(String packageName, boolean succeeded) {
				// Any report, success or not, releases the waiting caller.
				done.countDown();
			}
		};
		try {
			// The parameter types must match the hidden method exactly, or getMethod throws
			// NoSuchMethodException, which is caught below.
			Method method = packageManager.getClass().getMethod("freeStorageAndNotify", String.class,
					long.class, IPackageDataObserver.class);
			// A null volume is internal storage.
			method.invoke(packageManager, (String) null, Long.MAX_VALUE, observer);
			// await gives up after the timeout without an error, so a missing report holds this
			// thread for at most ten seconds.
			done.await(CLEAN_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Log.w(TAG, "freeStorageAndNotify failed", e);
		}
	}
}
