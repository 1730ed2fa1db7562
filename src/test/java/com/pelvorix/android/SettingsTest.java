/*
 * Robolectric tests of HomePreferencesActivity cover choosing values through its CommonDialog
 * rows, reading them back through IgnoreListEditor getters, and keeping them across recreate. They
 * also cover the ignore and kill-only list dialogs, whose entries IgnoreListStore records. A
 * shadow ActivityManager collects every package passed to killBackgroundProcesses, so
 * killApps(mode) can return which packages TaskManager.killApps ended for each mode. Before each
 * test, host() seeds memory figures, two user apps and two system apps. The helpers tap preference
 * rows, find views by type inside dialogs, and read or press rows built straight from the dialogs'
 * adapters.
 */
package com.pelvorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelvorix.android.ui.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The settings screen, the ignore and kill-only lists, and the kills they steer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.KillingActivityManager.class)
public class SettingsTest {
	/** Notes the packages the app asks the platform to end. */
	@Implements(ActivityManager.class)
	public static class KillingActivityManager extends ShadowActivityManager {
		/**
		 * Static and shared by all tests; killApps clears it before each run, and the list it
		 * returns is this same object.
		 */
		static final List<String> ended = new ArrayList<>();

		@Implementation
		protected void killBackgroundProcesses(String pkg) {
			// Only records the package, in call order; nothing is ended.
			ended.add(pkg);
		}
	}

	private final Context context = Host.context();

	@Before
	public void host() {
		Host.memory(3900, 1450);
		// The last argument marks a system app: Clock and Radio show in the system tab, Mail in
		// the user tab.
		Host.app("com.test.mail", "Mail", 0, false);
		Host.app("com.test.game", "Game", 0, false);
		Host.app("com.test.clock", "Clock", 0, true);
		Host.app("com.test.radio", "Radio", 0, true);
	}


	/** Runs TaskManager.killApps and returns the packages it ended. */
	private List<String> killApps(int mode) throws InterruptedException {
		KillingActivityManager.ended.clear();
		// killApps reports through a callback, so the latch holds the test until onComplete runs,
		// failing after 10 s.
		final CountDownLatch done = new CountDownLatch(1);
		TaskManager.killApps(context, mode, new TaskManager.KillCallback() {
			@Override
			public void onComplete(int mb) {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// The next killApps call clears this list, so callers compare it at once.
		return KillingActivityManager.ended;
	}

	private static HomePreferencesActivity settings() {
		HomePreferencesActivity activity = Robolectric.buildActivity(HomePreferencesActivity.class).setup().get();
		// Settles so the screen's posted work has finished before its list is read.
		Host.settle(100);
		return activity;
	}

	/** Taps the preference's row in the screen's list. */
	private static void tap(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		// Scans the screen's adapter for a preference with this key and clicks its position; an
		// unknown key fails with the key as the message.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
				Host.settle(100);
				return;
			}
		}
		throw new AssertionError(key);
	}

	/**
	 * Depth-first search that returns the first view of the type in child order, or null if none
	 * exists.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the ListPreference and then a row of its CommonDialog. */
	private static void choose(PreferenceActivity activity, String key, int row) {
		tap(activity, key);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog's list is found by type, and the row number is its adapter position; picking
		// a row must close the dialog.
		find(dialog.getWindow().getDecorView(), ListView.class).performItemClick(null, row, row);
		Host.settle(100);
		assertFalse(dialog.isShowing());
	}

	/** Labels of the rows the dialog's list shows. */
	private static List<String> rows(Dialog dialog, int listId) {
		ListView list = dialog.findViewById(listId);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no recycled view, and its pkgname text is the label the
			// dialog shows.
			labels.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.pkgname)).getText().toString());
		}
		return labels;
	}

	private static void add(Dialog dialog, int listId, String label) {
		ListView list = dialog.findViewById(listId);
		// The button is pressed on a newly built view of the row whose label matches.
		int i = rows(dialog, listId).indexOf(label);
		list.getAdapter().getView(i, null, list).findViewById(R.id.taskman_list_item_button).performClick();
		Host.settle(100);
	}

	private static Dialog openList(PreferenceActivity activity, String key) {
		tap(activity, key);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Waits longer than other helpers so the dialog's app lists are filled before rows are
		// read.
		Host.settle(1000);
		return dialog;
	}

	@Test
	public void settingsScreenStoresTheChoicesTheGettersRead() {
		TaskManager home = Robolectric.buildActivity(TaskManager.class).setup().get();
		// Menu item 4 starts the settings screen; the test builds it from that very intent.
		shadowOf(home).clickMenuItem(4);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(HomePreferencesActivity.class.getName(), started.getComponent().getClassName());
		HomePreferencesActivity activity = Robolectric.buildActivity(HomePreferencesActivity.class, started).setup().get();
		Host.settle(100);

		// Row 2 of kill_mode stores 2.
		choose(activity, "kill_mode", 2);
		assertEquals(2, IgnoreListEditor.getKillMode(context));
		// Row 1 of update_interval gives 5 minutes, in milliseconds.
		choose(activity, "update_interval", 1);
		assertEquals(5 * 60 * 1000, IgnoreListEditor.getUpdateInterval(context));
		// Row 2 of auto_clean_type gives 4, so stored values are not simply row numbers.
		choose(activity, "auto_clean_type", 2);
		assertEquals(4, IgnoreListEditor.getAutoCleanType(context));
		// Tapping the auto_clean row turns it on from its off default.
		tap(activity, "auto_clean");
		assertTrue(IgnoreListEditor.isAutoCleanEnabled(context));
	}

	@Test
	public void valuesPersistAndComeBackChecked() {
		// Default is 30 minutes before the screen has ever been opened, and opening it must not
		// change that.
		assertEquals(30 * 60 * 1000, IgnoreListEditor.getUpdateInterval(context));
		ActivityController<HomePreferencesActivity> controller = Robolectric.buildActivity(HomePreferencesActivity.class).setup();
		Host.settle(100);
		assertEquals(30 * 60 * 1000, IgnoreListEditor.getUpdateInterval(context));
		choose(controller.get(), "update_interval", 4);

		HomePreferencesActivity activity = controller.recreate().get();
		Host.settle(100);
		// The value is stored as the string "60", and the getter turns it into 60 minutes in
		// milliseconds.
		assertEquals("60", ((ListPreference) activity.findPreference("update_interval")).getValue());
		tap(activity, "update_interval");
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < 5; i++) {
			// After recreate, only the saved row's radio button is checked.
			assertEquals(i == 4, ((RadioButton) list.getAdapter().getView(i, null, list).findViewById(R.id.common_dialog_item_radio)).isChecked());
		}
		assertEquals(60 * 60 * 1000, IgnoreListEditor.getUpdateInterval(context));
		// kill_mode keeps its default of 0, since this test never chose it.
		assertEquals(0, IgnoreListEditor.getKillMode(context));
	}

	@Test
	public void listsSteerTheKills() throws InterruptedException {
		HomePreferencesActivity activity = settings();
		Dialog ignore = openList(activity, "ignore_list");
		add(ignore, R.id.user_list, "Mail");
		// An app added to the ignore list leaves the ignore dialog's user tab.
		assertFalse(rows(ignore, R.id.user_list).contains("Mail"));
		assertTrue(IgnoreListStore.isInIgnoreList(context, "com.test.mail"));
		ignore.dismiss();

		Dialog killOnly = openList(activity, "killonly_list");
		// The kill-only dialog still offers Mail although Mail is on the ignore list.
		assertTrue(rows(killOnly, R.id.user_list).contains("Mail"));
		add(killOnly, R.id.sys_list, "Clock");
		assertTrue(IgnoreListStore.isInKillOnlyList(context, "com.test.clock"));
		// Adding Clock to kill-only does not put it on the ignore list.
		assertFalse(IgnoreListStore.isInIgnoreList(context, "com.test.clock"));
		assertFalse(IgnoreListStore.isInKillOnlyList(context, "com.test.mail"));

		Host.running("com.test.mail", 3001, RunningAppProcessInfo.IMPORTANCE_CACHED);
		Host.running("com.test.game", 3002, RunningAppProcessInfo.IMPORTANCE_CACHED);
		Host.running("com.test.clock", 3003, RunningAppProcessInfo.IMPORTANCE_CACHED);
		// Radio runs in the foreground and the others are cached, which lets the modes differ on
		// it.
		Host.running("com.test.radio", 3004, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// Mode 2 ends every running app but the ignored Mail, even the foreground Radio.
		assertEquals(Arrays.asList("com.test.game", "com.test.clock", "com.test.radio"), killApps(2));
		// Mode 1 ends only the kill-only entry, Clock.
		assertEquals(Arrays.asList("com.test.clock"), killApps(1));
		// Mode 3 skips the ignored Mail and the foreground Radio, leaving Game and Clock.
		assertEquals(Arrays.asList("com.test.game", "com.test.clock"), killApps(3));
	}

	@Test
	public void systemAndUserAppsSplitIntoTabs() {
		// Game is put on a list before the dialog opens, and the ignore dialog then leaves it out
		// of the user tab.
		IgnoreListEditor.addToList(context, "com.test.game", "Game", 1);
		// uninstalled with its data kept: still listed, though a plain lookup fails
		Host.app("com.test.old", "Old", 0, false);
		shadowOf(context.getPackageManager()).deletePackage("com.test.old");
		Dialog dialog = openList(settings(), "ignore_list");
		assertTrue(rows(dialog, R.id.sys_list).containsAll(Arrays.asList("Clock", "Radio")));
		assertFalse(rows(dialog, R.id.sys_list).contains("Mail"));
		assertTrue(rows(dialog, R.id.user_list).contains("Mail"));
		assertFalse(rows(dialog, R.id.user_list).contains("Clock"));
		assertFalse(rows(dialog, R.id.user_list).contains("Game"));
		// a row recycled from Mail's shows and adds the old package, labelled by its name
		ListView users = dialog.findViewById(R.id.user_list);
		// A view is first built for Mail's row and then passed as the recycled view for the old
		// package's row, so no text from Mail may survive.
		View row = users.getAdapter().getView(rows(dialog, R.id.user_list).indexOf("Mail"), null, users);
		row = users.getAdapter().getView(rows(dialog, R.id.user_list).indexOf("com.test.old"), row, users);
		// With no label to look up, the row shows the package name.
		assertEquals("com.test.old", ((TextView) row.findViewById(R.id.pkgname)).getText().toString());
		row.findViewById(R.id.taskman_list_item_button).performClick();
		assertTrue(IgnoreListStore.isInIgnoreList(context, "com.test.old"));

		// The dialog's RealViewSwitcher opens on screen 0, the system tab; tool_user and
		// tool_system switch between the two screens.
		RealViewSwitcher tabs = dialog.findViewById(R.id.content_main);
		assertEquals(0, tabs.getCurrentScreen());
		dialog.findViewById(R.id.tool_user).performClick();
		assertEquals(1, tabs.getCurrentScreen());
		dialog.findViewById(R.id.tool_system).performClick();
		assertEquals(0, tabs.getCurrentScreen());
	}
}
