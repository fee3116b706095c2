/*
 * Tests ClockNumberAnimator on its own by drawing one digit into a RemoteViews subclass that
 * records the last alpha and image instead of applying them. Each draw is reduced to a
 * "digit@alpha" string and checked per animation type and per blinking setting. One test instead
 * runs a full tick to see the second digit set shown. The animation status is set by hand from the
 * time of each draw, and private blinking fields are forced through reflection.
 */
package com.telraria.android.nixieclockanimated;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RemoteViews;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ClockNumberAnimatorTest extends WidgetTestBase {

    /** Keeps what an animator sets on its digit. */
    private static class Frame extends RemoteViews {
        /**
         * Stays 0 when the animator calls no setInt during a draw.
         */
        int alpha;
        int drawable;

        Frame() {
            super("com.telraria.android.nixieclockanimated", R.layout.widget_clock_simple_4);
        }

        @Override
        public void setInt(int viewId, String methodName, int value) {
            // Any setInt is taken as the alpha, whatever the view id or method name.
            alpha = value;
        }

        @Override
        public void setImageViewResource(int viewId, int srcId) {
            drawable = srcId;
        }
    }

    private ClockNumberAnimator Animator(WidgetSettings.WidgetEnums.ClockAnimationType type, long blinkingInterval) {
        // Every animator draws the first hour digit into hour1Image, so the recorded frame always
        // belongs to that one view.
        return new ClockNumberAnimator(service, R.id.hour1Image, WidgetSettings.WidgetEnums.ClockNumType.Hour1, type, blinkingInterval);
    }

    /** Draws the first digit at a time, with the animation status that UpdateService gives that time; "digit@alpha". */
    private String Draw(ClockNumberAnimator animator, String time, String nextTime, long millis) {
        Frame frame = new Frame();
        // The status runs 0 to 19, one step per 50 ms within each second; for example, 1600 ms
        // gives 20 * 600 / 1000 = 12, and 2350 ms gives 20 * 350 / 1000 = 7.
        ClockNumberAnimator.setCurrentAnimationStatus((int) (20 * (millis % 1000)) / 1000);
        animator.Update(frame, time, nextTime, millis);
        // The digit is read as the drawable id's offset from num0.
        return (frame.drawable - R.drawable.num0) + "@" + frame.alpha;
    }

    @Test
    public void DigitsFadeCrossFadeRollAndFall() {
        ClockNumberAnimator opacity = Animator(WidgetSettings.WidgetEnums.ClockAnimationType.Opacity, 0);
        ClockNumberAnimator doubled = Animator(WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDouble, 0);
        ClockNumberAnimator inverted = Animator(WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDoubleInverted, 0);
        for (ClockNumberAnimator animator : new ClockNumberAnimator[] {opacity, doubled, inverted}) {
            // The first draw at 1000 ms gives each animator "1" as its current digit, so the later
            // draws of "2" count as a change.
            Draw(animator, "1", "1", 1000);
            // The inverted animator belongs to the second digit set, which stays transparent while
            // the digit is steady.
            assertEquals("1@" + (animator == inverted ? 0 : 255), Draw(animator, "1", "1", 1600));
        }
        // Opacity: the old digit fades out in the first half of a change, the new one fades in after
        assertEquals("1@153", Draw(opacity, "2", "2", 2100));
        // At 2350 ms the status is 7, so the new digit "2" has taken over and is fading in.
        assertEquals("2@102", Draw(opacity, "2", "2", 2350));
        // OpacityDouble fades the old digit out while its inverted second set fades the new one in
        assertEquals("1@155", Draw(doubled, "2", "2", 2200));
        assertEquals("2@100", Draw(inverted, "2", "2", 2200));

        ClockNumberAnimator showAll = Animator(WidgetSettings.WidgetEnums.ClockAnimationType.ShowAll, 0);
        // ShowAll shows other digits during the second, here "2" at status 5, and settles on the
        // real "7" by status 18.
        assertEquals("2@255", Draw(showAll, "7", "7", 1250));
        assertEquals("7@255", Draw(showAll, "7", "7", 1900));

        ClockNumberAnimator everfall = Animator(WidgetSettings.WidgetEnums.ClockAnimationType.EverfallOfAmperage, 0);
        assertEquals("1@255", Draw(everfall, "1", "1", 1500));
        // With the next time differing from the current one, EverfallOfAmperage dims the digit to
        // 127 at status 10; an unchanged next time keeps it at full 255.
        assertEquals("1@127", Draw(everfall, "1", "2", 1500));
    }

    @Test
    public void OpacityDoubleShowsTheSecondSet() throws Exception {
        // Goes through the real path: the widget is created, settings are saved, and a tick builds
        // the view.
        WidgetSettings settings = Settings(widgets.createWidget(WordWidget_4x1.class, R.layout.widget_clock_simple_4));
        settings.AnimationType = WidgetSettings.WidgetEnums.ClockAnimationType.OpacityDouble;
        settings.Save(context);

        assertEquals(View.VISIBLE, Tick(settings.Id).findViewById(R.id.opacityAnimationLayout).getVisibility());
    }

    @Test
    public void BlinksDimOnlyWhileTheyRun() {
        ClockNumberAnimator never = Animator(WidgetSettings.WidgetEnums.ClockAnimationType.None, 0);
        // Interval 0 never blinks, while 1000 does at some point within the minute.
        ClockNumberAnimator often = Animator(WidgetSettings.WidgetEnums.ClockAnimationType.None, 1000);
        boolean dimmed = false;
        // Draws every 50 ms from 1 s to 59.95 s, 1180 draws for each animator.
        for (long millis = 1000; millis < 60000; millis += 50) {
            assertEquals("1@255", Draw(never, "1", "1", millis));
            dimmed |= !Draw(often, "1", "1", millis).equals("1@255");
        }
        assertTrue(dimmed);

        // Each pattern from its first step: the alpha of the digit, 50 ms apart
        int[][] patterns = {{127, 255, 255, 255}, {127, 255, 127, 255}, {127, 255, 178, 255}, {76, 255, 76, 255},
                {178, 178, 76, 255}, {127, 127, 25, 255}};
        for (WidgetSettings.WidgetEnums.BlinkingType type : WidgetSettings.WidgetEnums.BlinkingType.values()) {
            // An interval this large keeps a blink from starting by itself, so the only blink is
            // the one forced below.
            ClockNumberAnimator animator = Animator(WidgetSettings.WidgetEnums.ClockAnimationType.None, 1000000000000L);
            Draw(animator, "1", "1", 1000);
            // The field names must match ClockNumberAnimator's private fields, or
            // ReflectionHelpers fails.
            ReflectionHelpers.setField(animator, "blinkingAnimationStatus", 0);
            ReflectionHelpers.setField(animator, "blinkingAnimationType", type);
            int[] alphas = new int[4];
            for (int step = 0; step < 4; step++) {
                // substring(2) drops the "1@" prefix, leaving only the alpha.
                alphas[step] = Integer.parseInt(Draw(animator, "1", "1", 2000 + 50 * step).substring(2));
            }
            // Rows are picked by ordinal, so they must follow the declaration order of
            // BlinkingType, and a seventh type would index past the array.
            assertArrayEquals(type.name(), patterns[type.ordinal()], alphas);
        }
    }
}
