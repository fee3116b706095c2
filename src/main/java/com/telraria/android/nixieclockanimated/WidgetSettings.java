/*
 * Holds one widget's display settings and converts them to and from integer codes in a private
 * SharedPreferences file named WidgetSettings_ followed by the widget id. Get builds an object
 * only when an animation_type entry exists, mapping unknown codes to defaults. Save writes every
 * code back and requires Id to be set. The codes in Get and Save must remain mirror images, and
 * WidgetConfigurator also reads animation_type and blinking_type directly.
 */
package com.telraria.android.nixieclockanimated;

import android.content.Context;
import android.content.SharedPreferences;

public class WidgetSettings {
    /**
     * -1 marks an object with no widget; Save then writes nothing and returns false.
     */
    public int Id = -1;

    public static class WidgetEnums{
        /**
         * Stored codes: None 0, ShowAll 1, Opacity 2, OpacityDouble 3, EverfallOfAmperage 4.
         * OpacityDoubleInverted has no code, so Get never returns it and Save would store it as 0.
         */
        public enum ClockAnimationType{
            None,
            Opacity,
            OpacityDouble,
            OpacityDoubleInverted,
            ShowAll,
            EverfallOfAmperage
        }

        /**
         * Positions 0 to 5 in display order, Hour1 through Second2, read through getValue.
         */
        public enum ClockNumType{
            Hour1 (0),
            Hour2 (1),
            Minute1 (2),
            Minute2 (3),
            Second1 (4),
            Second2 (5);

            private final int value;

            ClockNumType(int value){
                this.value = value;
            }

            public int getValue(){
                return this.value;
            }
        }



        /**
         * Stored under the blinking_type key: None 0, Rarely 1, Average 2, Often 3.
         */
        public enum BlinkingInterval{
            None,
            Rarely,
            Average,
            Often
        }

        public enum BlinkingType{
            Single,
            Double,
            DoubleStairs,
            DoubleFalling,
            WithIdle,
            WithIdleFalling
        }


        /**
         * Codes under date_format: mmddyy 0, which is also the fallback, ddmmyy 1, yymmdd 2.
         */
        public enum DateStyle{
            ddmmyy,
            yymmdd,
            mmddyy
        }

        /**
         * Codes under style_type: None 0, Wood 1.
         */
        public enum WidgetStyles{
            None,
            Wood
        }


        /**
         * Codes under widget_size: Size4x1 0, Size4x2 1, Size8x2 2, Size8x4 3.
         */
        public enum WidgetSize{
            Size4x1,
            Size4x2,
            Size8x2,
            Size8x4
        }
    }

    public WidgetEnums.ClockAnimationType AnimationType;
    public WidgetEnums.DateStyle DateFormat;
    public WidgetEnums.WidgetStyles Style;
    public WidgetEnums.WidgetSize Size;
    public WidgetEnums.BlinkingInterval BlinkingInterval;
    public boolean ShowSeconds;
    public boolean TimeFormatEu;

    /**
     * Returns null when no animation_type entry exists, as is the case before the first Save. Any
     * unknown code falls back to the default; for example, a stored widget_size of 7 becomes
     * Size4x1.
     */
    static public WidgetSettings Get(Context context, int id){
        SharedPreferences shPref = context.getSharedPreferences("WidgetSettings_" + id, Context.MODE_PRIVATE);
        WidgetSettings result = null;

        // Save always writes animation_type, so its presence marks a saved record, and -1 is never
        // a real code.
        boolean isSettingsExists = shPref.getInt("animation_type", -1) != -1;

        if (isSettingsExists) {

            result = new WidgetSettings();
            result.Id = id;
            result.ShowSeconds = shPref.getBoolean("show_seconds", false);
            // Missing booleans default to seconds hidden and 24-hour time.
            result.TimeFormatEu = shPref.getBoolean("time_format_eu", true);

            switch (shPref.getInt("widget_size", 0))
            {
                case 1:
                    result.Size = WidgetEnums.WidgetSize.Size4x2;
                    break;
                case 2:
                    result.Size = WidgetEnums.WidgetSize.Size8x2;
                    break;
                case 3:
                    result.Size = WidgetEnums.WidgetSize.Size8x4;
                    break;
                default:
                    result.Size = WidgetEnums.WidgetSize.Size4x1;
                    break;
            }


            switch (shPref.getInt("animation_type", 0))
            {
                case 1:
                    result.AnimationType = WidgetEnums.ClockAnimationType.ShowAll;
                    break;
                case 2:
                    result.AnimationType = WidgetEnums.ClockAnimationType.Opacity;
                    break;
                case 3:
                    result.AnimationType = WidgetEnums.ClockAnimationType.OpacityDouble;
                    break;
                case 4:
                    result.AnimationType = WidgetEnums.ClockAnimationType.EverfallOfAmperage;
                    break;
                default:
                    result.AnimationType = WidgetEnums.ClockAnimationType.None;
                    break;
            }

            switch (shPref.getInt("date_format", 0))
            {
                case 1:
                    result.DateFormat = WidgetEnums.DateStyle.ddmmyy;
                    break;
                case 2:
                    result.DateFormat = WidgetEnums.DateStyle.yymmdd;
                    break;
                default:
                    result.DateFormat = WidgetEnums.DateStyle.mmddyy;
                    break;
            }

            switch (shPref.getInt("style_type", 0))
            {
                case 1:
                    result.Style = WidgetEnums.WidgetStyles.Wood;
                    break;
                default:
                    result.Style = WidgetEnums.WidgetStyles.None;
                    break;
            }

            switch (shPref.getInt("blinking_type", 0))
            {
                case 1:
                    result.BlinkingInterval = WidgetEnums.BlinkingInterval.Rarely;
                    break;

                case 2:
                    result.BlinkingInterval = WidgetEnums.BlinkingInterval.Average;
                    break;

                case 3:
                    result.BlinkingInterval = WidgetEnums.BlinkingInterval.Often;
                    break;

                default:
                    result.BlinkingInterval = WidgetEnums.BlinkingInterval.None;
                    break;
            }

        }
        return result;
    }

    /**
     * Every enum field must be non-null, because a switch on null throws NullPointerException. The
     * return value is commit's result: true only when the write reached storage.
     */
    public boolean Save(Context context){
        boolean result = false;

        if (this.Id != -1)
        {
            int animationType;
            int blinkingType;
            int style;
            int widgetSize;
            int dateFormat;

            switch (this.AnimationType)
            {
                case Opacity:
                    animationType = 2;
                    break;
                case ShowAll:
                    animationType = 1;
                    break;

                case OpacityDouble:
                    animationType = 3;
                    break;

                case EverfallOfAmperage:
                    animationType = 4;
                    break;

                default:
                    animationType = 0;
                    break;
            }

            switch (this.BlinkingInterval)
            {
                case Rarely:
                    blinkingType = 1;
                    break;

                case Average:
                    blinkingType = 2;
                    break;

                case Often:
                    blinkingType = 3;
                    break;

                default:
                    blinkingType = 0;
                    break;
            }


            switch (this.Style)
            {
                case Wood:
                    style = 1;
                    break;
                default:
                    style = 0;
                    break;
            }

            switch (this.Size)
            {
                case Size4x2:
                    widgetSize = 1;
                    break;
                case Size8x2:
                    widgetSize = 2;
                    break;
                case Size8x4:
                    widgetSize = 3;
                    break;
                default:
                    widgetSize = 0;
                    break;
            }

            switch (this.DateFormat)
            {
                case ddmmyy:
                    dateFormat = 1;
                    break;
                case yymmdd:
                    dateFormat = 2;
                    break;
                default:
                    dateFormat = 0;
                    break;
            }



            // All seven entries go through one editor and one commit, so they are applied
            // together.
            SharedPreferences.Editor editor = context.getSharedPreferences("WidgetSettings_" + this.Id, Context.MODE_PRIVATE).edit();
            editor.putInt("animation_type", animationType);
            editor.putInt("blinking_type", blinkingType);
            editor.putInt("style_type", style);
            editor.putInt("widget_size", widgetSize);
            editor.putInt("date_format", dateFormat);
            editor.putBoolean("show_seconds", this.ShowSeconds);
            editor.putBoolean("time_format_eu", this.TimeFormatEu);

            result = editor.commit();
        }
        return result;
    }
}
