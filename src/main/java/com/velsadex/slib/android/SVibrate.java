/*
 * Static helpers that run the device vibrator once for a set duration or along a timing pattern.
 * They use VibrationEffect when SBuild.isOreo() is true and the older deprecated Vibrator calls
 * otherwise.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

@SuppressWarnings({"WeakerAccess", "unused"})
public class SVibrate {
    private static final boolean DEBUG = false;
    private static final String TAG = SVibrate.class.getSimpleName();

    // Preset durations in milliseconds for the single-shot overload.
    public final static long SHORT_VIB = 50;
    public final static long NORMAL_VIB = 100;
    public final static long LONG_VIB = 200;

    @SuppressWarnings("deprecation")
    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (SBuild.isOreo()) {
            vibrator.vibrate(VibrationEffect.createOneShot(
                    milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    @SuppressWarnings("deprecation")
    public static void vibrate(Context context, long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (SBuild.isOreo()) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        } else {
            vibrator.vibrate(pattern, repeat);
        }
    }

    private static void log(String msg) {
    }
}
