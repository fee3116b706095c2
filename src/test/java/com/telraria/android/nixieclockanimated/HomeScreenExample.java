/*
 * Runs the real settings screen and ticks on a widget, printing each visible digit's drawable and
 * alpha.
 */
package com.telraria.android.nixieclockanimated;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: stands in for the home screen, with Robolectric as the Android host. It adds one 4x1
 * widget, opens its settings screen, clicks the controls named in -Dcheck= and OK, then runs a few
 * ticks and prints what the widget shows.
 * mvn -q test -Dtest=HomeScreenExample -Dcheck=animation_show_all,blinking_often,show_seconds,background_wood
 */
public class HomeScreenExample extends WidgetTestBase {
    /**
     * Names of both digit sets; the ones ending in 2 belong to the second set that double-opacity
     * animation uses.
     */
    private static final String[] DIGITS = {"hour1Image", "hour2Image", "minute1Image", "minute2Image", "second1Image",
            "second2Image", "hour1Image2", "hour2Image2", "minute1Image2", "minute2Image2", "second1Image2", "second2Image2"};

    @Test
    public void Run() throws Exception {
        Resources resources = context.getResources();
        int widgetId = widgets.createWidget(WordWidget_4x1.class, R.layout.widget_clock_simple_4);
        Activity settings = Robolectric.buildActivity(ConfigActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        // With no -Dcheck the default "" splits to one empty name, which is skipped.
        for (String control : System.getProperty("check", "").split(",")) {
            if (!control.isEmpty()) {
                // Each name must be an id in the settings layout; getIdentifier returns 0 for
                // others, and no view is found.
                settings.findViewById(resources.getIdentifier(control, "id", context.getPackageName())).performClick();
            }
        }
        // OK is clicked last, after every named control, so Save reads the final choices.
        settings.findViewById(R.id.okconfig).performClick();

        for (int tick = 0; tick < 5; tick++) {
            View widget = Tick(widgetId);
            // Reads the private widgetInfos map of Robolectric's widget manager to get the layout
            // the widget now uses.
            Object shown = ((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).get(widgetId);
            StringBuilder line = new StringBuilder(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " "
                    + resources.getResourceEntryName(ReflectionHelpers.<Integer>getField(shown, "layoutId")));
            line.append(" background=").append(Name(widget.findViewById(R.id.widget_background)));
            for (String digit : DIGITS) {
                ImageView image = widget.findViewById(resources.getIdentifier(digit, "id", context.getPackageName()));
                // Only digits whose parent layout is visible are printed, so a hidden second set
                // or seconds stay out of the line.
                if (image != null && ((View) image.getParent()).getVisibility() == View.VISIBLE) {
                    line.append(" ").append(digit).append("=").append(Name(image)).append("@").append(image.getImageAlpha());
                }
            }
            System.out.println(line);
            // One-second pauses let the five lines show successive seconds.
            Thread.sleep(1000);
        }
    }

    private String Name(ImageView image) {
        int drawable = shadowOf(image.getDrawable()).getCreatedFromResId();
        // getCreatedFromResId gives 0 when the drawable came from no resource, printed as "-".
        return drawable == 0 ? "-" : context.getResources().getResourceEntryName(drawable);
    }
}
