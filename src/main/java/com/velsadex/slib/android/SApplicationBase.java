/*
 * Runs app startup: installs MultiDex, loads stored configs, then starts Flurry analytics through
 * SNet. When the special requirement is "CHNGVN", Flurry starts only once the welcome policy
 * dialog has been shown.
 */
package com.velsadex.slib.android;

import android.app.Application;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SNet;

public class SApplicationBase extends Application {
    private static final String TAG = "SApplication";
    private static final boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);

        // Loaded before the welcome policy flag is read below.
        SConfigsBase.load(this);

        String specialReq = SAppInfo.getSpecialReq(this);
        if (specialReq.equals("CHNGVN")) {
            if (SConfigsBase.isWelcomePolicyDlgShown()) SNet.flurryInit(this);
        }
        else SNet.flurryInit(this);
    }

    private static void log(String st) {if (DEBUG) Log.d(TAG, st);}
}
