/*
 * Plays one-shot vibration patterns through the system Vibrator service, with constant patterns
 * for short, double and long pulses.
 */
package com.zalrafen.phone.ride.managers;

import android.content.Context;
import android.os.Vibrator;

public class VibrateManager {

    /**
     * Each pattern alternates off and on durations in milliseconds, starting with a delay; DOUBLE
     * waits 0, buzzes 20, pauses 150, then buzzes 20.
     */
    public static final long[] VIBRATE_SHORT = { 0, 20 };
    public static final long VIBRATE_MS = 20;
    public static final long[] VIBRATE_DOUBLE = { 0, 20, 150, 20 };
    public static final long[] VIBRATE_LONG = { 0, 150 };
    public static final long VIBRATE_MS_LONG = 150;


    public static void vibrate(Context context, long[] vibrationPattern) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // -1 for single burst, 0 for cyclic
        v.vibrate(vibrationPattern, -1);
    }
}
