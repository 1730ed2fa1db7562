/*
 * Checks the cache total and clean-all on the home screen, and the list and its clean action on
 * the cache page, against apps whose cache sizes are set through Host. CleaningPackageManager
 * replaces the platform's package manager. Freeing storage resets every other app's PackageStats
 * and then reports to the observer, and size queries for one chosen package can be held back in
 * held. host resets that shadow's static state and installs three apps before each test, so each
 * test starts with 42 MB of cache.
 */
package com.pelvorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Home cache total and clean all, cache page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CacheJobsTest.CleaningPackageManager.class)
public class CacheJobsTest {
	/**
	 * freeStorageAndNotify as the platform does it: every app's cache goes (unless clears is off,
	 * a platform that freed nothing), then the observer hears. Size answers for the package named
	 * in holdFor wait in held until the test lets them go.
	 */
	@Implements(value = android.app.ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class CleaningPackageManager extends ShadowApplicationPackageManager {
		/**
		 * Static so a test can switch it before the activity exists; host resets it because
		 * statics outlive a test.
		 */
		static boolean clears;
		static String holdFor;
		static final List<Runnable> held = new ArrayList<>();

		@Implementation
		@Override
		protected void freeStorageAndNotify(String volume, long size, IPackageDataObserver observer) {
			if (clears) {
				// A fresh PackageStats has cacheSize 0, so each re-added package reports no cache;
				// this app's own package is skipped and keeps its entry.
				for (PackageInfo info : getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
					if (!info.packageName.equals(Host.context().getPackageName())) {
						addPackage(info, new PackageStats(info.packageName));
					}
				}
			}
			try {
				// The second argument reports success only when something was cleared.
				observer.onRemoveCompleted(null, clears);
			} catch (RemoteException e) {
				throw e.rethrowFromSystemServer();
			}
		}

		@Implementation
		@Override
		protected void getPackageSizeInfoAsUser(final String pkg, final int user,
				@ClassName("android.content.pm.IPackageStatsObserver") final Object observer) {
			// Size queries can arrive from the app's background threads while the test drains
			// held, so both sides touch the list under its lock.
			synchronized (held) {
				if (pkg.equals(holdFor)) {
					// The deferred call runs the real shadow answer later, with the same package,
					// user and observer.
					held.add(() -> CleaningPackageManager.super.getPackageSizeInfoAsUser(pkg, user, observer));
					return;
				}
			}
			super.getPackageSizeInfoAsUser(pkg, user, observer);
		}
	}

	private static final long MB = 1024 * 1024;

	@Before
	public void host() {
		CleaningPackageManager.clears = true;
		CleaningPackageManager.holdFor = null;
		CleaningPackageManager.held.clear();
		Host.memory(4000, 1450);
		app("org.test.mail", "Mail", 12 * MB);
		app("org.test.maps", "Maps", 30 * MB);
		// Clock has no cache, so it adds nothing to the 12 + 30 = 42 MB total and never appears on
		// the cache page.
		app("org.test.clock", "Clock", 0);
	}

	static void app(String pkg, String label, long cache) {
		Host.app(pkg, label, cache, false);
	}

	static String size(long bytes) {
		// Expected text is built with the platform formatter, so it matches what the screen shows.
		return Formatter.formatFileSize(Host.context(), bytes);
	}

	static String text(TaskManager activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static List<String> rows(TaskManager activity) {
		ViewGroup list = activity.findViewById(R.id.cache_list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Each row reads as the label, a space and the formatted size, for example Mail
			// followed by 12 MB.
			rows.add(((TextView) row.findViewById(R.id.app_label)).getText() + " "
					+ ((TextView) row.findViewById(R.id.mem_occupied)).getText());
		}
		return rows;
	}

	@Test
	public void homeShowsTotalCacheAndCleanAllToastsTheSizeFreed() {
		TaskManager activity = Robolectric.buildActivity(TaskManager.class).setup().get();
		Host.settle(2000);
		// 12 MB from Mail and 30 MB from Maps add up to the 42 MB shown.
		assertEquals("Cache: " + size(42 * MB), text(activity, R.id.text_cache_total));

		activity.findViewById(R.id.btn_clear_cache_all).performClick();
		Host.settle(2000);
		// The freed size is the whole 42 MB because the shadow emptied both caches.
		assertEquals(size(42 * MB) + " of cache cleaned", ShadowToast.getTextOfLatestToast());
		assertEquals("Cache: " + size(0), text(activity, R.id.text_cache_total));
	}

	@Test
	public void cachePageListsAppsWithCacheAndItsOneClickCleansThem() {
		TaskManager activity = Robolectric.buildActivity(TaskManager.class).setup().get();
		activity.findViewById(R.id.content_cache).performClick();
		Host.settle(2000);
		assertEquals(List.of("Mail " + size(12 * MB), "Maps " + size(30 * MB)), rows(activity));

		// Menu item 1 is the page's clean action; after it both rows disappear because their
		// caches read 0.
		shadowOf(activity).clickMenuItem(1);
		Host.settle(2000);
		assertEquals(List.of(), rows(activity));
	}

	@Test
	public void totalAndListShowOnlyAfterTheLastPackageAnswered() {
		CleaningPackageManager.holdFor = "org.test.maps";
		TaskManager activity = Robolectric.buildActivity(TaskManager.class).setup().get();
		activity.findViewById(R.id.content_cache).performClick();
		Host.settle(2000);
		// With Maps' answer held back, the total, the rows and the clean button must not appear
		// from a partial sum.
		assertEquals("Cache: Loading...", text(activity, R.id.text_cache_total));
		assertFalse(activity.findViewById(R.id.btn_clear_cache_all).isEnabled());
		assertEquals(List.of(), rows(activity));

		synchronized (CleaningPackageManager.held) {
			// Runs the held answers under the same lock that the shadow adds them under.
			for (Runnable answer : CleaningPackageManager.held) {
				answer.run();
			}
		}
		Host.settle(2000);
		assertEquals("Cache: " + size(42 * MB), text(activity, R.id.text_cache_total));
		assertTrue(activity.findViewById(R.id.btn_clear_cache_all).isEnabled());
		assertEquals(2, rows(activity).size());
	}

	@Test
	public void freedSizeIsNeverNegative() {
		TaskManager activity = Robolectric.buildActivity(TaskManager.class).setup().get();
		Host.settle(2000);
		// The platform frees nothing and an app's cache grows meanwhile.
		CleaningPackageManager.clears = false;
		app("org.test.mail", "Mail", 50 * MB);
		activity.findViewById(R.id.btn_clear_cache_all).performClick();
		Host.settle(2000);
		// The total rises from 42 MB before the click to 50 + 30 = 80 MB after it, which would
		// give a freed size of -38 MB; the toast must read 0 instead.
		assertEquals(size(0) + " of cache cleaned", ShadowToast.getTextOfLatestToast());
		assertEquals("Cache: " + size(80 * MB), text(activity, R.id.text_cache_total));
	}
}
