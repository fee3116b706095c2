/*
 * Drives one digit image of a clock widget held in RemoteViews: each Update call picks this
 * digit's character from the time text, advances a short change animation and an independent
 * random blink, then writes the resulting alpha and a "num" plus character drawable into the
 * views. The animation frame comes from a static step counter shared by every instance and set
 * from outside through setCurrentAnimationStatus. Each instance keeps its own last shown
 * character, animation start time and blink schedule. Blink steps and the 500 ms animation window
 * advance only when Update is called with a later time.
 */
package com.telraria.android.nixieclockanimated;

import android.app.Service;
import android.widget.RemoteViews;

import java.util.Random;

public class ClockNumberAnimator {

    /**
     * Divisor for the EverfallOfAmperage fade: step 0 gives full opacity and step 20 gives 0.
     */
    private static final int MaximumAnimationStatus = 20;

    /**
     * One generator shared by all instances, used for blink timing and blink type.
     */
    private final static Random random = new Random();

    private int imageId;
    public WidgetSettings.WidgetEnums.ClockAnimationType animationType;
    private WidgetSettings.WidgetEnums.ClockNumType numberType;
    /**
     * Same time unit as the currentTimeMillis passed to Update; 0 turns blinking off entirely.
     */
    private long blinkingInterval;

    /**
     * Static, so every digit animator reads the same step and all digits animate in lockstep.
     */
    private static int currentAnimationStatus;

    private long animationStartTime;
    private boolean animationActive;
    private Service service;
    private long blinkingAnimationStartTime;
    /**
     * -1 means no blink is running; 0 and above is the next blink step to apply.
     */
    private int blinkingAnimationStatus = -1;
    private WidgetSettings.WidgetEnums.BlinkingType blinkingAnimationType;
    /**
     * Boundary of the current blink interval; 0 means the schedule has not been set up yet.
     */
    private long startBlinkingIntervalTime;
    private long startBlinkingAnimationTime; // время начала анимации моргания
    /**
     * Blink multiplier, applied to the alpha only while a blink is running.
     */
    private double alphaModificator = 1.0d;

    /**
     * Character shown on the previous Update, not necessarily the one in timeText.
     */
    private char lastSymbol;

    public ClockNumberAnimator(Service s, int imgId, WidgetSettings.WidgetEnums.ClockNumType nType, WidgetSettings.WidgetEnums.ClockAnimationType aType, long blinkInterval) {
        imageId = imgId;
        animationType = aType;
        service = s;
        numberType = nType;
        blinkingInterval = blinkInterval;
    }

    /**
     * Affects all instances at once; Update only reads the value.
     */
    public static void setCurrentAnimationStatus(int status) {
        currentAnimationStatus = status;
    }

    private WidgetSettings.WidgetEnums.BlinkingType getRandomBlinkingType() {
        WidgetSettings.WidgetEnums.BlinkingType blinkingType;

        // nextInt(6) returns 0 to 5 with equal chance, so each of the six types is picked one time
        // in six; default exists only so the variable is definitely assigned.
        switch (random.nextInt(6)){
            case 3:
            default:
                blinkingType = WidgetSettings.WidgetEnums.BlinkingType.Single;
                break;
            case 0:
                blinkingType = WidgetSettings.WidgetEnums.BlinkingType.Double;
                break;
            case 2:
                blinkingType = WidgetSettings.WidgetEnums.BlinkingType.DoubleStairs;
                break;
            case 1:
                blinkingType = WidgetSettings.WidgetEnums.BlinkingType.DoubleFalling;
                break;
            case 4:
                blinkingType = WidgetSettings.WidgetEnums.BlinkingType.WithIdle;
                break;
            case 5:
                blinkingType = WidgetSettings.WidgetEnums.BlinkingType.WithIdleFalling;
                break;
        }

        return blinkingType;
    }

    /**
     * Sets up one blink per interval at a random offset, then steps the running blink every 50 ms
     * or more, changing alphaModificator and returning the status to -1 when done.
     */
    private void UpdateBlinking(long currentTimeMillis) {
        if (blinkingInterval != 0) {
            if (startBlinkingIntervalTime == 0) { // первый старт
                startBlinkingIntervalTime = blinkingInterval + currentTimeMillis;
                // The offset keeps the sign of nextLong, so it lies strictly between minus and
                // plus one interval. Example: interval 10000, now 0 gives a boundary of 10000 and
                // a blink between 1 and 19999.
                startBlinkingAnimationTime = startBlinkingIntervalTime + (random.nextLong() % blinkingInterval);
            }

            if (startBlinkingAnimationTime <= currentTimeMillis) { // начинаем моргать
                // A blink starts only if it is at most one interval overdue; after a longer gap
                // the blink is skipped but still rescheduled.
                if (currentTimeMillis - startBlinkingAnimationTime <= blinkingInterval) {
                    blinkingAnimationStatus = 0;
                    blinkingAnimationType = getRandomBlinkingType();
                }
                // Moves the boundary to the first whole interval after now. Example: boundary
                // 10000, interval 10000, now 25000 gives 30000.
                while (startBlinkingIntervalTime <= currentTimeMillis) {// пересчитать время следующего моргания
                    startBlinkingIntervalTime += blinkingInterval;
                }
                startBlinkingAnimationTime = startBlinkingIntervalTime + (random.nextLong() % blinkingInterval);
            }

            if (blinkingAnimationStatus != -1) {
                // Measured from the last step's time, which is not reset when a blink begins, so a
                // new blink normally takes its first step in this same call.
                long currentAnimationTime = currentTimeMillis - blinkingAnimationStartTime;

                switch (blinkingAnimationType) {
                    case Double:
                        if (currentAnimationTime >= 50) {
                            // The switch reads the old value because of the post-increment. Each
                            // step lasts at least 50 ms. Double dims at steps 0 and 2, with full
                            // alpha between them, and ends at step 3.
                            switch (blinkingAnimationStatus++) {
                                case 0:alphaModificator = 0.5d;break;
                                case 1:alphaModificator = 1.0d;break;
                                case 2:alphaModificator = 0.5d;break;
                                case 3:blinkingAnimationStatus = -1;break;
                            }
                            blinkingAnimationStartTime = currentTimeMillis;
                        }
                        break;
                    case DoubleStairs:
                        if (currentAnimationTime >= 50) {
                            // Same shape as Double, but the second dim is the lighter 0.7.
                            switch (blinkingAnimationStatus++) {
                                case 0:alphaModificator = 0.5d;break;
                                case 1:alphaModificator = 1.0d;break;
                                case 2:alphaModificator = 0.7d;break;
                                case 3:blinkingAnimationStatus = -1;break;
                            }
                            blinkingAnimationStartTime = currentTimeMillis;
                        }
                        break;
                    case Single:
                        if (currentAnimationTime >= 50) {
                            // One 0.5 step; the next step ends the blink.
                            switch (blinkingAnimationStatus++) {
                                case 0:alphaModificator = 0.5d;break;
                                case 1:blinkingAnimationStatus = -1;break;
                                default: alphaModificator = 1.0d;break;
                            }
                            blinkingAnimationStartTime = currentTimeMillis;
                        }
                        break;
                    case DoubleFalling:
                        if (currentAnimationTime >= 50) {
                            switch (blinkingAnimationStatus++) {
                                case 0:alphaModificator = 0.3d;break;
                                case 1:alphaModificator = 1.0d;break;
                                case 2:alphaModificator = 0.3d;break;
                                case 3:blinkingAnimationStatus = -1;break;
                            }
                            blinkingAnimationStartTime = currentTimeMillis;
                        }
                        break;
                    case WithIdle:
                        if (currentAnimationTime >= 50) {
                            switch (blinkingAnimationStatus++) {
                                // Holds 0.7 for two steps, dips to 0.3 for one step, then ends.
                                case 0:alphaModificator = 0.7d;break;
                                case 1:alphaModificator = 0.7d;break;
                                case 2:alphaModificator = 0.3d;break;
                                case 3:blinkingAnimationStatus = -1;break;
                                default:alphaModificator = 1d;break;
                            }
                            blinkingAnimationStartTime = currentTimeMillis;
                        }
                        break;
                    case WithIdleFalling:
                        if (currentAnimationTime >= 50) {
                            switch (blinkingAnimationStatus++) {
                                // Same shape as WithIdle with deeper values, 0.5 then 0.1.
                                case 0:alphaModificator = 0.5d;break;
                                case 1:alphaModificator = 0.5d;break;
                                case 2:alphaModificator = 0.1d;break;
                                case 3:blinkingAnimationStatus = -1;break;
                                default:alphaModificator = 1d;break;
                            }
                            blinkingAnimationStartTime = currentTimeMillis;
                        }
                        break;
                }
            }
        }
    }

    public void Update(RemoteViews views, String timeText, String nextTimeText, long currentTimeMillis) {

        UpdateBlinking(currentTimeMillis);

        // numberType's value is an index, so both strings must be at least that long or charAt
        // throws.
        char symbol = timeText.charAt(numberType.getValue());
        char nextSymbol = nextTimeText.charAt(numberType.getValue());

        int opacity = 255;
        // A new animation is not started while one is running, so a change during the 500 ms
        // window waits until it ends.
        if (symbol != lastSymbol && !animationActive) { // стартуем анимацию
            animationActive = true;
            animationStartTime = currentTimeMillis;
        }

        switch (animationType){
            case Opacity:
                if (animationActive) {
                    // Steps 0 to 4 fade the old character out (255, 204, 153, 102, 51); steps 5 to
                    // 9 fade the new one in (0, 51 up to 204); step 10 on shows it fully.
                    if (currentAnimationStatus < 5) {
                        symbol = lastSymbol;
                        opacity = 255 - currentAnimationStatus * 51;
                    } else {
                        if (currentAnimationStatus < 10) {
                            opacity = (currentAnimationStatus - 5) * 51;
                        } else {
                            opacity = 255;
                        }
                    }
                }
                break;
            case OpacityDouble:
            case OpacityDoubleInverted:
                if (animationActive) {
                    if (currentAnimationStatus < 10) {
                        if (animationType == WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDouble)
                            symbol = lastSymbol;
                        // Step 4 gives animStat 155: OpacityDouble shows the old character at 155,
                        // and the inverted type shows the current one at 100. Outside the
                        // animation the inverted type stays at 0.
                        int animStat = 255 - currentAnimationStatus * 25;
                        opacity = animationType == WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDoubleInverted ? 255 - animStat : animStat;
                    } else {
                        opacity = animationType == WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDoubleInverted ? 0 : 255;
                    }
                } else {
                    opacity = animationType == WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDoubleInverted ? 0 : 255;
                }

                break;
            case EverfallOfAmperage:
                if (nextSymbol != symbol) {
                    // Ignores animationActive; fades whenever the next time text will differ here.
                    // Step 5 gives 15 * 255 / 20 = 191 by integer division.
                    opacity = (MaximumAnimationStatus - currentAnimationStatus) * 255 / MaximumAnimationStatus;
                }

                break;
            case ShowAll:
                if (animationActive) {
                    if (currentAnimationStatus < 10){
                        // Cycles the shown digit by the step count. Example: '7' at step 5 gives
                        // (7 + 5) % 10 = 2, shown as '2'.
                        symbol = Character.forDigit((Character.getNumericValue(symbol) + currentAnimationStatus) % 10, 10);
                    }
                }
                break;
        }

        // Storing the displayed character keeps the change from restarting the animation while the
        // old character is still shown.
        lastSymbol = symbol;
        // Checked after the frame is computed, so the frame in which the window closes still
        // renders animated.
        if (animationActive && (currentTimeMillis - animationStartTime) > 500) {
            animationActive = false;
        }

        // The cast truncates. Example: opacity 255 with a 0.7 blink gives 178.5, written as 178.
        views.setInt(imageId, "setAlpha", (int) (opacity * (blinkingAnimationStatus == -1 ? 1 : alphaModificator)));
        // The drawable is found by name in the service's package; '7' looks up "num7", and
        // getIdentifier returns 0 when no such resource exists.
        views.setImageViewResource(imageId, service.getResources().getIdentifier("num"+symbol, "drawable", service.getPackageName()));


    }


}
