/*
 * Configuration activity for a newly placed widget that shows no UI. It reads the widget id,
 * writes the user's update interval into the widget's provider info, and finishes at once with
 * RESULT_OK.
 */
package com.pelvorix.android.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;

import com.pelvorix.android.IgnoreListEditor;

public class TmWidgetConfigure extends Activity {
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so that an early finish, such as one for a missing id, reports
        // cancel to the widget host.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(this);

        AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
        // Copies the saved interval into the updatePeriodMillis field of the object returned by
        // getAppWidgetInfo.
        widgetInfo.updatePeriodMillis = IgnoreListEditor.getUpdateInterval(this);

        // create return intent
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }
}
