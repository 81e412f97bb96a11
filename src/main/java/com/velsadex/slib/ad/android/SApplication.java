/*
 * Stores the running Application object in a static field at creation and returns it to code that
 * has no Context of its own.
 */
package com.velsadex.slib.ad.android;

import com.velsadex.slib.android.SApplicationBase;

/**
 * The application class of apps with ads. It keeps its instance so that code without a context
 * (the ad controller) can reach the application.
 */
public class SApplication extends SApplicationBase {
    private static SApplication sInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate, so getInstance still returns null during the base class's
        // setup.
        sInstance = this;
    }

    /** The running application, or null before its onCreate. */
    public static SApplication getInstance() {
        return sInstance;
    }
}
