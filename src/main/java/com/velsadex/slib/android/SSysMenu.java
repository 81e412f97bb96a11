/*
 * Sends the user to the system's details screen for the running app through a settings intent.
 */
package com.velsadex.slib.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Opens system settings pages for this app.
 */
public class SSysMenu {
    private static final String TAG = "SSysMenu";
    private static final boolean DEBUG = false;

    /**
     * Opens the system page of this app's details, where its permissions are turned on.
     */
    public static void open(SActivityBase host) {
        if (host == null)
            return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI naming this app selects its own page rather than the list of all apps.
        intent.setData(Uri.fromParts("package", host.getPackageName(), null));
        try {
            host.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            log("Exception: " + e.getMessage());
        }
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
