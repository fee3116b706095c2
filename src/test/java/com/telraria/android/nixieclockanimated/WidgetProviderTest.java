/*
 * Sends the broadcasts that the system would send and checks the alarms, the service start and the
 * settings that the providers and WidgetConfigurator leave. Adding and deleting a widget, screen
 * off, screen on and unlock, an invalid id and the SHOW_DATE tap are each covered.
 */
package com.telraria.android.nixieclockanimated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

public class WidgetProviderTest extends WidgetTestBase {

    private void Broadcast(Intent intent) {
        // Idling the main looper delivers the broadcast before the checks run.
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void AddedWidgetTicksAndRemovedWidgetLosesSettingsAndAlarm() {
        int widgetId = widgets.createWidget(WordWidget_4x2.class, R.layout.widget_clock_simple_4);
        // Creating the widget alone sets up one alarm and starts the service with the widget's id.
        assertEquals(1, AlarmsFor(widgetId).size());
        assertEquals(widgetId, shadowOf(context).getNextStartedService().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Saved so that the deletion has settings to remove.
        Settings(widgetId).Save(context);

        Broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, WordWidget_4x2.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

        assertNull(WidgetSettings.Get(context, widgetId));
        assertEquals(0, AlarmsFor(widgetId).size());
    }

    @Test
    public void ScreenOffStopsTicksAndScreenOnStartsThemAgain() {
        int plain = widgets.createWidget(WordWidget_4x1.class, R.layout.widget_clock_simple_4);
        int animated = widgets.createWidget(WordWidget_4x2.class, R.layout.widget_clock_simple_4);
        WidgetSettings settings = Settings(animated);
        settings.BlinkingInterval = WidgetSettings.WidgetEnums.BlinkingInterval.Rarely;
        settings.Save(context);

        Broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Screen off cancels the alarms of every widget.
        assertEquals(0, AlarmsFor(plain).size() + AlarmsFor(animated).size());

        Broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A widget with no saved settings repeats every 1000 ms, while one whose settings blink
        // repeats every 50 ms.
        assertEquals(1000, AlarmsFor(plain).get(0).interval);
        assertEquals(50, AlarmsFor(animated).get(0).interval);

        Broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Unlocking after screen off sets the alarm again too, one per widget.
        Broadcast(new Intent(Intent.ACTION_USER_PRESENT));
        assertEquals(1, AlarmsFor(plain).size());
    }

    @Test
    public void InvalidWidgetIdSchedulesNothing() {
        WidgetConfigurator.setupWidgetAlarm(context, AppWidgetManager.INVALID_APPWIDGET_ID);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void ShowDateBroadcastMovesShowDateStartTimeToNow() {
        long before = System.currentTimeMillis();
        // The explicit class sends the broadcast to the 4x1 provider, whose onReceive takes
        // SHOW_DATE.
        Broadcast(new Intent(UpdateServiceController.UpdateService.SHOW_DATE).setClass(context, WordWidget_4x1.class));
        assertTrue(UpdateServiceController.UpdateService.getShowDateStartTime() >= before);
    }
}
