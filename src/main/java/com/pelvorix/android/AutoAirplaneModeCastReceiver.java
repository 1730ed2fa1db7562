/*
 * Turns airplane mode on or off from alarms. A start broadcast checks today's weekday against the
 * day string, switches airplane mode on, and arms a one-shot stop alarm aimed back at this same
 * receiver. That stop broadcast then switches airplane mode off. The two alarms share the id
 * carried in the extras, which keys the stop alarm's request code.
 */
package com.pelvorix.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Receives the alarms of AirplaneModeHelper. EXTRA_KEY_MODE_START "1" is the daily start alarm:
 * on a day that EXTRA_KEY_WEEKS names, it turns airplane mode on and sets a one-shot stop alarm
 * at EXTRA_KEY_STOT_HOUR:EXTRA_KEY_STOT_MINUTE (tomorrow when EXTRA_KEY_STOT_TIME_AT_TOMORROW is
 * 1). Any other mode is the stop alarm, which turns airplane mode off.
 * <p>
 * EXTRA_KEY_WEEKS is a string of Calendar.DAY_OF_WEEK digits (Calendar.SUNDAY is 1, SATURDAY 7),
 * e.g. "23456" for Monday to Friday or "1234567" for every day. A day counts only when its digit
 * is in the string, so null or "" names no day and the start alarm does nothing.
 */
public class AutoAirplaneModeCastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A missing mode extra reads as null, so it is handled as a stop alarm, just as "0" is.
		if (!"1".equals(intent.getStringExtra("EXTRA_KEY_MODE_START"))) {
			AirplaneModeHelper.setAirplaneMode(context, false);
			return;
		}

		String weeks = intent.getStringExtra("EXTRA_KEY_WEEKS");
		Calendar calendar = Calendar.getInstance();
		String today = String.valueOf(calendar.get(Calendar.DAY_OF_WEEK));
		if (weeks == null || !weeks.contains(today)) {
			return;
		}

		AirplaneModeHelper.setAirplaneMode(context, true);

		int id = intent.getIntExtra("EXTRA_KEY_ID", 0);
		// The stop time is set on today's date. For example, a start at 22:00 with stop 07:30 and
		// the tomorrow flag 1 gives 07:30 the next day, while flag 0 gives a time already past,
		// which AlarmManager delivers at once.
		calendar.set(Calendar.HOUR_OF_DAY, intent.getIntExtra("EXTRA_KEY_STOT_HOUR", 0));
		calendar.set(Calendar.MINUTE, intent.getIntExtra("EXTRA_KEY_STOT_MINUTE", 0));
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (intent.getIntExtra("EXTRA_KEY_STOT_TIME_AT_TOMORROW", 0) == 1) {
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}

		Intent stopIntent = new Intent(context, AutoAirplaneModeCastReceiver.class);
		stopIntent.putExtra("EXTRA_KEY_MODE_START", "0");
		stopIntent.putExtra("EXTRA_KEY_ID", id);
		// Request code -1 - id: for the helper's ids (0 and up) it never equals a start alarm's id,
		// so this one-shot alarm does not replace the repeating start alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -1 - id, stopIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, so a stop alarm that falls due while it sleeps is
		// delivered when it next wakes.
		alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
	}
}
