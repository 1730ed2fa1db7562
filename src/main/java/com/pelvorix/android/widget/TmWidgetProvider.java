/*
 * Draws the memory widget and turns its presses into the ad screen. onUpdate and the static
 * updateWidget and updateWidgets redraw widgets through RemoteViews built from
 * TaskManager.getMemoryPercent, and onUpdate also starts TmUpdateService once per id. Every redraw
 * attaches the same ACTION_PRESS broadcast back to this provider. onReceive hands that broadcast
 * to AdShowAcitivity.launch and passes every other action to the base class. widgetEnabled is a
 * process-wide flag that onEnabled and onUpdate set and onDisabled clears.
 */
package com.pelvorix.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.BaseColumns;
import android.widget.RemoteViews;

import com.pelvorix.android.R;
import com.pelvorix.android.TaskManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The memory widget: used memory in percent on a blue background, red above 70 %. A press comes
 * back here as ACTION_PRESS, whose source bounds AdShowAcitivity draws its copy of the widget at.
 */
public class TmWidgetProvider extends AppWidgetProvider {
    public static final String ACTION_PRESS = "com.pelvorix.android.widget.PRESS";

    /**
     * Static, so it starts false in every new process until the platform calls onEnabled or
     * onUpdate again.
     */
    public static boolean widgetEnabled = false;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        widgetEnabled = true;
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        widgetEnabled = false;
    }

    /**
     * Draws each widget at once, so each has its press intent, and starts TmUpdateService with its
     * id; the service's one timer keeps the last id started current.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Set here as well because onEnabled comes only when the first widget is placed; a process
        // started later for a routine update would otherwise read false.
        widgetEnabled = true;
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
            Intent service = new Intent(context, TmUpdateService.class);
            service.putExtra(BaseColumns._ID, appWidgetId);
            context.startService(service);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the press action is taken here; update, enable and delete broadcasts still reach
        // the base class, which dispatches them to onUpdate, onEnabled and onDisabled.
        if (ACTION_PRESS.equals(intent.getAction())) {
            AdShowAcitivity.launch(context, intent);
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Redraws every widget of this provider that getWidgetIds finds; with none placed it does
     * nothing and starts no service.
     */
    public static void updateWidgets(Context context, AppWidgetManager appWidgetManager) {
        for (int appWidgetId : getWidgetIds(context)) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider_tm);
        // For example, a value of 63 is shown as "63" on blue, while 71 would switch the
        // background to red.
        int percent = TaskManager.getMemoryPercent(context);
        views.setTextViewText(R.id.tv_scale, percent + "");
        views.setImageViewResource(R.id.widget_bg_tm, percent > 70 ? R.drawable.red_bg : R.drawable.blue_bg);

        // The host fills in the pressed widget's source bounds when it sends this.
        Intent press = new Intent(context, TmWidgetProvider.class);
        press.setAction(ACTION_PRESS);
        // Request code 0 with an equal intent for every widget yields one shared PendingIntent, so
        // the bounds the host adds are the only thing that tells the pressed widget apart.
        views.setOnClickPendingIntent(R.id.widget_bg_tm, PendingIntent.getBroadcast(context, 0, press, 0));

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    public static boolean containsWidget(Context context, int appWidgetId) {
        // The int is boxed to Integer, so contains compares by value through equals.
        return getWidgetIds(context).contains(appWidgetId);
    }

    public static Collection<Integer> getWidgetIds(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, TmWidgetProvider.class));
        // Boxed into a list so containsWidget can call contains; the list is empty when no widget
        // of this provider is placed.
        Collection<Integer> widgetIds = new ArrayList<Integer>();
        for (int id : ids) {
            widgetIds.add(id);
        }
        return widgetIds;
    }
}
