/*
 * Provider for the 4x1 clock, and through its subclass for the 4x2 one as well. Updates register
 * through WidgetConfigurator and set up one alarm per widget id, deletions hand each id to
 * WidgetConfigurator.delete, and the SHOW_DATE broadcast is taken here without reaching the base
 * class.
 */
package com.telraria.android.nixieclockanimated;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class WordWidget_4x1 extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Runs before the per-widget alarms on every update, not only on the first one.
        WidgetConfigurator.Register(context);
        for (int widgetId : appWidgetIds) {
            WidgetConfigurator.setupWidgetAlarm(context, widgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            WidgetConfigurator.delete(context, widgetId);
        }
    }

    /**
     * A tap on the minute digits sends SHOW_DATE; the next ticks show the date for a while.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (UpdateServiceController.UpdateService.SHOW_DATE.equals(intent.getAction())) {
            UpdateServiceController.UpdateService.setShowDateStartTime(System.currentTimeMillis());
        } else {
            // Every other action, update and delete included, reaches onUpdate and onDeleted only
            // through the base dispatch.
            super.onReceive(context, intent);
        }
    }
}
