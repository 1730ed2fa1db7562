/*
 * Drives the kill features through TaskManager and ShowKillResultActivity against a shadow
 * ActivityManager that removes a killed package's processes and adds 100 MB of free memory per
 * kill. host gives each test 4000 MB with 1450 MB free, four apps, and Music added through
 * IgnoreListEditor. It also clears the static state that kills and the result screen keep, and
 * endScan empties the KillProcessData singleton after each test. running sets the same five
 * processes whenever a test needs them. result opens the result screen with a paused choreographer
 * and advances the looper clock in play until its four cards exist, recording every app row shown
 * on the way.
 */
package com.pelvorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.pelvorix.android.animation.KillProcessData;
import com.pelvorix.android.animation.ShowKillResultActivity;

import org.junit.After;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Home kill button and result screen, kill modes, task page, memory figures. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KillJobsTest.KillingActivityManager.class)
public class KillJobsTest {
	/** killBackgroundProcesses as the platform does it: the app stops running and frees 100 MB. */
	@Implements(ActivityManager.class)
	public static class KillingActivityManager extends ShadowActivityManager {
		/**
		 * Copy-on-write because kills run on background threads while tests read the list; the
		 * list keeps the kill order.
		 */
		static final List<String> killed = new CopyOnWriteArrayList<>();

		@Implementation
		@Override
		protected void killBackgroundProcesses(String pkg) {
			killed.add(pkg);
			List<RunningAppProcessInfo> left = new ArrayList<>();
			for (RunningAppProcessInfo p : getRunningAppProcesses()) {
				// Matches by process name, which running sets to the package name.
				if (!p.processName.equals(pkg)) {
					left.add(p);
				}
			}
			setProcesses(left);
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			getMemoryInfo(info);
			// Each kill frees 100 MB, so killing three apps from 1450 MB leaves 1750 MB free.
			info.availMem += 100L * 1024 * 1024;
			setMemoryInfo(info);
		}
	}

	private static final String SELF = "com.pelvorix.android";

	@Before
	public void host() {
		KillingActivityManager.killed.clear();
		// A deadline left by an earlier test's kill would otherwise stop the result screen from
		// killing.
		ShowKillResultActivity.killDeadline = null;
		Host.memory(4000, 1450);
		for (String name : new String[] {"Mail", "Maps", "Chat", "Music"}) {
			Host.app("org.test." + name.toLowerCase(), name, 0, false);
		}
		// Music, added here, is cached but appears in none of the kills these tests expect.
		IgnoreListEditor.addToList(Host.context(), "org.test.music", "Music", 1);
	}

	@After
	public void endScan() {
		// The singleton outlives a test, so rows scanned in one test would otherwise show in the
		// next.
		KillProcessData.getInstance().getProcesses().clear();
	}

	/** Sets the running processes, one a package: SELF and music cached, mail cached, maps
	 * foreground, chat a service. */
	static void running() {
		List<RunningAppProcessInfo> list = new ArrayList<>();
		String[] pkgs = {SELF, "org.test.mail", "org.test.maps", "org.test.chat", "org.test.music"};
		int[] importance = {400, 400, 100, 300, 400};
		for (int i = 0; i < pkgs.length; i++) {
			// Pids run from 1000 to 1004 in list order, and each process is named after its
			// package.
			RunningAppProcessInfo p = new RunningAppProcessInfo(pkgs[i], 1000 + i, new String[] {pkgs[i]});
			p.importance = importance[i];
			list.add(p);
		}
		shadowOf(Host.context().getSystemService(ActivityManager.class)).setProcesses(list);
	}

	/** Lets the main looper's clock run (animations) while background threads work. */
	static void play(BooleanSupplier done) throws InterruptedException {
		// At most 600 rounds, which is 30 s of looper time, each followed by 10 ms of real time
		// for the background threads.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	static List<String> texts(View root, int id) {
		List<String> texts = new ArrayList<>();
		ViewGroup group = (ViewGroup) root;
		for (int i = 0; i < group.getChildCount(); i++) {
			// Children without that view are skipped, so the memory result and the cards can be
			// told apart by id.
			TextView text = group.getChildAt(i).findViewById(id);
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	/** Opens the result screen and plays it until its four cards are in; rows gets each row shown. */
	static ShowKillResultActivity result(Intent intent, final Set<String> rows) throws InterruptedException {
		// the animation library keeps its animators for the thread, and posts frames on the clock
		ValueAnimator.clearAllAnimations();
		// While paused, the choreographer delivers frames only as play advances the looper clock.
		ShadowChoreographer.setPaused(true);
		ActivityController<ShowKillResultActivity> controller = Robolectric.buildActivity(ShowKillResultActivity.class, intent).create();
		final ViewGroup items = controller.get().findViewById(R.id.items);
		// Registered before start so that rows added by the scan are seen even if they are removed
		// later; the set keeps each label once.
		items.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				TextView label = child.findViewById(R.id.app_label);
				if (label != null) {
					rows.add(label.getText().toString());
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		controller.start().resume().visible();
		// Four btn_try views mean all four cards are in, which ends the sequence.
		play(() -> texts(items, R.id.btn_try).size() == 4);
		return controller.get();
	}

	static Intent resultIntent(boolean showProgress) {
		return new Intent(Host.context(), ShowKillResultActivity.class).putExtra("showProgress", showProgress);
	}

	/**
	 * A fixed screen size gives the cards real layout heights for cardsShowWhole.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void killButtonShowsEachEndedAppThenMemoryAndCards() throws Exception {
		running();
		TaskManager home = Robolectric.buildActivity(TaskManager.class).setup().get();
		Host.settle(2000);
		home.findViewById(R.id.btn_kill_task_all).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(ShowKillResultActivity.class.getName(), intent.getComponent().getClassName());

		Set<String> rows = new LinkedHashSet<>();
		ShowKillResultActivity screen = result(intent, rows);
		// SELF and Music never show, while the other three each do.
		assertEquals(Set.of("Mail", "Maps", "Chat"), rows);
		View items = screen.findViewById(R.id.items);
		// 1450 MB plus 3 × 100 MB freed is 1750 MB, shown as 1.75GB.
		assertEquals(List.of("Free memory: 1.75GB"), texts(items, R.id.mem_result));
		assertEquals(List.of("Cache junk", "App lock", "App manager", "Storage analyst"), texts(items, R.id.title));
		cardsShowWhole((ViewGroup) items);
	}

	/** Each card below the memory result is laid out at least as tall as its icon and padding. */
	static void cardsShowWhole(ViewGroup items) {
		// Two seconds of looper time let the cards' animations and layout finish before their
		// heights are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Starts at 1 to skip the memory result at index 0.
		for (int i = 1; i < items.getChildCount(); i++) {
			View card = items.getChildAt(i);
			assertTrue(card.getHeight() >= card.getPaddingTop() + card.findViewById(R.id.icon).getHeight() + card.getPaddingBottom());
		}
	}

	@Test
	public void scanEndingWithOneOrNoRowStillReachesMemoryAndCards() throws Exception {
		// The first round kills Mail and leaves 1550 MB free; the second round has nothing to kill
		// and memory is not reset, so it shows the same 1550 MB as 1.55GB.
		for (Set<String> expected : List.of(Set.of("Mail"), Set.<String>of())) {
			List<RunningAppProcessInfo> list = new ArrayList<>();
			for (String name : expected) {
				String pkg = "org.test." + name.toLowerCase();
				list.add(new RunningAppProcessInfo(pkg, 1001, new String[] {pkg}));
			}
			shadowOf(Host.context().getSystemService(ActivityManager.class)).setProcesses(list);
			Set<String> rows = new LinkedHashSet<>();
			View items = result(resultIntent(true), rows).findViewById(R.id.items);
			assertEquals(expected, rows);
			assertEquals(List.of("Free memory: 1.55GB"), texts(items, R.id.mem_result));
			assertEquals(4, texts(items, R.id.title).size());
		}
	}

	@Test
	public void taskPageListsWhatAKillEndsAndItsOneClickEndsThem() throws Exception {
		running();
		TaskManager activity = Robolectric.buildActivity(TaskManager.class).setup().get();
		activity.findViewById(R.id.content_task).performClick();
		Host.settle(2000);
		View list = activity.findViewById(R.id.task_list);
		// SELF and Music are left out, and the rest keep the order running gave them.
		assertEquals(List.of("Mail", "Maps", "Chat"), texts(list, R.id.app_label));

		// Menu item 1 is the page's end-all action; it kills in list order and empties the list.
		shadowOf(activity).clickMenuItem(1);
		Host.settle(2000);
		assertEquals(List.of("org.test.mail", "org.test.maps", "org.test.chat"), KillingActivityManager.killed);
		assertEquals(List.of(), texts(list, R.id.app_label));
	}

	@Test
	public void memoryFiguresComeFromTheHost() throws Exception {
		TaskManager activity = Robolectric.buildActivity(TaskManager.class).setup().get();
		Host.settle(2000);
		assertEquals("Free memory: 1450M", ((TextView) activity.findViewById(R.id.text_avail_mem)).getText().toString());
		// getTotalMemory reports MB, matching the 4000 given to Host.memory.
		assertEquals(4000, TaskManager.getTotalMemory());
		// 2550 of 4000 MB used is 63.75 %, which is reported as 63.
		assertEquals(63, TaskManager.getMemoryPercent(activity));
	}

	/** Runs a kill of this mode (killApps when apps, else killTasks) and gives the callbacks' MB. */
	static List<Integer> kill(int mode, boolean apps) throws InterruptedException {
		// Each call restores processes, memory and the kill log, so one mode's kills cannot affect
		// the next.
		running();
		Host.memory(4000, 1450);
		KillingActivityManager.killed.clear();
		final List<Integer> mb = new CopyOnWriteArrayList<>();
		final CountDownLatch done = new CountDownLatch(1);
		TaskManager.KillCallback callback = new TaskManager.KillCallback() {
			@Override
			public void onProgress(int freed) {
				mb.add(freed);
			}

			@Override
			public void onComplete(int freed) {
				// Final totals are negated so they stand apart from progress values in the same
				// list.
				mb.add(-freed);
				// Either final callback releases the latch, and the 10 s wait fails the test if
				// neither comes.
				done.countDown();
			}

			@Override
			public void onFinished(int freed) {
				mb.add(-freed);
				done.countDown();
			}
		};
		if (apps) {
			TaskManager.killApps(Host.context(), mode, callback);
		} else {
			assertTrue(TaskManager.killTasks(Host.context(), mode, callback));
		}
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return mb;
	}

	@Test
	public void modesIgnoreListKillOnlyListAndFreedMemory() throws Exception {
		// Maps joins the list with 2 here, and it is what mode 1 kills below.
		IgnoreListEditor.addToList(Host.context(), "org.test.maps", "Maps", 2);

		// 2: all but this app and the ignore list; progress then the total freed (negated here).
		assertEquals(List.of(100, 200, 300, -300), kill(2, false));
		assertEquals(List.of("org.test.mail", "org.test.maps", "org.test.chat"), KillingActivityManager.killed);
		// The free memory after the kill, 1450 + 300 = 1750 MB, is stored under availMem.
		assertEquals(1750, PreferenceManager.getDefaultSharedPreferences(Host.context()).getInt("availMem", 0));

		// 3: only background (cached) apps; killApps ends with onComplete.
		assertEquals(List.of(100, -100), kill(3, true));
		assertEquals(List.of("org.test.mail"), KillingActivityManager.killed);

		// 1: only the kill-only list.
		assertEquals(List.of(100, -100), kill(1, false));
		assertEquals(List.of("org.test.maps"), KillingActivityManager.killed);
	}

	@Test
	public void progressOnlyOnFirstRunOrAfterDeadlineWithMemoryChanged() throws Exception {
		running();
		Set<String> rows = new LinkedHashSet<>();
		result(new Intent(Host.context(), ShowKillResultActivity.class), rows);
		// The first open kills the three apps and sets the deadline that the next open runs
		// inside.
		assertEquals(3, rows.size());

		// Within the deadline: no kill, no rows, only the result and the cards.
		running();
		KillingActivityManager.killed.clear();
		rows.clear();
		ShowKillResultActivity second = result(new Intent(Host.context(), ShowKillResultActivity.class), rows);
		assertEquals(Set.of(), rows);
		assertEquals(List.of(), KillingActivityManager.killed);
		assertEquals(List.of("Memory is already optimized"), texts(second.findViewById(R.id.items), R.id.mem_result));
		assertEquals(View.INVISIBLE, second.findViewById(R.id.progress_txt).getVisibility());

		// Deadline over, free memory changed by 2% of the total (80 MB) or less: no progress.
		ShowKillResultActivity.killDeadline = null;
		// The stored free memory is 1750 MB, and 1670 differs from it by exactly 80 MB, which is 2
		// % of 4000 and not enough.
		Host.memory(4000, 1750 - 80);
		result(new Intent(Host.context(), ShowKillResultActivity.class), rows);
		assertEquals(List.of(), KillingActivityManager.killed);

		// The extra wins over the first-run rule.
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().remove("availMem").commit();
		// With no stored figure a first run would kill, but showProgress false prevents it.
		result(resultIntent(false), rows);
		assertEquals(List.of(), KillingActivityManager.killed);

		// Deadline over and free memory changed by more: the kill runs again.
		Host.memory(4000, 1750 - 81);
		PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putInt("availMem", 1750).commit();
		result(new Intent(Host.context(), ShowKillResultActivity.class), rows);
		// rows is still empty from the runs before, so it holds only this run's rows.
		assertEquals(Set.of("Mail", "Maps", "Chat"), rows);
	}

	@Test
	public void resultCardsOpenTheirTargets() throws Exception {
		ShowKillResultActivity screen = result(resultIntent(false), new LinkedHashSet<String>());
		ViewGroup items = screen.findViewById(R.id.items);

		// Child 0 is the memory result, so the cards are children 1 to 4 in the order of their
		// titles.
		items.getChildAt(1).findViewById(R.id.btn_try).performClick();
		Intent cache = shadowOf(screen).getNextStartedActivity();
		assertEquals(TaskManager.class.getName(), cache.getComponent().getClassName());
		TaskManager page = Robolectric.buildActivity(TaskManager.class, cache).setup().get();
		// The cache card opens TaskManager on screen 2, the cache page.
		assertEquals(2, ((RealViewSwitcher) page.findViewById(R.id.pages)).getCurrentScreen());
		page.onBackPressed();
		Intent back = shadowOf(page).getNextStartedActivity();
		assertEquals(ShowKillResultActivity.class.getName(), back.getComponent().getClassName());
		// Going back reopens the result with showProgress false, so returning does not kill again.
		assertEquals(false, back.getBooleanExtra("showProgress", true));

		items.getChildAt(2).findViewById(R.id.btn_try).performClick();
		// When the app lock is absent, its card answers with a dialog.
		assertEquals("The app lock is not installed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		items.getChildAt(3).findViewById(R.id.btn_try).performClick();
		Intent explorer = shadowOf(screen).getNextStartedActivity();
		assertEquals("com.pelvorix.android.pop.view.FileExplorerActivity", explorer.getComponent().getClassName());
		// The app manager card opens the file explorer with the action show_app.
		assertEquals("show_app", explorer.getStringExtra("action"));

		items.getChildAt(4).findViewById(R.id.btn_try).performClick();
		assertEquals("com.pelvorix.android.SHOW_DISK_USAGE", shadowOf(screen).getNextStartedActivity().getAction());
	}
}
