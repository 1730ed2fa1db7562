/*
 * Schedules daily airplane-mode alarms and switches airplane mode. scheduleAlarm registers a
 * repeating daily broadcast to AutoAirplaneModeCastReceiver at the start time, carrying the stop
 * time and the week string as extras. cancelAlarm removes that alarm by rebuilding a PendingIntent
 * with the same receiver and request code id. setAirplaneMode writes the setting on a worker
 * thread: through a root shell on API 17 and later, or directly through Settings.System before
 * that.
 */
package com.pelvorix.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.pelvorix.android.tools.AppUtils;

import java.util.Calendar;

public class AirplaneModeHelper {
	/**
	 * Extras are not part of PendingIntent matching, so an intent with only the receiver class and
	 * the same id finds the alarm that scheduleAlarm registered.
	 */
	public static void cancelAlarm(Context context, int id) {
		Intent cancelIntent = new Intent(context, AutoAirplaneModeCastReceiver.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
	}

	public static void scheduleAlarm(Context context, int id, int startHour, int startMinute, int stopHour, int stopMinute, String weeks) {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTimeInMillis(System.currentTimeMillis());
    	int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
    	int currentMinute = calendar.get(Calendar.MINUTE);
    	// Only hour and minute are overwritten; seconds and milliseconds keep the current time's
    	// values.
    	calendar.set(Calendar.HOUR_OF_DAY, startHour);
    	calendar.set(Calendar.MINUTE, startMinute);
    	// A day is added only when the current minute is already past both the start and the stop
    	// of a same-day window. Example: 08:00 to 17:00 at 18:30 gives tomorrow 08:00, while at
    	// 12:00 the first trigger stays at today's 08:00, which has already passed. Overnight
    	// windows such as 22:00 to 06:00 are never moved.
    	if ((currentHour > startHour || (currentHour == startHour && currentMinute > startMinute))
    		&& startHour <= stopHour 
    		&& (startHour != stopHour
    		|| startMinute <= stopMinute)
    		&& (currentHour > stopHour || (currentHour == stopHour && currentMinute > stopMinute))) {
    		calendar.add(Calendar.DAY_OF_YEAR, 1);
    	}
    	
    	int stopTimeAtTomorrow = 0;
    	// Flags a window whose stop comes before its start, e.g. 22:00 to 06:00, so the receiver
    	// places the stop on the next day.
    	if (startHour > stopHour || (startHour == stopHour && startMinute > stopMinute)) {
    		stopTimeAtTomorrow = 1;
    	}
        
        Intent i = new Intent(context, AutoAirplaneModeCastReceiver.class);
        i.putExtra("EXTRA_KEY_MODE_START", "1");
        i.putExtra("EXTRA_KEY_ID", id);
        i.putExtra("EXTRA_KEY_WEEKS", weeks);
        i.putExtra("EXTRA_KEY_STOT_HOUR", stopHour);
        i.putExtra("EXTRA_KEY_STOT_MINUTE", stopMinute);
        i.putExtra("EXTRA_KEY_STOT_TIME_AT_TOMORROW", stopTimeAtTomorrow);
        // Request code id keeps each schedule a separate PendingIntent, and FLAG_CANCEL_CURRENT
        // replaces an earlier one with the same id so the new extras apply.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_CANCEL_CURRENT);
        
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
	}
	
	public static void setAirplaneMode(final Context context, final boolean airplaneMode) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// From API 17 the airplane flag lives in the global settings table, which
					// ordinary apps cannot write, so the value is set through shell commands run
					// with root.
					if (SdkVersion.getSdkLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						boolean canRunCommand = IgnoreListEditor.isRootEnabled(context);
						// Root is requested only when it is not yet recorded as enabled. A grant
						// is stored so later calls skip the request, and a refusal leaves the mode
						// unchanged.
						if (!canRunCommand && HomePreferencesActivity.requestRootAccess(context)) {
							IgnoreListEditor.setRootEnabled(context, true);
							canRunCommand = true;
						}
						
						if (canRunCommand) {
							AppUtils.execute(String.format("LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:/system/lib\" settings put global airplane_mode_on %s", airplaneMode? 1 : 0), null, null);
							AppUtils.execute("LD_LIBRARY_PATH=\"$LD_LIBRARY_PATH:/system/lib\" am broadcast -a android.intent.action.AIRPLANE_MODE", null, null);
						}
					} else {
						Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, airplaneMode ? 1 : 0);
						Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
						intent.putExtra("state", airplaneMode);
						context.sendBroadcast(intent);
					}
				}  catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		
	}
}
