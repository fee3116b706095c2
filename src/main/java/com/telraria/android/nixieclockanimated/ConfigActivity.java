/*
 * Turns the choices on the settings screen into a WidgetSettings for the widget id the screen was
 * opened with, saves it, starts the widget's ticks and reports the id back to the home screen.
 * onCreate only reads the id and waits; the OK button runs Save. Save maps each radio group's
 * checked button to an enum value, with any other id falling to a default. It works out the size
 * from the provider the id belongs to, saves, then calls WidgetConfigurator.Register and
 * setupWidgetAlarm, and finishes with RESULT_OK.
 */
package com.telraria.android.nixieclockanimated;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

/**
 * The settings screen that the home screen opens when a widget is added (android:configure).
 */
public class ConfigActivity extends Activity {
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no id extra; Save still runs with
     * it, and setupWidgetAlarm then schedules nothing, as WidgetProviderTest checks.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        // Read once here, so every later Save uses the id from the intent that opened the screen.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        findViewById(R.id.okconfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Save();
            }
        });
    }

    /**
     * RadioGroup returns -1 when no button in the group is checked, which never matches a case
     * below, so each switch falls to its default.
     */
    private int GetChecked(int groupId) {
        return ((RadioGroup) findViewById(groupId)).getCheckedRadioButtonId();
    }

    private void Save() {
        WidgetSettings settings = new WidgetSettings();
        settings.Id = widgetId;

        // OpacityDoubleInverted has no button here and can never be chosen on this screen.
        switch (GetChecked(R.id.animation_group)) {
            case R.id.animation_show_opacity:
                settings.AnimationType = WidgetSettings.WidgetEnums.ClockAnimationType.Opacity;
                break;
            case R.id.animation_show_double_opacity:
                settings.AnimationType = WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDouble;
                break;
            case R.id.animation_show_everfall_of_amperage:
                settings.AnimationType = WidgetSettings.WidgetEnums.ClockAnimationType.EverfallOfAmperage;
                break;
            case R.id.animation_show_all:
                settings.AnimationType = WidgetSettings.WidgetEnums.ClockAnimationType.ShowAll;
                break;
            default:
                settings.AnimationType = WidgetSettings.WidgetEnums.ClockAnimationType.None;
                break;
        }

        switch (GetChecked(R.id.blinking_group)) {
            case R.id.blinking_rarely:
                settings.BlinkingInterval = WidgetSettings.WidgetEnums.BlinkingInterval.Rarely;
                break;
            case R.id.blinking_average:
                settings.BlinkingInterval = WidgetSettings.WidgetEnums.BlinkingInterval.Average;
                break;
            case R.id.blinking_often:
                settings.BlinkingInterval = WidgetSettings.WidgetEnums.BlinkingInterval.Often;
                break;
            default:
                settings.BlinkingInterval = WidgetSettings.WidgetEnums.BlinkingInterval.None;
                break;
        }

        switch (GetChecked(R.id.date_format_group)) {
            case R.id.date_format_ddmmyy:
                settings.DateFormat = WidgetSettings.WidgetEnums.DateStyle.ddmmyy;
                break;
            case R.id.date_format_yymmdd:
                settings.DateFormat = WidgetSettings.WidgetEnums.DateStyle.yymmdd;
                break;
            default:
                settings.DateFormat = WidgetSettings.WidgetEnums.DateStyle.mmddyy;
                break;
        }

        // Any state other than the US button, including nothing checked, gives the 24-hour format.
        settings.TimeFormatEu = GetChecked(R.id.time_format_group) != R.id.time_format_us;
        // Only the wood button gives Wood; nothing checked gives None.
        settings.Style = GetChecked(R.id.background_group) == R.id.background_wood
                ? WidgetSettings.WidgetEnums.WidgetStyles.Wood : WidgetSettings.WidgetEnums.WidgetStyles.None;
        settings.ShowSeconds = ((CheckBox) findViewById(R.id.show_seconds)).isChecked();

        // The size is that of the provider the widget was added to.
        settings.Size = WidgetSettings.WidgetEnums.WidgetSize.Size4x1;
        // The 4x2 provider is WordWidget_4x2, a subclass with its own ComponentName, so its ids
        // are listed apart from the 4x1 ones; for example, id 7 added to the 4x2 provider is found
        // here and gets Size4x2, while every other id keeps Size4x1.
        for (int id : AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, WordWidget_4x2.class))) {
            if (id == widgetId) {
                settings.Size = WidgetSettings.WidgetEnums.WidgetSize.Size4x2;
            }
        }
        // Saved before the alarm is set up, so a tick that the alarm starts finds these settings;
        // a tick without saved settings draws nothing.
        settings.Save(this);

        WidgetConfigurator.Register(this);
        WidgetConfigurator.setupWidgetAlarm(this, widgetId);

        // The home screen needs RESULT_OK with the same widget id back; otherwise the widget is
        // not kept.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }
}
