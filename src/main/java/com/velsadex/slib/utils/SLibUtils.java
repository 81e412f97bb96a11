/*
 * Writes debug log lines with no DEBUG switch, so every call reaches the log.
 */
package com.velsadex.slib.utils;

import android.util.Log;

/**
 * Small helpers shared by the library classes.
 */
public class SLibUtils {

    /** Writes a debug line to the log under tag. */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
