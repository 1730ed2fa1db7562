/*
 * The main screen holds five cards in a RealViewSwitcher, indexed by page number, and reloads a
 * card whenever a switch shows it. It also offers static memory readings and the kill pipeline:
 * getKillList chooses packages by mode and by the two lists, kill ends them and measures the
 * memory freed, and startKill runs that on a new thread. The result is reported through
 * KillCallback and, for launch, through KillProcessData. The callbacks are always called on that
 * background thread.
 */
package com.pelvorix.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvorix.android.animation.ItemAnimationActivity;
import com.pelvorix.android.animation.KillProcessData;
import com.pelvorix.android.animation.KillProcessData.ProcessInfo;
import com.pelvorix.android.animation.ShowKillResultActivity;
import com.pelvorix.android.widget.ToolsDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The launcher activity: five cards in a RealViewSwitcher (0 home, 1 running tasks, 2 cache,
 * 3 startup, 4 power), and the static memory and kill calls the rest of the program uses.
 */
public class TaskManager extends Activity
{
	/**
	 * Called by a kill with the memory freed so far in MB. Every method does nothing unless
	 * overridden.
	 */
	public static abstract class KillCallback
	{
		/**
		 * Called on the kill's thread once for each app ended.
		 */
		public void onProgress(int mb)
		{
		}

		/**
		 * Called once at the end by killApps.
		 */
		public void onComplete(int mb)
		{
		}

		/**
		 * Called once at the end by killTasks and launch.
		 */
		public void onFinished(int mb)
		{
		}
	}

	private static final int MENU_ONE_CLICK = 1;
	private static final int MENU_SEARCH = 2;
	private static final int MENU_SORT = 3;
	private static final int MENU_SETTINGS = 4;
	private static final int MENU_TOOLS = 5;

	/**
	 * Set in onCreate and cleared in onDestroy; other classes read it through getInstance.
	 */
	private static TaskManager instance = null;

	private RealViewSwitcher pages;
	private AbstractHomeCard[] cards;

	/**
	 * The live instance, or null when none exists.
	 */
	public static TaskManager getInstance()
	{
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.task_manager);

		pages = findViewById(R.id.pages);
		// The array order is the page number used by the switcher and by default_page. cards[3] is
		// replaced whenever the startup page is rebuilt.
		cards = new AbstractHomeCard[] {
				new HomePageView(this, findViewById(R.id.page_home)),
				new TaskListView(this, findViewById(R.id.page_task)),
				new CacheListView(this, findViewById(R.id.page_cache)),
				new StartupManager(this, findViewById(R.id.page_startup)),
				new PowerToggleView(this, findViewById(R.id.page_power)) };

		// HomePageView and StartupManager load themselves when they are built; the other cards load
		// when they are shown, and every card when a switch (showPage or a fling) shows it: the
		// startup card is then built anew, so that it follows the root grant.
		int page = getIntent().getIntExtra("default_page", 0);
		// The listener is set only afterwards, so this first switch notifies no one and the shown
		// card is refreshed by hand. For example, default_page 2 refreshes the cache card once
		// here.
		pages.setCurrentScreen(page);
		if (page != 0 && page != 3) {
			cards[page].refresh();
		}
		pages.setOnScreenSwitchListener(new RealViewSwitcher.OnScreenSwitchListener() {
			@Override
			public void onSwitchStarted(int screen) {
			}

			@Override
			public void onScreenSwitched(int screen) {
				if (screen == 3) {
					buildStartupPage();
				} else {
					cards[screen].refresh();
				}
			}

			@Override
			public void onSwitchFinished(int screen) {
			}

			@Override
			public void onScrolled(int screen, float offset) {
			}

			@Override
			public void onSwitchCancelled(int screen) {
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Only this instance is cleared, so a newer activity that has already set itself stays.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	public void showPage(int page)
	{
		// setCurrentScreen calls the listener, which refreshes or rebuilds the card shown.
		pages.setCurrentScreen(page);
	}

	/**
	 * Refreshes every card. The startup card is built anew: it shows or hides its list by the root
	 * grant only when it is built.
	 */
	public void refreshPages()
	{
		// Rebuilt before the loop, so the loop can skip the new cards[3] instead of refreshing it
		// a second time.
		buildStartupPage();
		for (AbstractHomeCard card : cards) {
			if (card != cards[3]) {
				card.refresh();
			}
		}
	}

	private void buildStartupPage()
	{
		ViewGroup startupPage = findViewById(R.id.page_startup);
		// The old card's views are removed first, so the new card builds into an empty container.
		startupPage.removeAllViews();
		cards[3] = new StartupManager(this, startupPage);
	}

	/**
	 * 0 returns to the home page.
	 */
	public void setState(int state)
	{
		showPage(state);
	}

	@Override
	public void onBackPressed()
	{
		Intent intent = getIntent();
		// Both extras are needed. Only a start marked backToResult whose backToView equals
		// ItemAnimationActivity.CLASS_HASH returns to the result screen, with its progress hidden.
		if (intent.getBooleanExtra("backToResult", false)
				&& intent.getIntExtra("backToView", 0) == ItemAnimationActivity.CLASS_HASH) {
			startActivity(new Intent(this, ShowKillResultActivity.class).putExtra("showProgress", false));
			finish();
		} else if (pages.getCurrentScreen() != 0) {
			// Otherwise back first returns to the home page and only leaves from there.
			showPage(0);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_ONE_CLICK, 0, R.string.menu_one_click);
		menu.add(0, MENU_SEARCH, 0, R.string.menu_search);
		menu.add(0, MENU_SORT, 0, R.string.menu_sort);
		menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);
		menu.add(0, MENU_TOOLS, 0, R.string.menu_tools);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Runs each time the menu opens, so the items follow the page shown: sort appears only on
		// the startup card, and search appears as the card reports.
		AbstractHomeCard card = cards[pages.getCurrentScreen()];
		menu.findItem(MENU_SEARCH).setVisible(card.searchAble());
		menu.findItem(MENU_SORT).setVisible(card == cards[3]);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case MENU_ONE_CLICK:
			// The one-click action belongs to the card currently shown.
			cards[pages.getCurrentScreen()].oneclickAction();
			return true;
		case MENU_SEARCH:
			final EditText input = new EditText(this);
			new AlertDialog.Builder(this).setTitle(R.string.menu_search).setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							((StartupManager) cards[3]).setFilter(input.getText().toString());
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
			return true;
		case MENU_SORT:
			((StartupManager) cards[3]).toggleSort();
			return true;
		case MENU_SETTINGS:
			startActivity(new Intent(this, HomePreferencesActivity.class));
			return true;
		case MENU_TOOLS:
			new ToolsDialog(this, android.R.style.Theme_Dialog).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static ActivityManager.MemoryInfo getMemoryInfo(Context context)
	{
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info;
	}

	/**
	 * Free memory in MB.
	 */
	public static int getAvailMem(Context context)
	{
		return getAvailMemMb(context);
	}

	public static int getAvailMemMb(Context context)
	{
		// Converts bytes to MB, rounded down: 1,610,612,736 bytes give 1536.
		return (int) (getMemoryInfo(context).availMem / 1024 / 1024);
	}

	/**
	 * Total memory in MB.
	 */
	public static int getTotalMem()
	{
		// Uses the application instance, so no context is needed, but TMApplication.onCreate must
		// have run.
		return (int) (getMemoryInfo(TMApplication.getInstance()).totalMem / 1024 / 1024);
	}

	public static int getTotalMemory()
	{
		return getTotalMem();
	}

	/**
	 * Used memory in percent.
	 */
	public static int getMemoryPercent(Context context)
	{
		ActivityManager.MemoryInfo info = getMemoryInfo(context);
		// Computed in long before the cast. For example, 4 GiB total with 1 GiB free gives 3 GiB *
		// 100 / 4 GiB = 75.
		return (int) ((info.totalMem - info.availMem) * 100 / info.totalMem);
	}

	/**
	 * The running apps a kill of this mode ends, one entry per package with the pid of its first
	 * process. Mode 1 takes only the kill-only list; any other mode takes every app but this one
	 * and the ignore list, and mode 3 of those only the background, cached or empty ones.
	 */
	static List<ProcessInfo> getKillList(Context context, int mode)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pm = context.getPackageManager();
		List<ProcessInfo> list = new ArrayList<ProcessInfo>();
		// Several processes can share a package and one process can host several packages; seen
		// keeps only the first occurrence.
		HashSet<String> seen = new HashSet<String>();
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// Documented to be null when no process runs.
		if (processes == null) {
			return list;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			for (String pkg : process.pkgList) {
				// This app is never listed, in any mode.
				if (pkg.equals(context.getPackageName()) || !seen.add(pkg)) {
					continue;
				}
				// Mode 1 ignores the ignore list, and the other modes ignore the kill-only list.
				// Lower importance values mean more important, so mode 3 skips every process
				// ranked above background.
				if (mode == 1) {
					if (!IgnoreListStore.isInKillOnlyList(context, pkg)) {
						continue;
					}
				} else if (IgnoreListStore.isInIgnoreList(context, pkg)
						|| (mode == 3 && process.importance < ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)) {
					continue;
				}
				try {
					ApplicationInfo appInfo = pm.getApplicationInfo(pkg, 0);
					list.add(new ProcessInfo(appInfo, process.pid));
				} catch (PackageManager.NameNotFoundException e) {
					// not an installed package: nothing to end
				}
			}
		}
		return list;
	}

	/**
	 * Ends the apps of this mode, adding each to data when it is not null, and returns the memory
	 * freed in MB (never negative). The free memory afterwards is stored under "availMem".
	 */
	private static int kill(Context context, int mode, KillCallback callback, KillProcessData data)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Memory is measured before and after the kill. A reading can drop between calls, so the
		// differences are clamped at 0; for example, 800 MB before and 950 MB after gives 150.
		int before = getAvailMemMb(context);
		for (ProcessInfo info : getKillList(context, mode)) {
			// killBackgroundProcesses ends only processes the system treats as killable background
			// ones, so a foreground app may keep running.
			am.killBackgroundProcesses(info.appInfo.packageName);
			if (data != null) {
				data.addProcess(info.appInfo, info.pid);
			}
			if (callback != null) {
				callback.onProgress(Math.max(getAvailMemMb(context) - before, 0));
			}
		}
		int after = getAvailMemMb(context);
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("availMem", after).apply();
		return Math.max(after - before, 0);
	}

	/**
	 * Runs the kill on a background thread; the callback, if any, gets onProgress per app and
	 * onFinished at the end. Returns true when the kill started.
	 */
	public static boolean killTasks(Context context, int mode, KillCallback callback)
	{
		startKill(context, mode, callback, null, false);
		// Always true, because the thread is started without waiting for it.
		return true;
	}

	/**
	 * As killTasks, but the callback gets onComplete at the end.
	 */
	public static void killApps(Context context, int mode, KillCallback callback)
	{
		startKill(context, mode, callback, null, true);
	}

	/**
	 * The kill ShowKillResultActivity watches: KillProcessData is running from this call on, gets
	 * every app ended, and stops running once the last one is added.
	 */
	public static void launch(Activity activity, int mode, KillCallback callback)
	{
		KillProcessData data = KillProcessData.getInstance();
		// Marked running before the thread starts, so a watcher that looks right after launch
		// already sees a kill in progress.
		data.setMode(mode);
		data.setRunning(true);
		startKill(activity, mode, callback, data, false);
	}

	/**
	 * Runs kill on a new thread, then stops data (when not null) and tells the callback (when not
	 * null) with onComplete or onFinished.
	 */
	private static void startKill(final Context context, final int mode, final KillCallback callback,
			final KillProcessData data, final boolean complete)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				int freed = kill(context, mode, callback, data);
				if (data != null) {
					// Stopped before the callback is called, so the callback already sees data as
					// not running.
					data.setRunning(false);
				}
				// complete chooses onComplete (killApps) over onFinished (killTasks and launch).
				if (callback != null && complete) {
					callback.onComplete(freed);
				} else if (callback != null) {
					callback.onFinished(freed);
				}
			}
		}).start();
	}
}
