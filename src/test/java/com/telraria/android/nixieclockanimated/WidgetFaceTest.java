/*
 * Runs full ticks through WidgetTestBase and reads the drawables on the views Robolectric builds
 * from the widget's RemoteViews. The tests check the time in 24-hour and 12-hour form, the wood
 * background and the seconds digits. They check the date after a tap on the minutes in each chosen
 * order, the alarm clock opened by a tap on the hours, and that a tick without saved settings
 * pushes no new view.
 */
package com.telraria.android.nixieclockanimated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class WidgetFaceTest extends WidgetTestBase {
    private static final int[] DIGITS = {R.id.hour1Image, R.id.hour2Image, R.id.minute1Image, R.id.minute2Image,
            R.id.second1Image, R.id.second2Image};

    private int Drawable(View widget, int imageId) {
        // The resource id the image's drawable was made from, 0 when there is none.
        return shadowOf(((ImageView) widget.findViewById(imageId)).getDrawable()).getCreatedFromResId();
    }

    private int AddWidget(WidgetSettings settings) {
        // Creating the widget runs the provider's update, which sets up the alarm that Tick fires;
        // the settings are saved after that, before any tick.
        settings.Id = widgets.createWidget(WordWidget_4x1.class, R.layout.widget_clock_simple_4);
        settings.Save(context);
        return settings.Id;
    }

    /** Ticks the widget and checks that its digits read the given pattern of the current time. */
    private View AssertShows(String pattern, int widgetId) throws Exception {
        // The pattern is formatted before and after the tick, so a minute that turns over during
        // the tick still matches one of the two.
        String before = new SimpleDateFormat(pattern).format(new Date());
        View widget = Tick(widgetId);
        String after = new SimpleDateFormat(pattern).format(new Date());
        StringBuilder shown = new StringBuilder();
        // Reads the first pattern.length() digit views, so a pattern may have at most six letters.
        for (int i = 0; i < pattern.length(); i++) {
            shown.append(Drawable(widget, DIGITS[i]) - R.drawable.num0);
        }
        assertTrue(pattern + " shown as " + shown, shown.toString().equals(before) || shown.toString().equals(after));
        return widget;
    }

    @Test
    public void TickShowsTheTime() throws Exception {
        // An afternoon hour, so that 24 h and 12 h differ
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        // Shifts the local clock to hour 15; for example, with UTC hour 10 the offset is (39 - 10)
        // % 24 = 5, and 10 + 5 = 15, so "HH" reads 15 and "hh" reads 03.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (39 - utcHour) % 24));

        AssertShows("HHmm", AddWidget(Settings(0)));
        WidgetSettings twelveHours = Settings(0);
        twelveHours.TimeFormatEu = false;
        AssertShows("hhmm", AddWidget(twelveHours));

        WidgetSettings wood = Settings(0);
        wood.Style = WidgetSettings.WidgetEnums.WidgetStyles.Wood;
        wood.ShowSeconds = true;
        View widget = AssertShows("HHmm", AddWidget(wood));
        // The wood face with seconds has the second digit view, while the check above still reads
        // only hours and minutes.
        assertNotNull(widget.findViewById(R.id.second2Image));
        // The wood style puts the podstavka drawable in the background view.
        assertEquals(R.drawable.podstavka, Drawable(widget, R.id.widget_background));
    }

    @Test
    public void TapOnMinutesShowsTheDateInTheChosenOrder() throws Exception {
        // A day whose day and month differ, so that the orders can be told apart
        for (String zone : new String[] {"GMT", "GMT-12:00", "GMT+14:00"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            if (!new SimpleDateFormat("dd").format(new Date()).equals(new SimpleDateFormat("MM").format(new Date()))) {
                break;
            }
        }
        WidgetSettings[] settings = {Settings(0), Settings(0), Settings(0), Settings(0)};
        settings[1].DateFormat = WidgetSettings.WidgetEnums.DateStyle.ddmmyy;
        settings[2].DateFormat = WidgetSettings.WidgetEnums.DateStyle.yymmdd;
        settings[2].ShowSeconds = true;
        settings[3].DateFormat = WidgetSettings.WidgetEnums.DateStyle.yymmdd;
        for (WidgetSettings widget : settings) {
            AddWidget(widget);
        }

        // The tap on the first widget's minutes sends SHOW_DATE, and idling the main looper
        // delivers it; the start time it sets is static, so all four widgets show the date on
        // their next tick.
        Tick(settings[0].Id).findViewById(R.id.minute1Image).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AssertShows("MMdd", settings[0].Id);
        AssertShows("ddMM", settings[1].Id);
        // With seconds shown there are six digits for year, month and day; without them, as for
        // the fourth widget, the same yymmdd style shows only month and day.
        AssertShows("yyMMdd", settings[2].Id);
        AssertShows("MMdd", settings[3].Id);
    }

    @Test
    public void TapOnHoursOpensTheAlarmClock() throws Exception {
        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = "com.android.deskclock";
        clock.activityInfo.name = "com.android.deskclock.DeskClock";
        // Lets the SHOW_ALARMS intent resolve to an activity, so the tap can start one.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.SHOW_ALARMS"), clock);

        Tick(AddWidget(Settings(0))).findViewById(R.id.hour1Image).performClick();

        assertEquals("android.intent.action.SHOW_ALARMS", shadowOf(context).getNextStartedActivity().getAction());
    }

    @Test
    public void TickWithoutSettingsDrawsNothing() {
        // No settings are saved for this widget, so a tick has nothing to draw from.
        int widgetId = widgets.createWidget(WordWidget_4x1.class, R.layout.widget_clock_simple_6);
        View before = widgets.getViewFor(widgetId);

        // Runs the service start that creating the widget recorded; the service asks to be
        // restarted either way.
        assertEquals(Service.START_STICKY, service.onStartCommand(shadowOf(context).getNextStartedService(), 0, 1));
        // A sticky restart after the process was killed brings no intent
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        // The same view object means no update was pushed.
        assertSame(before, widgets.getViewFor(widgetId));
    }
}
