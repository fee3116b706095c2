/*
 * Schedules, cancels and restarts the repeating alarms that drive each widget's UpdateService, and
 * reacts to screen and clock broadcasts. Each widget has one service PendingIntent, made distinct
 * by its data URI, so setAlarm and disable address the same alarm. setupWidgetAlarm reads the
 * widget's preferences to choose a 1000 ms or 50 ms period. onReceive cancels every alarm when the
 * screen turns off and sets them all up again on other broadcasts.
 */
package com.telraria.android.nixieclockanimated;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

public class WidgetConfigurator extends BroadcastReceiver {
    /**
     * The single dynamically registered instance; once Register has set it, later calls to
     * Register add no second registration.
     */
    static private WidgetConfigurator receiver;
    private Context context;

    // Start updating the widget for widgetId at reset position + waitInterval
    static public void setAlarm(Context context, int widgetId, int waitInterval, int interval  ) {
        // Cancels any alarm already set with this PendingIntent before scheduling the new one.
        PendingIntent pendingintent = makeControlPendingIntent(context,widgetId);
        AlarmManager alarmmanager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmmanager.cancel(pendingintent);
        // The first trigger is the elapsed time at the start of the current wall-clock minute plus
        // interval plus waitInterval, so ticks stay in phase with that minute. Example:
        // elapsedRealtime 500000, 23400 ms into the minute, interval 1000 and wait 0 give 477600.
        // That time is already past, so the alarm fires at once.
        alarmmanager.setRepeating(AlarmManager.ELAPSED_REALTIME,(interval
                + SystemClock.elapsedRealtime()-(System.currentTimeMillis()%60000))+ waitInterval,
                interval, pendingintent);
        try {
            // Sends one update right away instead of waiting for the first alarm; any failure is
            // only logged.
            pendingintent.send();
        } catch (Exception err){
            Log.d("LampWatch","pendingintent.send Exception " + err);
        }
        Log.d("LampWatch","setAlarm  " + widgetId);
    }

    /**
     * Builds an equal PendingIntent for a given widget id on every call, which is what lets
     * disable cancel the alarm that setAlarm created.
     */
    static public PendingIntent makeControlPendingIntent(Context context,int widgetId) {
	    Intent updater = new Intent(context,  UpdateServiceController.UpdateService.class);
        updater.setAction("u");
        updater.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	
	    //Unique data per widget, so that the PendingIntents of different widgets
        //are not treated as equal (the action is the same for all of them)
	    updater.setData(Uri.withAppendedPath(Uri.parse("lmwt:/#"+widgetId), String.valueOf(widgetId)));
        return  PendingIntent.getService(context, 0, updater, Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    static public void setupWidgetAlarm(Context context,int widgetId) {
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            int interval = 0;
            // Reads the raw integer codes that WidgetSettings writes; a missing file gives 0 for
            // both keys.
            SharedPreferences settings = context.getSharedPreferences("WidgetSettings_" + widgetId, Context.MODE_PRIVATE);
            boolean showSeconds = settings.getBoolean("show_seconds", false);
            int animationType = settings.getInt("animation_type", 0);
            int blinkingType = settings.getInt("blinking_type", 0);

            // 1000 ms when there is neither animation nor blinking, otherwise 50 ms. 50 ms means
            // 20 ticks per second, matching the 20 frame steps UpdateService computes for each
            // second.
            if (animationType == 0 && blinkingType == 0) {
                interval = 1000;
            } else {
                interval = 50;
            }

            setAlarm(context, widgetId, 0, interval);
        }
    }

    /**
     * Cancelling needs an equal PendingIntent, which makeControlPendingIntent rebuilds from the
     * widget id.
     */
    static public void disable(Context context, int widgetId) {
        PendingIntent pendingIntent = makeControlPendingIntent(context,widgetId);
        AlarmManager alarmmanager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmmanager.cancel(pendingIntent);
        Log.d("LampWatch","disable  " + widgetId);
    }

    /**
     * Stops the alarm first, then erases the widget's stored settings synchronously with commit.
     */
    static public void delete(Context context, int widgetId) {
        disable(context, widgetId);
        SharedPreferences settings =  context.getSharedPreferences("WidgetSettings_" + widgetId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int[] appWidgetIds = GetWidgetList(context);
        Log.d("LampWatch","onReceive" + intent + appWidgetIds.length);

        // Screen off stops every widget's alarm. Any other broadcast restarts them all, which also
        // realigns the schedule after a time or time-zone change.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            for (int widgetId : appWidgetIds) {
                disable(context, widgetId);
            }
            return;
        }
        for (int widgetId : appWidgetIds) {
            setupWidgetAlarm(context, widgetId);
        }
    }

    /**
     * Ids from the 4x1 provider come first, followed by those from the 4x2 provider.
     */
    static public int[] GetWidgetList(Context context)
    {
        int[] appWidgetIds1 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WordWidget_4x1.class));
        int[] appWidgetIds2 = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WordWidget_4x2.class));

        int[] mergedArray = new int[appWidgetIds1.length + appWidgetIds2.length];
        System.arraycopy( appWidgetIds1, 0, mergedArray, 0, appWidgetIds1.length );
        System.arraycopy( appWidgetIds2, 0, mergedArray, appWidgetIds1.length, appWidgetIds2.length);
        return mergedArray;
    }

    /**
     * Registers only once per process, with the receiver tied to the application context rather
     * than to the caller's context.
     */
    static public void Register(Context context) {
        Log.d("LampWatch","Register");
        //Проверим, не зарегистрирован ли Receiver

        if (receiver == null) {
            //получаем компонент
            ComponentName componentName = new ComponentName(context, WidgetConfigurator.class);
            //включаем его
            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            //создаём приёмник
            receiver = new WidgetConfigurator();
            //запоминаем контекст
            receiver.context = context.getApplicationContext();
            //создаем фильтр
            IntentFilter intentFilter = new IntentFilter();
            // Screen on and off broadcasts reach only receivers registered at runtime, which is
            // why this filter is registered in code.
            intentFilter.addAction("android.intent.action.SCREEN_ON"); // экран включён
            intentFilter.addAction("android.intent.action.SCREEN_OFF"); // экран выключен
            intentFilter.addAction("android.intent.action.TIME_SET"); // время изменено
            intentFilter.addAction("android.intent.action.TIMEZONE_CHANGED"); // временная зона изменена
            intentFilter.addAction(Intent.ACTION_USER_PRESENT ); // пользователь разблокировал устройство

            //регистрируем
            receiver.context.registerReceiver(receiver, intentFilter);
        }
    }
}
