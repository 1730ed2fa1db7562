/*
 * Background service that refreshes one home-screen widget on a Timer. When the widget is off, it
 * instead runs a single auto-clean pass and then stops itself. Each start reads the widget id and
 * the poll interval, replaces any running schedule, and queues a WidgetUpdateTask that fires after
 * 1 ms and then once per interval. The task and the kill callback both cancel the shared timer
 * field and call stopSelf, so whichever timer is current at that moment is the one stopped.
 */
package com.pelvorix.android.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.BaseColumns;

import com.pelvorix.android.IgnoreListEditor;
import com.pelvorix.android.TaskManager;

import java.util.Timer;
import java.util.TimerTask;

public class TmUpdateService extends Service {
    private Timer timer = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        timer = new Timer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing _ID extra gives widget id 0; only the first slot of this one-element array is
        // ever used.
        int[] appWidgetIds = new int[]{intent.getIntExtra(BaseColumns._ID, 0)};
        final AppWidgetManager widgetMgr = AppWidgetManager.getInstance(this);
        // Used as the Timer period in milliseconds; it must be positive, because
        // scheduleAtFixedRate rejects a zero or negative period.
        int pollTime = IgnoreListEditor.getUpdateInterval(getApplicationContext());
        if (timer != null) {
            try {
                // Cancelling first drops the task queued by an earlier start, so repeated starts
                // leave only one task polling.
                timer.cancel();
                timer.scheduleAtFixedRate(new WidgetUpdateTask(getApplicationContext(), widgetMgr, appWidgetIds[0]), 1, pollTime);
            } catch (IllegalStateException ise) {
                // a cancelled timer cannot be rescheduled, so a fresh one takes its place
                timer.cancel();
                timer = null;
                Timer tempTimer = new Timer();
                tempTimer.scheduleAtFixedRate(new WidgetUpdateTask(getApplicationContext(), widgetMgr, appWidgetIds[0]), 1, pollTime);
                timer = tempTimer;
            }
        } else {
            timer = new Timer();
            timer.scheduleAtFixedRate(new WidgetUpdateTask(getApplicationContext(), widgetMgr, appWidgetIds[0]), 1, pollTime);
        }

        // START_REDELIVER_INTENT has the system restart the service with this same intent if the
        // process is killed, so the widget id extra comes back.
        return Service.START_REDELIVER_INTENT;
    }

    private class WidgetUpdateTask extends TimerTask {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;

        /**
         * Holds the application Context from onStartCommand rather than the service itself.
         */
        public WidgetUpdateTask(Context context, AppWidgetManager appWidgetMgr, int appWidgetId) {
            appWidgetManager = appWidgetMgr;
            this.context = context;
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void run() {
            // With the widget disabled, each tick runs at most one clean pass. If a kill started,
            // onFinished stops the service when it ends; otherwise the service stops just below.
            if (!TmWidgetProvider.widgetEnabled) {
                if (IgnoreListEditor.isAutoCleanEnabled(context)) {
                    boolean killStarted = false;
                    TaskManager.KillCallback listener = new TaskManager.KillCallback() {
                        @Override
                        public void onProgress(int released) {

                        }

                        @Override
                        public void onFinished(int released) {
                            TmWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
                            if (timer != null) {
                                timer.cancel();
                            }
                            stopSelf();
                        }
                    };
                    int autocleanType = IgnoreListEditor.getAutoCleanType(context);
                    // Clean types other than 0, 3 and 4 start no kill, so killStarted stays false
                    // and the service stops.
                    if (autocleanType == 0) {
                        killStarted = TaskManager.killTasks(context, 2, listener);
                    } else if (autocleanType == 3) {
                        killStarted = TaskManager.killTasks(context, 3, listener);
                    } else if (autocleanType == 4) {
                        killStarted = TaskManager.killTasks(context, 1, listener);
                    }

                    if (killStarted)
                        return;
                }

                if (timer != null) {
                    timer.cancel();
                }
                stopSelf();
            } else {
                // If this widget is gone but others remain, the task keeps ticking and does
                // nothing; it stops only once no widget ids are left.
                if (!TmWidgetProvider.containsWidget(context, appWidgetId)) {
                    if (TmWidgetProvider.getWidgetIds(context).size() == 0) {
                        timer.cancel();
                        stopSelf();
                    }
                } else {
                    TmWidgetProvider.updateWidget(context, appWidgetManager, appWidgetId);
                }
            }
        }
    }
}
