/*
 * Robolectric tests cover StartupManager and TaskManager's startup page, where apps' broadcast
 * receivers for boot, unlock, network, package and SMS events are listed and switched through
 * PackageManager component states. host() registers receivers and intent filters on the shadow
 * package manager for two user apps, one system app and com.android.phone. The tests then read
 * each receiver's state through state(). launch(page) opens TaskManager on a given page, and the
 * row helpers build group and child views straight from the page's expandable adapter. The tests
 * cover the root request, group listing and details, per-row toggling, one-click disabling from
 * the menu and from the home card, the confirmation before disabling a system app, per-package
 * counts, and search and sort.
 */
package com.pelvorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Root request, the startup page (page 3) and the home card's startup row. */
@RunWith(RobolectricTestRunner.class)
public class StartupManagerTest {
	private static final String BOOT = Intent.ACTION_BOOT_COMPLETED;
	private static final int ON = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	private static final int OFF = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
	/**
	 * Untouched receivers report DEFAULT, not ENABLED; re-enabling through the page sets ENABLED
	 * explicitly.
	 */
	private static final int UNSET = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
	private final PackageManager pm = Host.context().getPackageManager();

	/** Mail, Chat (user apps), Clock (system) and com.android.phone (protected) answer events. */
	@Before
	public void host() {
		Host.memory(3900, 1450);
		Host.app("com.test.mail", "Mail", 0, false);
		// Mail's Boot receiver answers both boot and unlock, so Mail appears in two groups.
		receiver("com.test.mail.Boot", BOOT, Intent.ACTION_USER_PRESENT);
		receiver("com.test.mail.Sync", BOOT);
		receiver("com.test.mail.Net", "android.net.conn.CONNECTIVITY_CHANGE");
		Host.app("com.test.chat", "Chat", 0, false);
		receiver("com.test.chat.Boot", BOOT);
		receiver("com.test.chat.Sms", "android.provider.Telephony.SMS_RECEIVED");
		receiver("com.test.chat.Added", Intent.ACTION_PACKAGE_ADDED);
		Host.app("com.test.clock", "Clock", 0, true);
		receiver("com.test.clock.Boot", BOOT);
		Host.app("com.android.phone", "Phone", 0, true);
		receiver("com.android.phone.Boot", BOOT);
	}

	private void receiver(String cls, String... actions) {
		// The receiver must be registered before a filter can be attached to it.
		shadowOf(pm).addReceiverIfNotPresent(cn(cls));
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// Package broadcasts carry package: URI data, so such filters need the "package" scheme to
		// match; only the first action is checked, which suits Chat.Added.
		if (actions[0].startsWith("android.intent.action.PACKAGE")) {
			filter.addDataScheme("package");
		}
		shadowOf(pm).addIntentFilterForReceiver(cn(cls), filter);
	}

	private static ComponentName cn(String cls) {
		// Everything before the last dot is the package: "com.test.mail.Boot" gives package
		// "com.test.mail" with the full string as class.
		return new ComponentName(cls.substring(0, cls.lastIndexOf('.')), cls);
	}

	private int state(String cls) {
		return pm.getComponentEnabledSetting(cn(cls));
	}

	private void setState(int state, String... classes) {
		for (String cls : classes) {
			pm.setComponentEnabledSetting(cn(cls), state, 0);
		}
	}

	private TaskManager launch(int page) {
		// The default_page extra chooses the page TaskManager opens on: 0 is home, 3 the startup
		// page.
		Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("default_page", page);
		TaskManager activity = Robolectric.buildActivity(TaskManager.class, intent).setup().get();
		Host.settle(2000);
		return activity;
	}

	private static String text(TaskManager activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static ExpandableListView list(TaskManager activity) {
		return activity.findViewById(R.id.page_startup).findViewById(android.R.id.list);
	}

	/** A row of the startup page as its adapter builds it. */
	private static View row(TaskManager activity, int group, int child) {
		ExpandableListView list = list(activity);
		// Builds the child view fresh, without a recycled view and with the group not expanded.
		return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	/** Row names of a group, e.g. "Mail (2)". */
	private static List<String> names(TaskManager activity, int group) {
		List<String> names = new ArrayList<>();
		ExpandableListAdapter adapter = list(activity).getExpandableListAdapter();
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			// Names carry the app's receiver count in that group, e.g. "Mail (2)" for Boot and
			// Sync.
			names.add(text(row(activity, group, i), R.id.app_name));
		}
		return names;
	}

	private static void clickButton(TaskManager activity, int group, int child) {
		row(activity, group, child).findViewById(R.id.item_button).performClick();
		Host.settle(800);
	}

	@Test
	public void startupRowAndOptimizeButtonRequestRoot() {
		TaskManager activity = launch(0);
		// Without root, the home row asks for it and the startup page shows the no-root panel
		// instead of its list.
		assertEquals("Root access is needed. Tap to grant it.", text(activity, R.id.text_enabled_app));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_root_access).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());

		// Tapping the home row requests root; the long settle lets the grant and the recount
		// finish.
		activity.findViewById(R.id.content_startup).performClick();
		Host.settle(3000);
		assertTrue(IgnoreListEditor.isRootEnabled(activity));
		// 2 apps are Mail and Chat: the system Clock and the protected phone app are not counted
		// here.
		assertEquals("Startup apps: 2 apps", text(activity, R.id.text_enabled_app));
		assertEquals(View.GONE, activity.findViewById(R.id.no_root_access).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list).getVisibility());

		IgnoreListEditor.setRootEnabled(activity, false);
		// Root is turned off again and the activity rebuilt, so the optimize button's own root
		// request is tested.
		activity = launch(0);
		activity.findViewById(R.id.btn_startup_optim).performClick();
		Host.settle(3000);
		assertTrue(IgnoreListEditor.isRootEnabled(activity));
		assertEquals("Startup apps: 2 apps", text(activity, R.id.text_enabled_app));
		// The already-open startup page must also switch from the no-root panel to its list.
		activity.showPage(3);
		Host.settle(2000);
		assertEquals(View.GONE, activity.findViewById(R.id.no_root_access).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void startupPageListsTogglesAndOneClickDisables() {
		IgnoreListEditor.setRootEnabled(Host.context(), true);
		TaskManager activity = launch(3);
		assertEquals(View.GONE, activity.findViewById(R.id.no_root_access).getVisibility());
		ExpandableListView list = list(activity);
		List<String> groups = new ArrayList<>();
		for (int g = 0; g < 6; g++) {
			groups.add(text(list.getExpandableListAdapter().getGroupView(g, false, null, list), R.id.label));
		}
		// Boot has Chat, Mail and Clock (the phone app is left out); unlock and network are Mail;
		// installed and SMS are Chat; nothing answers removal.
		assertEquals(Arrays.asList("Boot completed(3)", "Screen unlocked(1)", "Network changed(1)", "App installed(1)",
				"App removed(0)", "SMS received(1)"), groups);
		// User apps come sorted by label, ahead of the system Clock.
		assertEquals(Arrays.asList("Chat (1)", "Mail (2)", "Clock (1)"), names(activity, 0));
		// 3 counts Mail, Chat and Clock, each with an enabled receiver.
		assertEquals("3 startup items", text(activity, R.id.startup_enabled_title));

		row(activity, 0, 1).findViewById(R.id.item_detial).performClick();
		View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		ViewGroup detail = dialog.findViewById(R.id.component_list_panel);
		// Mail's boot details hold two children, the second naming Sync.
		assertEquals(2, detail.getChildCount());
		assertEquals("- com.test.mail.Sync", ((TextView) detail.getChildAt(1)).getText().toString());
		assertEquals(BOOT, text(dialog, R.id.intent_action_name));
		row(activity, 1, 0).findViewById(R.id.item_detial).performClick();
		assertEquals(Intent.ACTION_USER_PRESENT, text(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.intent_action_name));

		// Disabling Mail in the boot group turns off both its boot receivers, Boot included
		// although Boot also answers unlock, and leaves Net untouched.
		clickButton(activity, 0, 1);
		assertEquals(OFF, state("com.test.mail.Boot"));
		assertEquals(OFF, state("com.test.mail.Sync"));
		assertEquals(UNSET, state("com.test.mail.Net"));
		clickButton(activity, 0, 1);
		assertEquals(ON, state("com.test.mail.Boot"));

		// Menu item 1 disables every user app's receivers in all groups and leaves Clock alone.
		shadowOf(activity).clickMenuItem(1);
		Host.settle(1000);
		for (String cls : new String[] {"com.test.mail.Boot", "com.test.mail.Sync", "com.test.mail.Net",
				"com.test.chat.Boot", "com.test.chat.Sms", "com.test.chat.Added"}) {
			assertEquals(cls, OFF, state(cls));
		}
		assertEquals(UNSET, state("com.test.clock.Boot"));
		// one entry per app and event, as setAppsEnabled counts
		assertEquals("6 startup apps disabled", ShadowToast.getTextOfLatestToast());
		// Only Clock is left with an enabled receiver.
		assertEquals("1 startup items", text(activity, R.id.startup_enabled_title));
	}

	@Test
	public void homeCardCountsAndOptimizeDisablesUserReceivers() {
		IgnoreListEditor.setRootEnabled(Host.context(), true);
		TaskManager activity = launch(0);
		assertEquals("Startup apps: 2 apps", text(activity, R.id.text_enabled_app));

		activity.findViewById(R.id.btn_startup_optim).performClick();
		Host.settle(2000);
		// The home card's optimize reports 2 apps, Mail and Chat, and turns off their other
		// receivers too, such as Mail.Net.
		assertEquals("2 startup apps disabled", ShadowToast.getTextOfLatestToast());
		assertEquals("Startup apps: 0 apps", text(activity, R.id.text_enabled_app));
		assertEquals(OFF, state("com.test.mail.Net"));
		assertEquals(OFF, state("com.test.chat.Boot"));
		assertEquals(UNSET, state("com.test.clock.Boot"));
	}

	@Test
	public void countsArePerPackageAndSkipProtectedOnes() {
		// Initially Mail, Chat and Clock have an enabled receiver and the phone app is skipped
		// (3); none has a disabled one (0); Mail and Chat are the user apps with one (2).
		assertEquals(Arrays.asList(3, 0, 2), counts());
		setState(OFF, "com.test.chat.Sms");
		// Chat keeps enabled receivers, so the first count stays 3, but it now has a disabled one.
		assertEquals(Arrays.asList(3, 1, 2), counts());
		setState(OFF, "com.test.chat.Boot", "com.test.chat.Added",
				"com.test.clock.Boot");
		// Only Mail stays enabled; Chat and Clock are now fully disabled; Mail is the one user app
		// left.
		assertEquals(Arrays.asList(1, 2, 1), counts());
	}

	private List<Integer> counts() {
		int[] c = StartupManager.countStartupApps(Host.context());
		return Arrays.asList(c[0], c[1], c[2]);
	}

	@Test
	public void onlyDisablingASystemAppAsksFirst() {
		IgnoreListEditor.setRootEnabled(Host.context(), true);
		TaskManager activity = launch(3);
		// Row 2 of the boot group is the system Clock, so the click only asks.
		clickButton(activity, 0, 2);
		String confirm = activity.getString(R.string.confirm_sys_disable);
		assertEquals(confirm, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(UNSET, state("com.test.clock.Boot"));
		// Cancelling leaves the receiver in its default state.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.settle(800);
		assertEquals(UNSET, state("com.test.clock.Boot"));

		clickButton(activity, 0, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(800);
		assertEquals(OFF, state("com.test.clock.Boot"));

		// Re-enabling the system app asks nothing and sets it to ENABLED.
		clickButton(activity, 0, 2);
		assertEquals(ON, state("com.test.clock.Boot"));
		// Row 0 is the user app Chat, which is disabled without asking.
		clickButton(activity, 0, 0);
		assertEquals(OFF, state("com.test.chat.Boot"));
		int asked = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && confirm.equals(shadowOf((AlertDialog) dialog).getMessage())) {
				asked++;
			}
		}
		// Only the two attempts to disable Clock produced the confirmation.
		assertEquals(2, asked);
	}

	@Test
	public void searchFiltersByLabelAndSortReversesLabels() {
		IgnoreListEditor.setRootEnabled(Host.context(), true);
		TaskManager activity = launch(3);
		// Menu item 3 reverses the label order of user apps; the system Clock stays last.
		shadowOf(activity).clickMenuItem(3);
		assertEquals(Arrays.asList("Mail (2)", "Chat (1)", "Clock (1)"), names(activity, 0));

		shadowOf(activity).clickMenuItem(2);
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(search).getView()).setText(" MA ");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(200);
		assertEquals(Arrays.asList("Mail (2)"), names(activity, 0));
		// Group 2 is the network group, where Mail has one receiver.
		assertEquals(Arrays.asList("Mail (1)"), names(activity, 2));

		// Confirming the search again without typing shows every row once more.
		shadowOf(activity).clickMenuItem(2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.settle(200);
		// disabled entries come first whatever the label order
		clickButton(activity, 0, 1);
		shadowOf(activity).clickMenuItem(3);
		// Two more sort taps keep the reversed order, yet Chat now comes first because it is
		// disabled.
		shadowOf(activity).clickMenuItem(3);
		assertEquals(Arrays.asList("Chat (1)", "Mail (2)", "Clock (1)"), names(activity, 0));
	}
}
