package com.telraria.android.nixieclockanimated;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the home screen's part: widgets are added to the providers, and the service starts that
 * their alarms ask for are run as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetTestBase {
    protected Application context;
    protected ShadowAppWidgetManager widgets;
    protected ShadowAlarmManager alarms;
    protected UpdateServiceController.UpdateService service;

    @Before
    public void StartProcess() {
        // Robolectric keeps static fields from test to test; a new process starts without them.
        ReflectionHelpers.setStaticField(WidgetConfigurator.class, "receiver", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(UpdateServiceController.UpdateService.class, "widgetsData")).clear();
        // Zero, so no widget starts out showing the date.
        UpdateServiceController.UpdateService.setShowDateStartTime(0);

        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // One service instance takes every start, as Android keeps one running service.
        service = Robolectric.setupService(UpdateServiceController.UpdateService.class);
    }

    protected List<ShadowAlarmManager.ScheduledAlarm> AlarmsFor(int widgetId) {
        List<ShadowAlarmManager.ScheduledAlarm> result = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // An alarm belongs to a widget through the id extra in its intent. An intent without
            // the extra gives -1.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1) == widgetId) {
                result.add(alarm);
            }
        }
        return result;
    }

    /** A widget's settings as the settings screen leaves them when nothing is changed. */
    protected WidgetSettings Settings(int widgetId) {
        WidgetSettings settings = new WidgetSettings();
        settings.Id = widgetId;
        settings.AnimationType = WidgetSettings.WidgetEnums.ClockAnimationType.None;
        settings.BlinkingInterval = WidgetSettings.WidgetEnums.BlinkingInterval.None;
        settings.DateFormat = WidgetSettings.WidgetEnums.DateStyle.mmddyy;
        settings.Style = WidgetSettings.WidgetEnums.WidgetStyles.None;
        settings.Size = WidgetSettings.WidgetEnums.WidgetSize.Size4x1;
        settings.TimeFormatEu = true;
        return settings;
    }

    /** Fires the widget's alarm and runs every service start recorded since; returns what the widget shows. */
    protected View Tick(int widgetId) throws Exception {
        // Fires only the widget's first alarm. A widget without an alarm makes get(0) throw.
        AlarmsFor(widgetId).get(0).operation.send();
        Intent start;
        // Drains every queued start, including any left from earlier steps.
        while ((start = shadowOf(context).getNextStartedService()) != null) {
            service.onStartCommand(start, 0, 1);
        }
        // Runs posted work and broadcasts before the view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(widgetId);
    }
}
