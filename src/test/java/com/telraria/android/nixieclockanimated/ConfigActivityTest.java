/*
 * Checks the settings screen and WidgetSettings storage under Robolectric. Clicking controls and
 * then OK saves each choice, sets up a 50 ms alarm and returns the widget id. Saving and loading
 * each enum value round-trips through the stored codes, except OpacityDoubleInverted. Unknown
 * codes load defaults, an id never saved loads null, and id -1 saves nothing.
 */
package com.telraria.android.nixieclockanimated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ConfigActivityTest extends WidgetTestBase {

    @Test
    public void ConfiguringAWidgetSavesTheChoicesAndSchedulesItsTicks() {
        // Added to the 4x2 provider so that Save's size lookup finds the id and picks Size4x2.
        int widgetId = widgets.createWidget(WordWidget_4x2.class, R.layout.widget_clock_simple_4);
        // setup() runs the activity through create, start and resume, so the views exist before
        // the clicks.
        Activity activity = Robolectric.buildActivity(ConfigActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        // okconfig comes last because Save reads the controls' state at the moment of the click.
        for (int control : new int[] {R.id.animation_show_opacity, R.id.blinking_often, R.id.time_format_us,
                R.id.date_format_yymmdd, R.id.background_wood, R.id.show_seconds, R.id.okconfig}) {
            activity.findViewById(control).performClick();
        }

        WidgetSettings settings = WidgetSettings.Get(context, widgetId);
        assertEquals(WidgetSettings.WidgetEnums.ClockAnimationType.Opacity, settings.AnimationType);
        assertEquals(WidgetSettings.WidgetEnums.BlinkingInterval.Often, settings.BlinkingInterval);
        assertFalse(settings.TimeFormatEu);
        assertEquals(WidgetSettings.WidgetEnums.DateStyle.yymmdd, settings.DateFormat);
        assertEquals(WidgetSettings.WidgetEnums.WidgetStyles.Wood, settings.Style);
        assertTrue(settings.ShowSeconds);
        assertEquals(WidgetSettings.WidgetEnums.WidgetSize.Size4x2, settings.Size);
        // Often blinking gives the widget's alarm a 50 ms repeat interval.
        assertEquals(50, AlarmsFor(widgetId).get(0).interval);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void SettingsKeepEveryChoiceThroughTheirStoredCodes() {
        WidgetSettings.WidgetEnums.ClockAnimationType[] animations = WidgetSettings.WidgetEnums.ClockAnimationType.values();
        for (int i = 0; i < animations.length; i++) {
            // A new id on each pass keeps each round trip in its own preferences file.
            WidgetSettings saved = Settings(100 + i);
            saved.AnimationType = animations[i];
            // The moduli cycle through each enum's values; each enum needs at least that many
            // constants, or the index throws.
            saved.BlinkingInterval = WidgetSettings.WidgetEnums.BlinkingInterval.values()[i % 4];
            saved.DateFormat = WidgetSettings.WidgetEnums.DateStyle.values()[i % 3];
            saved.Style = WidgetSettings.WidgetEnums.WidgetStyles.values()[i % 2];
            saved.Size = WidgetSettings.WidgetEnums.WidgetSize.values()[i % 4];
            saved.ShowSeconds = i % 2 == 0;
            saved.TimeFormatEu = i % 3 == 0;
            assertTrue(saved.Save(context));

            WidgetSettings loaded = WidgetSettings.Get(context, saved.Id);
            // OpacityDoubleInverted is not kept: it loads back as None.
            assertEquals(animations[i] == WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDoubleInverted
                    ? WidgetSettings.WidgetEnums.ClockAnimationType.None : animations[i], loaded.AnimationType);
            assertEquals(saved.BlinkingInterval, loaded.BlinkingInterval);
            assertEquals(saved.DateFormat, loaded.DateFormat);
            assertEquals(saved.Style, loaded.Style);
            assertEquals(saved.Size, loaded.Size);
            assertEquals(saved.ShowSeconds, loaded.ShowSeconds);
            assertEquals(saved.TimeFormatEu, loaded.TimeFormatEu);
        }
    }

    @Test
    public void UnknownCodesLoadDefaultsAndUnsavedSettingsAreNone() {
        // Writes code 9 straight into the preferences file that WidgetSettings reads for id 200,
        // using the same keys.
        context.getSharedPreferences("WidgetSettings_200", Context.MODE_PRIVATE).edit().putInt("animation_type", 9)
                .putInt("blinking_type", 9).putInt("style_type", 9).putInt("widget_size", 9).putInt("date_format", 9).commit();
        WidgetSettings loaded = WidgetSettings.Get(context, 200);
        assertEquals(WidgetSettings.WidgetEnums.ClockAnimationType.None, loaded.AnimationType);
        assertEquals(WidgetSettings.WidgetEnums.BlinkingInterval.None, loaded.BlinkingInterval);
        assertEquals(WidgetSettings.WidgetEnums.WidgetStyles.None, loaded.Style);
        assertEquals(WidgetSettings.WidgetEnums.WidgetSize.Size4x1, loaded.Size);
        assertEquals(WidgetSettings.WidgetEnums.DateStyle.mmddyy, loaded.DateFormat);

        // Nothing was saved for id 201, so Get returns null instead of defaults.
        assertNull(WidgetSettings.Get(context, 201));
        // Save refuses id -1, returning false and leaving its preferences file empty.
        assertFalse(Settings(-1).Save(context));
        assertTrue(context.getSharedPreferences("WidgetSettings_-1", Context.MODE_PRIVATE).getAll().isEmpty());
    }
}
