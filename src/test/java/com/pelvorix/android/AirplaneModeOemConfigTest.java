/*
 * Drives the scheduled airplane mode and the OEM config load through their public entry points,
 * and checks what reaches the shadow AlarmManager and OemConfig. Before each test, noon shifts the
 * default time zone so that every expected trigger can be written as a fixed clock time, and
 * restoreZone undoes the shift afterwards. The helpers pick out this receiver's alarms by request
 * code: a start alarm uses the schedule id and its stop alarm uses -1 - id. A helper fires an
 * alarm by sending its PendingIntent and settling the main looper. The config tests write the file
 * into filesDir and rerun the application's onCreate.
 */
package com.pelvorix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.pelvorix.android.widget.OemConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Scheduled airplane mode and the OEM config. The host's time zone is set so that the
 * local time is 12:00 when each test starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AirplaneModeOemConfigTest {
	private TimeZone zone;

	@Before
	public void noon() {
		zone = TimeZone.getDefault();
		// Minutes since midnight UTC, from 0 to 1439.
		long utcMinute = System.currentTimeMillis() / 60000 % 1440;
		// An offset of 720 - utcMinute minutes puts the local clock at 12:00: at 09:30 UTC the
		// minute is 570 and the offset is +150 minutes, and at 20:00 UTC the minute is 1200 and
		// the offset is -480 minutes.
		TimeZone.setDefault(new SimpleTimeZone((int) (720 - utcMinute) * 60000, "noon"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static String today() {
		// Calendar numbers weekdays from 1 (Sunday) to 7, so a weeks string must contain this
		// digit for a start to act today.
		return String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
	}

	/** The receiver's scheduled alarms. */
	private static List<ScheduledAlarm> alarms() {
		AlarmManager manager = (AlarmManager) Host.context().getSystemService(Context.ALARM_SERVICE);
		List<ScheduledAlarm> list = new ArrayList<>();
		for (ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
			ComponentName component = shadowOf(alarm.operation).getSavedIntent().getComponent();
			// Only intents aimed at AutoAirplaneModeCastReceiver count, so alarms set by other
			// parts of the app cannot change the sizes asserted.
			if (component != null && component.getClassName().equals(AutoAirplaneModeCastReceiver.class.getName())) {
				list.add(alarm);
			}
		}
		return list;
	}

	/** The receiver's alarm with this request code, or null. */
	private static ScheduledAlarm alarm(int requestCode) {
		for (ScheduledAlarm alarm : alarms()) {
			if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
				return alarm;
			}
		}
		return null;
	}

	/** Fires the alarm as the host does: sends its broadcast and lets the main looper run. */
	private static void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		Host.settle(200);
	}

	/** Asserts days from today, hour and minute of the alarm's trigger. */
	private static void assertTrigger(ScheduledAlarm alarm, int days, int hour, int minute) {
		Calendar expected = Calendar.getInstance();
		// Adding the days on the expected side keeps the comparison right across a year end, where
		// DAY_OF_YEAR wraps on both sides alike; seconds are not compared.
		expected.add(Calendar.DAY_OF_YEAR, days);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(minute, at.get(Calendar.MINUTE));
	}

	private static Bundle extras(ScheduledAlarm alarm) {
		return shadowOf(alarm.operation).getSavedIntent().getExtras();
	}

	@Test
	public void scheduleStartsAndStopsDailyUntilCancelled() throws Exception {
		Context context = Host.context();
		// The arguments are id 7, start 14:00, stop 15:30 and today's weekday; at 12:00 that
		// window is still ahead, so the first start falls today.
		AirplaneModeHelper.scheduleAlarm(context, 7, 14, 0, 15, 30, today());
		ScheduledAlarm start = alarm(7);
		assertEquals(AlarmManager.RTC, start.type);
		assertEquals(AlarmManager.INTERVAL_DAY, start.interval);
		assertTrigger(start, 0, 14, 0);
		Bundle extras = extras(start);
		// Six extras travel with the start, and the tomorrow flag is 0 because 15:30 follows 14:00
		// on the same day.
		assertEquals(6, extras.size());
		assertEquals("1", extras.getString("EXTRA_KEY_MODE_START"));
		assertEquals(7, extras.getInt("EXTRA_KEY_ID"));
		assertEquals(today(), extras.getString("EXTRA_KEY_WEEKS"));
		assertEquals(15, extras.getInt("EXTRA_KEY_STOT_HOUR"));
		assertEquals(30, extras.getInt("EXTRA_KEY_STOT_MINUTE"));
		// The default of -1 tells a missing extra apart from a stored 0.
		assertEquals(0, extras.getInt("EXTRA_KEY_STOT_TIME_AT_TOMORROW", -1));
		// getReceiverInfo fails when the receiver is not declared in the manifest, in which case
		// the alarms' broadcasts would have no target.
		assertNotNull(context.getPackageManager().getReceiverInfo(
				new ComponentName(context, AutoAirplaneModeCastReceiver.class), 0));

		// The start (airplane mode on through the root shell) sets the one-shot stop alarm.
		fire(start);
		// setAirplaneMode asked for root on its own thread, and stored the grant before its commands.
		for (int i = 0; i < 100 && !IgnoreListEditor.isRootEnabled(context); i++) {
			// Waits at most 100 × 50 ms, which is 5 s, for the root grant to be stored.
			Thread.sleep(50);
		}
		assertTrue(IgnoreListEditor.isRootEnabled(context));
		// The stop alarm for id 7 carries request code -8, which keeps it apart from the start's
		// code 7.
		ScheduledAlarm stop = alarm(-1 - 7);
		assertEquals(0, stop.interval);
		assertTrigger(stop, 0, 15, 30);
		assertEquals("0", extras(stop).getString("EXTRA_KEY_MODE_START"));
		assertEquals(7, extras(stop).getInt("EXTRA_KEY_ID"));
		// The stop turns airplane mode off and sets nothing more.
		fire(stop);
		// Sending an alarm's intent by hand leaves the alarm listed, so a count of two means the
		// start and the stop and nothing new.
		assertEquals(2, alarms().size());

		AirplaneModeHelper.cancelAlarm(context, 7);
		assertNull(alarm(7));
	}

	@Test
	public void firstTriggerIsTomorrowOnlyWhenTheWindowHasPassed() {
		Context context = Host.context();
		AirplaneModeHelper.scheduleAlarm(context, 1, 8, 0, 9, 0, "1234567");
		assertTrigger(alarm(1), 1, 8, 0);
		AirplaneModeHelper.scheduleAlarm(context, 2, 14, 0, 15, 0, "1234567");
		assertTrigger(alarm(2), 0, 14, 0);
		// Inside the window: today's start, already due, fires at once.
		AirplaneModeHelper.scheduleAlarm(context, 3, 11, 0, 13, 0, "1234567");
		assertTrigger(alarm(3), 0, 11, 0);
	}

	@Test
	public void windowOverMidnightStopsTomorrow() throws Exception {
		Context context = Host.context();
		// Start and stop hours both before now, but the stop is the next day.
		AirplaneModeHelper.scheduleAlarm(context, 4, 10, 0, 2, 0, today());
		assertTrigger(alarm(4), 0, 10, 0);
		assertEquals(1, extras(alarm(4)).getInt("EXTRA_KEY_STOT_TIME_AT_TOMORROW"));
		fire(alarm(4));
		assertTrigger(alarm(-1 - 4), 1, 2, 0);
		// Same hour, stop minute before the start minute.
		AirplaneModeHelper.scheduleAlarm(context, 5, 11, 30, 11, 10, today());
		assertTrigger(alarm(5), 0, 11, 30);
		assertEquals(1, extras(alarm(5)).getInt("EXTRA_KEY_STOT_TIME_AT_TOMORROW"));
	}

	@Test
	public void startDoesNothingOnDaysWeeksDoesNotName() throws Exception {
		Context context = Host.context();
		// The weeks string lists every day except today, so firing the start sets no stop alarm;
		// the null weeks below must behave the same way.
		AirplaneModeHelper.scheduleAlarm(context, 6, 11, 0, 13, 0, "1234567".replace(today(), ""));
		fire(alarm(6));
		AirplaneModeHelper.scheduleAlarm(context, 6, 11, 0, 13, 0, null);
		fire(alarm(6));
		// Rescheduling id 6 reuses request code 6 and replaces the alarm, so only that one start
		// remains.
		assertEquals(1, alarms().size());
	}

	private static void writeConfig(String text) throws Exception {
		File file = new File(Host.context().getFilesDir(), "ESOemConfig");
		if (text == null) {
			// Deleting the file lets a null entry test the case where no config exists.
			file.delete();
			return;
		}
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	/** Starts the app as the host does; its onCreate loads the config. */
	private static void startApp() {
		((TMApplication) Host.context()).onCreate();
	}

	@Test
	public void appStartReadsDataNotifyFromFilesDirConfig() throws Exception {
		OemConfig.dataNotify = false;
		// Unknown keys such as other must not stop data_notify from being read.
		writeConfig("{\"data_notify\": true, \"other\": 1}");
		startApp();
		assertTrue(OemConfig.dataNotify);
	}

	@Test
	public void missingOrMalformedConfigLeavesTheDefault() throws Exception {
		for (String text : new String[] {null, "", "{\"data_notify\": tru", "[true]", "{\"other\": true}",
				"{\"data_notify\": \"true\"}", "{\"data_notify\": null}"}) {
			// Reset on each round because the field is static, so a true left by an earlier input
			// would hide a failure.
			OemConfig.dataNotify = false;
			writeConfig(text);
			startApp();
			// The text is the failure message and names the input at fault; a string "true" or a
			// null value counts as malformed, not as true.
			assertFalse(text, OemConfig.dataNotify);
		}
	}
}
