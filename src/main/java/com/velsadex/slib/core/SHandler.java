/*
 * Even when created on a background thread it stays tied to the main looper, so no Looper.prepare
 * is needed there.
 */
package com.velsadex.slib.core;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler bound to the main looper, so work posted from any thread runs on the main thread.
 * Subclasses override handleMessage.
 */
public class SHandler extends Handler {

    public SHandler() {
        super(Looper.getMainLooper());
    }
}
