/*
 * Renders each frame of a nixie-style clock home-screen widget inside a started Service that is
 * called over and over with a widget id. For each widget it builds, once, a cached set of digit
 * animators and click intents from the stored WidgetSettings. On every call it then picks the time
 * or date format, works out a 0–19 frame index, and formats the current text and the text one
 * second ahead. Each animator draws into a newly built RemoteViews, which is then handed to
 * AppWidgetManager. A start time read and written through synchronized static accessors switches
 * the display to the date for three seconds, with a further half-second tail.
 */
package com.telraria.android.nixieclockanimated;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Only wraps the service as a static nested class and has no members of its own.
 */
public class UpdateServiceController {

    public static class UpdateService extends Service {

        /**
         * Per-widget cache keyed by app widget id; it is static, so every service instance shares
         * it for as long as the class stays loaded. An entry whose animator list is empty is
         * treated as not yet set up.
         */
        private static HashMap<Integer, WidgetDataContainer> widgetsData = new HashMap<Integer, WidgetDataContainer>();
        /**
         * Format used for the previous frame, shared by all widgets; it is compared with !=
         * against the new format to detect a switch between date and time.
         */
        private static String lastTimeFormat = null;


        /**
         * Lock for showDateStartTime, because a plain long is not guaranteed to be read or written
         * atomically across threads.
         */
        private static Object showDateStartTimeSync = new Object();
        /**
         * Wall-clock milliseconds at which the date display began; 0 lies far in the past, so the
         * time is shown.
         */
        private static long showDateStartTime = 0;
        /**
         * Shared by all widgets of this service instance; it is set only when some widget's
         * animators are first built, and it is attached to the hour digits on every frame.
         */
        private PendingIntent alarmIntent = null;

        public static long getShowDateStartTime(){
            synchronized (showDateStartTimeSync){
                return showDateStartTime;
            }
        }

        public static void setShowDateStartTime(long value){
            synchronized (showDateStartTimeSync){
                showDateStartTime = value;
            }
        }

        /**
         * Per-widget state kept between ticks: the animators (empty until the first successful
         * setup), the settings they were built from, and the broadcast intent for the minute
         * digits.
         */
        class WidgetDataContainer{
            public List<ClockNumberAnimator> AnimatorsCollection;
            public WidgetSettings Settings;
            public PendingIntent DateIntent;

            WidgetDataContainer()
            {
                AnimatorsCollection = new ArrayList<ClockNumberAnimator>();
            }
        }

        /**
         * Action of the broadcast built in GetDateIntent for the minute digits; it carries the
         * widget id as EXTRA_APPWIDGET_ID.
         */
        public final static String SHOW_DATE = "com.telraria.android.nixieclockanimated.SHOW_DATE";

        /**
         * Returns null because the service is only started, never bound.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Runs on every alarm tick for one widget: it renders one frame and pushes it with
         * updateAppWidget. intent carries EXTRA_APPWIDGET_ID; a sticky restart brings none, and
         * then nothing is drawn until the next alarm tick.
         */
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            if(intent == null)
                return START_STICKY;

            Bundle extras = intent.getExtras();
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

            WidgetDataContainer widgetData;

            // On the first call for this widget an empty container is created, and the setup below
            // fills it.
            if(!widgetsData.containsKey(appWidgetId)){
                widgetsData.put(appWidgetId, new WidgetDataContainer());
            }

            widgetData = widgetsData.get(appWidgetId);

            List<ClockNumberAnimator> animators = widgetData.AnimatorsCollection;
            PendingIntent intentShowDate = widgetData.DateIntent;
            WidgetSettings settings = widgetData.Settings;


            // An empty list means setup has not yet succeeded, so settings are reloaded and
            // animators built. If no settings are stored, the container stays empty and the next
            // tick tries again.
            if(animators.size() == 0)
            {
                settings = WidgetSettings.Get(this, appWidgetId);
                widgetData.Settings = settings;

                if(settings == null)
                    return START_STICKY;


                // Milliseconds passed to each animator: None 0, Rarely 120000, Average 80000,
                // Often 40000.
                long blinkingInterval = 0;

                switch (settings.BlinkingInterval)
                {
                    case None:
                        blinkingInterval = 0;
                        break;

                    case Rarely:
                        blinkingInterval = 120 * 1000L;
                        break;

                    case Average:
                        blinkingInterval = 80 * 1000L;
                        break;

                    case Often:
                        blinkingInterval = 40 * 1000L;
                        break;
                }

                // One animator per digit slot, in the order Hour1, Hour2, Minute1, Minute2,
                // Second1, Second2, each using the configured animation type.
                animators.add(new ClockNumberAnimator(this, R.id.hour1Image, WidgetSettings.WidgetEnums.ClockNumType.Hour1, settings.AnimationType, blinkingInterval));
                animators.add(new ClockNumberAnimator(this, R.id.hour2Image, WidgetSettings.WidgetEnums.ClockNumType.Hour2, settings.AnimationType, blinkingInterval));
                animators.add(new ClockNumberAnimator(this, R.id.minute1Image, WidgetSettings.WidgetEnums.ClockNumType.Minute1, settings.AnimationType, blinkingInterval));
                animators.add(new ClockNumberAnimator(this, R.id.minute2Image, WidgetSettings.WidgetEnums.ClockNumType.Minute2, settings.AnimationType, blinkingInterval));
                animators.add(new ClockNumberAnimator(this, R.id.second1Image, WidgetSettings.WidgetEnums.ClockNumType.Second1, settings.AnimationType, blinkingInterval));
                animators.add(new ClockNumberAnimator(this, R.id.second2Image, WidgetSettings.WidgetEnums.ClockNumType.Second2, settings.AnimationType, blinkingInterval));

                // OpacityDouble adds a second set of image views (the Image2 ids) driven with
                // OpacityDoubleInverted, so two animators cover each digit.
                if (settings.AnimationType == WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDouble)
                {
                    animators.add(new ClockNumberAnimator(this, R.id.hour1Image2, WidgetSettings.WidgetEnums.ClockNumType.Hour1, WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDoubleInverted, blinkingInterval));
                    animators.add(new ClockNumberAnimator(this, R.id.hour2Image2, WidgetSettings.WidgetEnums.ClockNumType.Hour2, WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDoubleInverted, blinkingInterval));
                    animators.add(new ClockNumberAnimator(this, R.id.minute1Image2, WidgetSettings.WidgetEnums.ClockNumType.Minute1, WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDoubleInverted, blinkingInterval));
                    animators.add(new ClockNumberAnimator(this, R.id.minute2Image2, WidgetSettings.WidgetEnums.ClockNumType.Minute2, WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDoubleInverted, blinkingInterval));
                    animators.add(new ClockNumberAnimator(this, R.id.second1Image2, WidgetSettings.WidgetEnums.ClockNumType.Second1, WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDoubleInverted, blinkingInterval));
                    animators.add(new ClockNumberAnimator(this, R.id.second2Image2, WidgetSettings.WidgetEnums.ClockNumType.Second2, WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDoubleInverted, blinkingInterval));
                }


                // Click intents are built once per setup, not on every frame.
                alarmIntent = this.GetAlarmIntent();
                intentShowDate = this.GetDateIntent(appWidgetId);
                widgetData.DateIntent = intentShowDate;
            }
            else
            {
                // On the cached path, settings.AnimationType is taken from the first animator (the
                // Hour1 slot, built with the configured type).
                settings.AnimationType = animators.get(0).animationType;
            }

            // A new RemoteViews is built on every tick, so every click handler below must be set
            // again for each frame.
            RemoteViews views = GetWidget(settings.ShowSeconds, settings);

            long time = System.currentTimeMillis();

            // Frame index from 0 to 19 within the current wall-clock second, giving 20 steps per
            // second. Example: time % 1000 = 537 gives 20*537/1000 = 10.
            int animationStatus = (int)(20*(time%1000))/1000;

            boolean showDate = false;

            long showDateStartTime = getShowDateStartTime();

            // For 3000 ms after the start time the date is shown. Up to 3500 ms the frame index
            // counts from that start time instead of from the wall-clock second. Example: start T
            // and time T+3200 shows the time with index 20*200/1000 = 4.
            if(time - showDateStartTime < 3000) {
                showDate = true;
                animationStatus = (int)(20*((time - showDateStartTime)%1000))/1000;
            }
            else if (time - showDateStartTime < 3500)
            {
                animationStatus = (int)(20*((time - showDateStartTime)%1000))/1000;
            }

            String currentTimeText;
            String timeFormatCurrent;

            // HH is the 0–23 hour and hh the 1–12 hour; every format here yields a six-character
            // string.
            if (showDate) {
                timeFormatCurrent = GetDateFormat(settings.DateFormat, settings.ShowSeconds);
            }
            else {
                if (settings.TimeFormatEu) {
                    timeFormatCurrent = "HHmmss";
                }
                else {
                    timeFormatCurrent = "hhmmss";
                }
            }


            // Text for now and for one second ahead; both are passed to every animator.
            currentTimeText = new SimpleDateFormat(timeFormatCurrent).format(new Date());
            String nextTimeText = new SimpleDateFormat(timeFormatCurrent).format(new Date(1000 + time));

            // EverfallOfAmperage transition: when the format has just changed, inside either the
            // first second after the date start or the 2500–3500 ms window, the current text keeps
            // the previous format while the next text uses the new one. lastTimeFormat is not
            // updated on this branch, so the old format stays in effect for the whole window.
            if (timeFormatCurrent != null && lastTimeFormat != timeFormatCurrent && settings.AnimationType == WidgetSettings.WidgetEnums.ClockAnimationType.EverfallOfAmperage
                    && (time - showDateStartTime < 1000 || (time - showDateStartTime > 2500 && time - showDateStartTime < 3500))) {
                nextTimeText = new SimpleDateFormat(timeFormatCurrent).format(new Date(1000 + time));
                timeFormatCurrent=lastTimeFormat;
                currentTimeText = new SimpleDateFormat(timeFormatCurrent).format(new Date());
            }
            else {
                lastTimeFormat = timeFormatCurrent;
            }

            // The frame index is static on ClockNumberAnimator and shared by all animators, so it
            // must be set before the Update loop runs.
            ClockNumberAnimator.setCurrentAnimationStatus(animationStatus);

            for(int i = 0; i < animators.size(); i++){
                ClockNumberAnimator animator = animators.get(i);
                animator.Update(views, currentTimeText, nextTimeText, time);
            }

            // The layer holding the Image2 views is made visible only for OpacityDouble.
            if (settings.AnimationType == WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDouble)
            {

                views.setViewVisibility(R.id.opacityAnimationLayout, View.VISIBLE);
            }

            // The hour digits open an alarm app; alarmIntent stays null until a setup has run in
            // this service instance.
            if(alarmIntent != null){
                views.setOnClickPendingIntent(R.id.hour1Image, alarmIntent);
                views.setOnClickPendingIntent(R.id.hour2Image, alarmIntent);
            }

            if (intentShowDate != null)
            {
                // Register an onClickListener for the minute digits
                views.setOnClickPendingIntent(R.id.minute1Image, intentShowDate);
                views.setOnClickPendingIntent(R.id.minute2Image, intentShowDate);
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            // Replaces the widget's whole view with this frame.
            appWidgetManager.updateAppWidget(appWidgetId,views);


            return START_STICKY;
        }

        /**
         * True when at least one activity resolves the intent under MATCH_DEFAULT_ONLY, which
         * limits the match to activities that accept CATEGORY_DEFAULT.
         */
        public static boolean isIntentAvailable(Context context, Intent intent) {
            final PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list =
                    packageManager.queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        }

        /**
         * Tries a fixed list of package/activity pairs in order and returns the first one that
         * resolves, reusing the same Intent object for each try. If none resolves, an empty Intent
         * is returned.
         */
        private Intent getDefaultAlarmIntent(){

            String[][] possibleIntentList = {
                    { "com.android.deskclock", "com.android.deskclock.AlarmClock" },
                    { "com.android.deskclock", "com.android.deskclock.DeskClock" },
                    { "com.google.android.deskclock", "com.android.deskclock.AlarmClock" },
                    { "com.google.android.deskclock", "com.android.deskclock.DeskClock" },
                    { "com.htc.android.worldclock", "com.htc.android.worldclock.WorldClockTabControl" },
                    { "com.motorola.blur.alarmclock", "com.motorola.blur.alarmclock.AlarmClock" },
                    { "com.sec.android.app.alarm", "com.sec.android.app.alarm.AlarmList" },
                    { "com.sec.android.app.clockpackage", "com.sec.android.app.clockpackage.ClockPackage" },
                    { "com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer" },
                    { "com.sonyericsson.alarm", "com.sonyericsson.alarm.Alarm" },
                    { "com.android.alarmclock", "com.android.alarmclock.AlarmClock" },
                    { "com.sonyericsson.organizer", "com.sonyericsson.organizer.Organizer_WorldClock" }
            };

            Intent defaultIntent = new Intent();

            for (int i = 0; i < possibleIntentList.length; i++) {

                defaultIntent.setClassName(possibleIntentList[i][0], possibleIntentList[i][1]);

                if (isIntentAvailable(this, defaultIntent)){

                    return defaultIntent;

                }

            }

            return new Intent();
        }

        private PendingIntent GetAlarmIntent(){
            // Prefers the platform SHOW_ALARMS action; the fallback list is used only when no
            // activity handles that action.
            Intent intent = new Intent("android.intent.action.SHOW_ALARMS");

            if (!isIntentAvailable(this, intent)) {

                intent = this.getDefaultAlarmIntent();

            }
            // NEW_TASK is needed to start an activity from a non-activity context such as a widget
            // click.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each call return the existing matching
            // PendingIntent and refresh its contents.
            return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        private PendingIntent GetDateIntent(int appId){
            Intent newIntent= new Intent(SHOW_DATE);
            newIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appId);

            // The same request-code and FLAG_UPDATE_CURRENT rule applies, here to a broadcast
            // whose extras are replaced on each call.
            return PendingIntent.getBroadcast(this, 0, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        /**
         * Maps the date style to a six-character SimpleDateFormat pattern. ddmmyy gives
         * day-month-year; yymmdd gives year-month-day only when seconds are shown and
         * month-day-year otherwise. Every other style gives month-day-year.
         */
        private static String GetDateFormat(WidgetSettings.WidgetEnums.DateStyle dateStyle, boolean showSeconds){
            String  dateFormat;

            switch (dateStyle) {
                case ddmmyy:
                    dateFormat = "ddMMyy";
                    break;
                case yymmdd:
                    {
                        dateFormat = showSeconds ? "yyMMdd" : "MMddyy";
                        break;
                    }
                default:
                    dateFormat = "MMddyy";
                    break;
            }

            return dateFormat;
        }

        /**
         * The Wood style chooses a background layout by size and digit count: the 6-digit layouts
         * when seconds are shown, 4-digit otherwise, with the _2 variants for Size8x2 and Size8x4
         * and the _1 variants for all other sizes. Every other style uses the simple layouts,
         * which ignore size. Each path also sets the widget_background image.
         */
        private RemoteViews GetWidget(boolean showSeconds, WidgetSettings settings)
        {
            RemoteViews widget;

            switch (settings.Style)
            {
                case Wood:
                    int layoutId;

                    switch (settings.Size)
                    {
                        case Size8x2:
                        case Size8x4:
                            layoutId = showSeconds ? R.layout.widget_clock_background_6_2 : R.layout.widget_clock_background_4_2;
                            break;
                        default:
                            layoutId = showSeconds ? R.layout.widget_clock_background_6_1 : R.layout.widget_clock_background_4_1;
                            break;
                    }

                    widget = new RemoteViews(this.getApplicationContext().getPackageName(), layoutId);
                    widget.setImageViewResource(R.id.widget_background, R.drawable.podstavka);
                    break;

                default:
                    layoutId = showSeconds ? R.layout.widget_clock_simple_6 : R.layout.widget_clock_simple_4;
                    widget = new RemoteViews(this.getApplicationContext().getPackageName(), layoutId);
                    widget.setImageViewResource(R.id.widget_background, R.drawable.none);
                    break;
            }

            return widget;
        }

    }
}
