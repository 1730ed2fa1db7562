/*
 * Drives the home-screen widget, the overlay a press on it opens, the update service, the kill-all
 * settings shortcut and the tools dialog, with ActivityManager replaced by a shadow that records
 * each kill and adds the memory it frees. Every scenario starts from three running packages whose
 * importance and list membership decide which of them a kill mode ends; killedBy restarts them,
 * runs one action, waits and returns what was killed. Preferences choosing modes, styles and
 * auto-clean are committed before the action that reads them.
 */
package com.pelvorix.android;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvorix.android.animation.ShowKillResultActivity;
import com.pelvorix.android.widget.AdShowAcitivity;
import com.pelvorix.android.widget.TmUpdateService;
import com.pelvorix.android.widget.TmWidgetProvider;
import com.pelvorix.android.widget.TmWidgetSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The widget, its press overlay, the settings shortcut and the tools grid. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.KillingActivityManager.class)
public class WidgetTest {
	private static final String FG = "com.example.fg";
	private static final String BG = "com.example.bg";
	private static final String ONLY = "com.example.only";
	/**
	 * The order FG, BG, ONLY is the order startApps registers the processes, and kills of every
	 * app are compared with this list as a list, so that order is expected.
	 */
	private static final List<String> ALL = Arrays.asList(FG, BG, ONLY);

	/** As the platform, a kill frees the app's memory (freeMb) and takes a while (the gate). */
	@Implements(ActivityManager.class)
	public static class KillingActivityManager extends ShadowActivityManager {
		/**
		 * A synchronized list because kills run on another thread than the test; press would
		 * otherwise wait out the gate on itself. The fields are static so the test reads them
		 * without a shadow instance, and they outlive a test, which is why setUp and startApps
		 * reset them.
		 */
		static final List<String> killed = Collections.synchronizedList(new ArrayList<>());
		/**
		 * Added once per kill: three kills at 100 give the 300 MB the overlay reports.
		 */
		static int freeMb;
		/**
		 * Null until the first press; with a count of 1 every kill waits, up to 10 s, until press
		 * counts it down, and a count of 0 lets kills pass at once. Volatile since the test thread
		 * sets it and the killing thread reads it.
		 */
		static volatile CountDownLatch gate;

		@Implementation
		protected void killBackgroundProcesses(String pkg) {
			try {
				if (gate != null) {
					// The result of await is ignored, so after 10 s the kill goes on anyway.
					gate.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				// An interrupted kill returns before it is recorded, so it neither counts as
				// killed nor frees memory.
				return;
			}
			killed.add(pkg);
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			// Reads the shadow's current memory info, raises availMem by freeMb megabytes and
			// stores it back, so memory read after the kill is that much higher.
			getMemoryInfo(info);
			info.availMem += freeMb * 1024L * 1024;
			setMemoryInfo(info);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The overlay instance and the widget flag are statics kept from test to test, so each
		// test starts with them cleared.
		AdShowAcitivity.instance = null;
		TmWidgetProvider.widgetEnabled = false;
		KillingActivityManager.freeMb = 100;
		// 4000 MB total with 1000 MB available is 75 % used, which the widget shows as "75" on
		// red.
		Host.memory(4000, 1000);
		// ONLY goes on the kill-only list before the apps start, so the modes that end that list
		// have exactly one target.
		IgnoreListEditor.addToList(app, ONLY, "Only", 2);
		startApps();
	}

	/** A foreground app, a cached one and a foreground one on the kill-only list. */
	private void startApps() {
		// Clearing here means every caller of startApps, killedBy included, counts kills from
		// zero.
		KillingActivityManager.killed.clear();
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
		for (String pkg : ALL) {
			Host.app(pkg, pkg, 0, false);
			// Pids count up from 3000 by list position (3000, 3001, 3002), each process carrying
			// only its own package.
			ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, 3000 + list.size(), new String[] {pkg});
			// Only BG is cached; FG and ONLY are foreground, so a mode that ends background apps
			// picks BG alone.
			info.importance = pkg.equals(BG) ? IMPORTANCE_CACHED : IMPORTANCE_FOREGROUND;
			list.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
	}

	/** The apps ended by what runs, from a fresh start of them. */
	private List<String> killedBy(Runnable run) {
		AdShowAcitivity.instance = null;
		startApps();
		run.run();
		// Settling lets the kill thread finish; the copy matters because a later startApps clears
		// killed and would empty a returned reference.
		Host.settle(800);
		return new ArrayList<>(KillingActivityManager.killed);
	}

	private void put(String key, String value) {
		// commit() writes at once, so the value is in place before the next step reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	/** Lets background work end, then advances the clock in frames. */
	private static void advance(long ms) {
		// Settling first lets background work post its results, which the 20 ms frames then run as
		// the clock moves; 1500 ms gives 75 frames, and 0 only settles.
		Host.settle(600);
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static int bg(View widget) {
		// Reports which drawable resource the background image was created from, so it can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) widget.findViewById(R.id.widget_bg_tm)).getDrawable()).getCreatedFromResId();
	}

	private int createWidget() {
		// Creating the widget through the shadow runs the provider's update for the new id, which
		// draws it and starts the update service, as the first test checks.
		return shadowOf(AppWidgetManager.getInstance(app)).createWidget(TmWidgetProvider.class, R.layout.appwidget_provider_tm);
	}

	private AdShowAcitivity press() {
		return press(false);
	}

	/** The host's press on the widget, then the overlay it opens; its kill ends before or after focus. */
	private AdShowAcitivity press(boolean killFirst) {
		// The overlay places its copy of the widget from these source bounds.
		Intent press = new Intent(app, TmWidgetProvider.class).setAction(TmWidgetProvider.ACTION_PRESS);
		press.setSourceBounds(new Rect(100, 200, 300, 400));
		app.sendBroadcast(press);
		// Idling delivers the broadcast to the provider, which starts the overlay activity read on
		// the next lines.
		shadowOf(Looper.getMainLooper()).idle();
		// Set before the overlay is built, since building it can start the kills.
		KillingActivityManager.gate = new CountDownLatch(killFirst ? 0 : 1);
		ActivityController<AdShowAcitivity> overlay = Robolectric.buildActivity(AdShowAcitivity.class, shadowOf(app).getNextStartedActivity()).setup();
		if (killFirst) {
			// With kills free to run, 400 ms of settling ends them before focus arrives.
			Host.settle(400);
		}
		// In the default case the kills are still held by the gate when focus arrives.
		overlay.windowFocusChanged(true);
		// Releasing after focus makes the kills end after it; with killFirst the count is already
		// zero and this changes nothing.
		KillingActivityManager.gate.countDown();
		return overlay.get();
	}

	private boolean serviceStops(int widgetId) {
		Intent intent = new Intent(app, TmUpdateService.class).putExtra(BaseColumns._ID, widgetId);
		// create() then startCommand with flags 0 and start id 1, as the system delivers the
		// intent.
		TmUpdateService service = Robolectric.buildService(TmUpdateService.class, intent).create().startCommand(0, 1).get();
		Host.settle(1000);
		// True only if the service called stopSelf within the settled second.
		return shadowOf(service).isStoppedBySelf();
	}

	private static void touch(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	@Test
	public void widgetShowsUsedMemoryAndServiceRefreshesIt() {
		int id = createWidget();
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
		// 3000 of 4000 MB used is 75 %, shown on the red background.
		assertEquals("75", text(widget, R.id.tv_scale));
		assertEquals(R.drawable.red_bg, bg(widget));

		// Creating the widget started the update service with the widget's id in _ID; -1 would
		// mean the extra is missing.
		assertEquals(id, shadowOf(app).getNextStartedService().getIntExtra(BaseColumns._ID, -1));
		// Now 1000 of 4000 MB used, 25 %: after one service pass the widget must read "25" on blue
		// while the service keeps running.
		Host.memory(4000, 3000);
		assertFalse(serviceStops(id));
		assertEquals("25", text(widget, R.id.tv_scale));
		assertEquals(R.drawable.blue_bg, bg(widget));
	}

	@Test
	public void serviceStopsByWidgetFlagAutoCleanAndWidgetIds() {
		// flag on: stops once no widget is left, runs on while another one is
		TmWidgetProvider.widgetEnabled = true;
		// With the flag on and no widget created yet, id 7 has nothing to keep the service alive.
		assertTrue(serviceStops(7));
		int id = createWidget();
		// Id 99 is not the created widget, yet the service runs on because a widget exists.
		assertFalse(serviceStops(99));

		// flag off: auto-clean off stops at once; on, one pass by the type, then stops
		TmWidgetProvider.widgetEnabled = false;
		// Flag off and auto-clean off: the service stops without killing anything.
		assertEquals(0, killedBy(() -> assertTrue(serviceStops(id))).size());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_clean", true).commit();
		// Auto-clean on with no type stored kills all three, in startApps order, then stops.
		assertEquals(ALL, killedBy(() -> assertTrue(serviceStops(id))));
		put("auto_clean_type", "2");
		// With type "2" none of the three is killed, and the service still stops.
		assertEquals(0, killedBy(() -> assertTrue(serviceStops(id))).size());
	}

	@Test
	public void pressDrawsCopyKillsAndFlipsInToast() {
		AdShowAcitivity activity = press();
		RelativeLayout root = activity.findViewById(R.id.ad_root);
		RelativeLayout.LayoutParams copy = (RelativeLayout.LayoutParams) root.getChildAt(0).getLayoutParams();
		// Bounds from 100,200 to 300,400 give margins left 100 and top 200 and a 200 by 200 copy,
		// so the copy sits exactly over the widget.
		assertEquals(Arrays.asList(100, 200, 200, 200), Arrays.asList(copy.leftMargin, copy.topMargin, copy.width, copy.height));

		advance(1500);
		// After 1.5 s all three packages are killed; at 100 MB each that is the 300 MB in the
		// toast.
		assertEquals(ALL, KillingActivityManager.killed);
		assertEquals("300MB freed", text(root, R.id.tv_free_mem));
		// In the default style the toast title opens TaskManager and finishes the overlay.
		root.findViewById(R.id.ll_title).performClick();
		assertEquals(TaskManager.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		AdShowAcitivity[] early = new AdShowAcitivity[1];
		// With killFirst the kills end before focus; the toast must still report the same 300 MB.
		assertEquals(ALL, killedBy(() -> early[0] = press(true)));
		advance(1500);
		assertEquals("300MB freed", text(early[0].getWindow().getDecorView(), R.id.tv_free_mem));
	}

	@Test
	public void toastTitleOpensResultScreenInFullStyleAndTouchDismissesAfterFlip() {
		// Style 0 in the "config" store and pick_mode 1 select a style whose title opens the
		// result screen instead of TaskManager.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putInt("widget_style", 0).commit();
		put("pick_mode", "1");
		AdShowAcitivity activity = press();
		View root = activity.findViewById(R.id.ad_root);
		// A touch before the toast has flipped in leaves the overlay open.
		touch(root);
		assertFalse(activity.isFinishing());
		advance(0);
		assertEquals("300MB freed", text(root, R.id.tv_free_mem));
		root.findViewById(R.id.ll_title).performClick();
		Intent result = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowKillResultActivity.class.getName(), result.getComponent().getClassName());
		// The default of true makes a missing extra fail the check, so the screen must be told
		// explicitly not to show progress.
		assertFalse(result.getBooleanExtra("showProgress", true));

		// the toast has flipped in; its own close is 1.5 s ahead
		AdShowAcitivity second = press();
		advance(0);
		// Still open after settling, so the finish that follows comes from the touch and not from
		// the toast's own close.
		assertFalse(second.isFinishing());
		touch(second.findViewById(R.id.ad_root));
		assertTrue(second.isFinishing());
	}

	@Test
	public void memoryHighRuleOfToastAndWidgetColour() {
		// Mode 3 ends only BG, so one kill frees exactly freeMb.
		put("kill_mode", "3");
		// freed memory over 2 % of the total (rounded) is shown, else the good state
		for (int mb : new int[] {100, 80}) {
			KillingActivityManager.freeMb = mb;
			AdShowAcitivity[] activity = new AdShowAcitivity[1];
			killedBy(() -> activity[0] = press());
			advance(1500);
			assertEquals(mb == 100 ? "100MB freed" : "Memory is in good state", text(activity[0].getWindow().getDecorView(), R.id.tv_free_mem));
		}

		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = createWidget();
		Host.memory(1000, 300);
		// Redraws every widget from current memory, without going through the service.
		TmWidgetProvider.updateWidgets(app, manager);
		// 300 of 1000 MB free, 70 % used, stays blue.
		assertEquals(R.drawable.blue_bg, bg(shadowOf(manager).getViewFor(id)));
		Host.memory(1000, 290);
		TmWidgetProvider.updateWidgets(app, manager);
		// 290 MB free, 71 % used, turns red, so the switch lies between those two readings.
		assertEquals(R.drawable.red_bg, bg(shadowOf(manager).getViewFor(id)));
	}

	@Test
	public void modesMapToKills() {
		// widget press by kill mode: 3 background apps, 4 the kill-only list
		put("pick_mode", "1");
		put("kill_mode", "3");
		assertEquals(Arrays.asList(BG), killedBy(this::press));
		put("kill_mode", "4");
		// Mode 4 ends ONLY, the package on the kill-only list, even though it is foreground.
		assertEquals(Arrays.asList(ONLY), killedBy(this::press));
		// 1 opens the picker that TaskManager answers
		put("kill_mode", "1");
		AdShowAcitivity[] picker = new AdShowAcitivity[1];
		// Mode 1 kills nothing itself; its overlay finishes and starts an intent that TaskManager
		// must be able to receive.
		assertEquals(0, killedBy(() -> picker[0] = press()).size());
		Intent pick = shadowOf(app).getNextStartedActivity();
		// resolveActivity checks that TaskManager declares a matching filter without starting it.
		assertEquals(TaskManager.class.getName(), app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
		assertTrue(picker[0].isFinishing());
		// 2 asks first
		put("kill_mode", "2");
		// Mode 2 shows a confirm dialog and kills nothing until its positive button is pressed.
		assertEquals(0, killedBy(this::press).size());
		// The click runs inside killedBy, which restarted the apps, so the list holds only the
		// kills the confirm caused.
		assertEquals(ALL, killedBy(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()));

		// the service's clean pass and the settings shortcut by auto-clean type
		int id = createWidget();
		// With the flag off the service's pass is decided by auto-clean alone.
		TmWidgetProvider.widgetEnabled = false;
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_clean", true).commit();
		// Each row holds an auto-clean type, the one package it must kill, and the toast the
		// settings shortcut shows for it.
		String[][] types = {{"3", BG, "Background apps ended"}, {"4", ONLY, "Apps on the kill-only list ended"}};
		for (String[] type : types) {
			put("auto_clean_type", type[0]);
			// The service's pass and the settings shortcut must kill the same single package for
			// each type; only the shortcut toasts.
			assertEquals(Arrays.asList(type[1]), killedBy(() -> serviceStops(id)));
			assertEquals(Arrays.asList(type[1]), killedBy(this::confirmSetting));
			assertEquals(type[2], ShadowToast.getTextOfLatestToast());
		}
	}

	/** Starts the settings shortcut from its launcher entry and confirms. */
	private TmWidgetSetting confirmSetting() {
		// setPackage limits the launcher query to this app's own entries.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo entry = null;
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
			// Keeps the last entry whose class is TmWidgetSetting; with no match entry stays null.
			entry = info.activityInfo.name.equals(TmWidgetSetting.class.getName()) ? info : entry;
		}
		assertEquals("Kill all", entry.loadLabel(app.getPackageManager()).toString());
		TmWidgetSetting activity = Robolectric.buildActivity(TmWidgetSetting.class, main.setClassName(app, entry.activityInfo.name)).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog is up as soon as the shortcut starts, before any click.
		assertEquals(app.getString(R.string.kill_all_confirm), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return activity;
	}

	@Test
	public void settingConfirmKillsByAutoCleanTypeAndToasts() {
		TmWidgetSetting[] activity = new TmWidgetSetting[1];
		// With no auto-clean type stored, confirming kills all three and finishes the shortcut.
		assertEquals(ALL, killedBy(() -> activity[0] = confirmSetting()));
		assertTrue(activity[0].isFinishing());
		assertEquals("All running apps ended", ShadowToast.getTextOfLatestToast());
	}

	private void tool(TaskManager manager, int id) {
		// Menu item 5 brings up a dialog, and the clicked view is looked up in the latest dialog.
		shadowOf(manager).clickMenuItem(5);
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		// Idling runs the activity start the click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void toolsOpenPagesAndExplorerOrOfferItsInstall() {
		// Built without an intent, this TaskManager only serves to host the tools dialog.
		TaskManager manager = Robolectric.buildActivity(TaskManager.class).setup().get();
		// Each tool paired with the page index RealViewSwitcher must show when a TaskManager is
		// opened by that tool's intent.
		int[][] pages = {{R.id.p_process, 1}, {R.id.p_cache, 2}, {R.id.p_startup, 3}, {R.id.p_about_phone, 4}};
		TaskManager opened = null;
		for (int[] page : pages) {
			tool(manager, page[0]);
			Intent open = shadowOf(app).getNextStartedActivity();
			// A fresh TaskManager built from the started intent shows the page, not the one that
			// hosts the dialog.
			opened = Robolectric.buildActivity(TaskManager.class, open).setup().get();
			assertEquals(page[1], ((RealViewSwitcher) opened.findViewById(R.id.pages)).getCurrentScreen());
		}
		// the page opened is loaded: the power rows show their state
		assertEquals(app.getString(R.string.tips_closed), ((TextView) opened.findViewById(R.id.auto_sync_tips)).getText().toString());

		// explorer missing: its install is offered
		shadowOf(app).checkActivities(true);
		tool(manager, R.id.p_pic);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.fex_not_find), shadowOf(offer).getMessage().toString());
		// Turned off before the positive click, so the store intent starts although nothing
		// resolves it.
		shadowOf(app).checkActivities(false);
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.pelvorix.android.pop", shadowOf(app).getNextStartedActivity().getDataString());

		// explorer present: its path opens
		shadowOf(app).checkActivities(true);
		ComponentName explorer = new ComponentName("com.pelvorix.android.pop", "com.pelvorix.android.pop.view.FileExplorerActivity");
		// The DEFAULT category in the filter is needed for an implicit intent started with
		// startActivity to resolve to the explorer.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(explorer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("pic");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(explorer, filter);
		tool(manager, R.id.p_pic);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Arrays.asList("pic://", "com.pelvorix.android.pop"), Arrays.asList(view.getDataString(), view.getPackage()));
	}
}
