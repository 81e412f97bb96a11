/*
 * Reports the device's Android API level and whether it reaches each of a set of named platform
 * releases, so callers can branch around APIs that older releases lack.
 */
package com.velsadex.slib.android;

import android.os.Build;

/**
 * Checks of the running platform's API level, each true from that release on.
 */
public class SBuild {

    /** The running API level, Build.VERSION.SDK_INT. */
    public static int num() {
        return Build.VERSION.SDK_INT;
    }

    /** Android 4.4, API 19. */
    public static boolean isKitKat() {
        // Every check uses >=, so a newer device passes all the older checks; on API 30, for
        // example, isKitKat through isR all return true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /** Android 5.0, API 21. */
    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Android 6.0, API 23. */
    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Android 7.0, API 24. */
    public static boolean isNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** Android 8.0, API 26. */
    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /** Android 9, API 28. */
    public static boolean isPie() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /** Android 10, API 29. */
    public static boolean isQ() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /** Android 11, API 30. */
    public static boolean isR() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
