/*
 * Schedules three repeating broadcasts through AlarmManager, for the actions
 * "facebook_show_reset", "check_notify_show" and "download_ad_time", with intervals read in hours
 * from ConfigStore. init stores the context and fetches AlarmManager before scheduling all three,
 * so it must run before any other method. The refresh methods compare the hours saved in
 * PrefsUtils with the current config value and reschedule an alarm whose value has changed.
 */
package com.pelvorix.android.ads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelvorix.android.prefs.PrefsUtils;
import com.pelvorix.android.tools.ConfigStore;

/**
 * 各种定时服务
 *
 */
public class AlarmScheduler {

    private Context context;
    private AlarmManager alarmManager;
    /**
     * Set by the schedule methods so the matching cancel method can hand the same PendingIntent to
     * AlarmManager.cancel; the cancel methods skip any that are still null.
     */
    private PendingIntent facebookResetIntent,notifyCheckIntent,downloadAdIntent;

    private static AlarmScheduler instance = null;

    private AlarmScheduler() {
    }

    /**
     * Converts configured hours to milliseconds, e.g. the default 24 gives 24 × 3,600,000 =
     * 86,400,000 ms.
     */
    private long hoursToMillis(String key, int def) {
        return ConfigStore.getHours(key, def) *
                60 * 60 * 1000;
    }

    public static AlarmScheduler getInstance() {
        if (instance == null) {
            synchronized (AlarmScheduler.class) {
                if (instance == null) {
                    instance = new AlarmScheduler();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        scheduleFacebookReset();
        scheduleNotifyCheck();
        scheduleDownloadAdCheck();
    }

    public void scheduleFacebookReset() {
        long interval = hoursToMillis(ConfigStore.FACEBOOK_RESET_TIME, 24);
        Intent intent = new Intent("facebook_show_reset");
        // All three alarms use request code 0 but stay distinct because their intent actions
        // differ.
        facebookResetIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // An RTC alarm does not wake a sleeping device; starting at the current time makes the
        // first broadcast fire at once. An alarm already set for an equal PendingIntent is
        // replaced.
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, facebookResetIntent);
    }

    public void cancelFacebookReset(){
        if(facebookResetIntent != null && alarmManager != null){
            alarmManager.cancel(facebookResetIntent);
        }
    }

    public void scheduleDownloadAdCheck(){
        long interval = hoursToMillis(ConfigStore.DOWNLOAD_AD_TIME, 4);
        Intent intent = new Intent("download_ad_time");
        downloadAdIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, downloadAdIntent);
    }

    public void cancelDownloadAdCheck(){
        if(downloadAdIntent != null && alarmManager != null){
            alarmManager.cancel(downloadAdIntent);
        }
    }

    public void scheduleNotifyCheck(){
        long interval = hoursToMillis(ConfigStore.NOTIFY_CHECK_TIME, 0);
        // The intent is kept even at zero hours, so that cancelNotifyCheck can still cancel an
        // alarm that an earlier process scheduled. Zero hours means the notify check is disabled,
        // and nothing is scheduled.
        Intent intent = new Intent("check_notify_show");
        notifyCheckIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        if (interval != 0) {
            alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), interval, notifyCheckIntent);
        }
    }

    public void cancelNotifyCheck(){
        if(notifyCheckIntent != null && alarmManager != null){
            alarmManager.cancel(notifyCheckIntent);
        }
    }

    public void refreshFacebookReset(){
        int oldTime = PrefsUtils.getInt(context, "facebook_alarm_time", 0);
        int newTime = ConfigStore.getHours(ConfigStore.FACEBOOK_RESET_TIME, 24);

        // A stored 0 means nothing has been saved yet, so the hours are only recorded and the
        // alarm that init set stays as it is; e.g. a stored 12 with a config of 24 cancels,
        // reschedules every 24 hours and saves 24.
        if ( oldTime == 0) {
            PrefsUtils.putInt(context, "facebook_alarm_time", newTime);
        }else if( oldTime != newTime){
            cancelFacebookReset();
            scheduleFacebookReset();
            PrefsUtils.putInt(context, "facebook_alarm_time", newTime);
        }
    }

    public void refreshNotifyCheck(){
        int oldTime = PrefsUtils.getInt(context, "notify_check_time", 0);
        int newTime = ConfigStore.getHours(ConfigStore.NOTIFY_CHECK_TIME, 0);

        if( oldTime != newTime){
            // Cancelling first matters when the new value is 0, because scheduleNotifyCheck then
            // sets no alarm and only this cancel stops the old one.
            cancelNotifyCheck();
            scheduleNotifyCheck();
            PrefsUtils.putInt(context, "notify_check_time", newTime);
        }
    }
    public void refreshDownloadAdCheck(){
        // The stored default of 4 matches the config default, so an unchanged 4 hours does nothing
        // on the first refresh.
        int oldTime = PrefsUtils.getInt(context, "downLoadAd_check_time", 4);
        int newTime = ConfigStore.getHours(ConfigStore.DOWNLOAD_AD_TIME, 4);

        if( oldTime != newTime){
            cancelDownloadAdCheck();
            scheduleDownloadAdCheck();
            PrefsUtils.putInt(context, "downLoadAd_check_time", newTime);
        }
    }

    public void refreshAll(){
        refreshFacebookReset();
        refreshNotifyCheck();
        refreshDownloadAdCheck();
    }
}
