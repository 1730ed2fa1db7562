/*
 * Sets up and reads the host state that tests share. Memory and running processes go into the
 * shadow ActivityManager, and installed apps with cache sizes and icons go into the shadow package
 * manager, all on the current Robolectric application. settle bridges the app's background threads
 * and the paused main looper by idling the looper repeatedly until a deadline.
 */
package com.pelvorix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's state for tests and the start class: memory, installed apps, running processes, and a
 * wait for the app's background work.
 */
public class Host {
	/**
	 * Static, so it survives between tests; running clears it when the application changes.
	 */
	private static final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
	private static Context processesOwner;

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static void memory(long totalMb, long availMb) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.totalMem = totalMb * 1024 * 1024;
		info.availMem = availMb * 1024 * 1024;
		// Sizes arrive in MB and are stored in bytes, so 4000 MB becomes 4000 × 1048576 bytes.
		shadowOf(activityManager()).setMemoryInfo(info);
	}

	public static ApplicationInfo app(String pkg, String label, long cacheBytes, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = label;
		info.applicationInfo.nonLocalizedLabel = label;
		// FLAG_SYSTEM is added only when system is true.
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
		PackageStats stats = new PackageStats(pkg);
		stats.cacheSize = cacheBytes;
		shadowOf(context().getPackageManager()).addPackage(info, stats);
		// Gives each app an icon to load, in the form of a plain ColorDrawable.
		shadowOf(context().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable());
		return info.applicationInfo;
	}

	public static void running(String pkg, int pid, int importance) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, pid, new String[] {pkg});
		info.importance = importance;
		// A new test has a new application: its host starts with no process of an earlier test.
		if (processesOwner != context()) {
			processes.clear();
			processesOwner = context();
		}
		processes.add(info);
		// Passes a copy, so later additions to processes reach the shadow only through another
		// setProcesses.
		shadowOf(activityManager()).setProcesses(new ArrayList<>(processes));
	}

	/** Runs the main looper while background threads finish, for up to the given time. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Each round runs whatever background threads have posted, then sleeps 20 ms so they
			// can go on.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early and skips the final idle.
				return;
			}
		}
		// One last idle picks up work posted during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityManager activityManager() {
		return (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
	}
}
