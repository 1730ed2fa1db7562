/*
 * Lists the installed apps that hold cache data, with the size formatted as text. A background
 * thread asks ApplicationMan for each package's stats, and the answers come back through callbacks
 * that fill a shared list. When all the answers have arrived, a copy goes to the UI thread to
 * replace the adapter's contents. The one-click action cleans every cache on a thread of its own
 * and then repeats this listing.
 */
package com.pelvorix.android;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvorix.android.tools.ApplicationMan;

import java.util.ArrayList;
import java.util.List;

/**
 * Page 2: the installed apps that hold cache, with its size. The one-click action cleans all
 * cache and lists again.
 */
public class CacheListView extends AbstractHomeCard
{
	/**
	 * One row: the app and its cache size in bytes.
	 */
	static class CacheEntry
	{
		ApplicationInfo appInfo;
		long cacheSize;

		CacheEntry(ApplicationInfo info, long size)
		{
			appInfo = info;
			cacheSize = size;
		}
	}

	private ArrayAdapter<CacheEntry> adapter;

	public CacheListView(Activity activity, ViewGroup layout)
	{
		super(activity, layout, true);

		adapter = new ArrayAdapter<CacheEntry>(activity, R.layout.running_app_item)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				CacheEntry entry = getItem(position);
				return TaskListView.bindRow(convertView, parent, entry.appInfo,
						Formatter.formatFileSize(getContext(), entry.cacheSize));
			}
		};
		((ListView) findViewById(R.id.cache_list)).setAdapter(adapter);
	}

	@Override
	protected int getViewResId()
	{
		return R.layout.cache_page;
	}

	/**
	 * Asks for the stats of every installed package off the UI thread; the list is shown when the
	 * last answer arrives, as the home card counts its total.
	 */
	@Override
	public void refresh()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<ApplicationInfo> apps = mActivity.getPackageManager().getInstalledApplications(
						PackageManager.GET_UNINSTALLED_PACKAGES);
				final List<CacheEntry> entries = new ArrayList<CacheEntry>();
				// Counts every answer, failed ones too, so that the last answer still triggers the
				// show; it is an array because the callbacks can only capture final variables.
				final int[] completed = new int[1];
				ApplicationMan am = new ApplicationMan(mActivity);
				for (final ApplicationInfo appInfo : apps) {
					am.fetchPackageStats(appInfo.packageName, new ApplicationMan.StatsCallback() {
						@Override
						public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
							synchronized (entries) {
								// Apps with no cache are counted but not listed.
								if (stats.cacheSize > 0) {
									entries.add(new CacheEntry(appInfo, stats.cacheSize));
								}
								completed[0]++;
								if (completed[0] == apps.size()) {
									show(new ArrayList<CacheEntry>(entries));
								}
							}
						}
					});
				}
			}
		}).start();
	}

	private void show(final List<CacheEntry> entries)
	{
		// The adapter is changed only on the UI thread, where clear followed by addAll replaces
		// the whole list.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.clear();
				adapter.addAll(entries);
			}
		});
	}

	@Override
	public void oneclickAction()
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				// refresh starts its own thread, so the new list is read only after cleanAllCache
				// has returned.
				new ApplicationMan(mActivity).cleanAllCache();
				refresh();
			}
		}).start();
	}
}
