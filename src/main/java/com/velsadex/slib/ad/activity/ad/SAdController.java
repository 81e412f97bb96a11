/*
 * Gates interstitial ads behind a server flag and passes load and show requests to the
 * SInterstitialAd singleton. init starts the Mobile Ads SDK once, using the application instance.
 * loadAd installs an event handler and then fetches, and both outcomes end in finish(). getUnitId
 * reads an ad unit id from the app's manifest meta-data.
 */
package com.velsadex.slib.ad.activity.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAdControllerBase;
import com.velsadex.slib.ad.android.SApplication;
import com.velsadex.slib.info.SConfigsBase;

public class SAdController extends SAdControllerBase {

    private static final String TAG = "SAdController";
    private static final boolean DEBUG = true;

    /**
     * Also serves as the init-once guard: after the first init it is non-null, so later calls skip
     * MobileAds.initialize.
     */
    private SApplication mApp = null;

    @Override
    public void init() {
        if (mApp == null) {
            mApp = SApplication.getInstance();
            // The completion listener does nothing, so init returns without waiting for the SDK to
            // finish starting.
            MobileAds.initialize(mApp, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }
    }

    @Override
    public boolean isAdAvailable() {
        if (adForbidden()) {
            return false;
        }
        return SInterstitialAd.getInstance().isAdAvailable();
    }

    @Override
    public void loadAd(final SActivityBase actBase) {
        if (adForbidden()) {
            return;
        }
        log("loadAd");
        // The handler is set before fetchAd so the fetch result can reach it; a success (done) and
        // an error (fail) both end in finish().
        SInterstitialAd.getInstance().setAdEventHandler(new SInterstitialAd.AdEventHandler() {
            @Override
            public void done() {
                log("done");
                finish();
            }

            @Override
            public void fail(String msg) {
                log("ERR: " + msg);
                finish();
            }
        });
        SInterstitialAd.getInstance().fetchAd(actBase);
    }

    @Override
    public void showAd(SActivityBase actBase) {
        if (adForbidden()) {
            return;
        }
        log("showAd");
        SInterstitialAd.getInstance().showAd(actBase);
    }

    /**
     * Null flags allow ads; otherwise ads are blocked when the flag string contains P. For
     * example, "AP" blocks ads, while "" or "A" allows them.
     */
    private boolean adForbidden() {
        String f = SConfigsBase.getServerFlags();
        if (f != null) {
            log("flags: " + f);
            return f.length() > 0 && f.contains("P");
        }
        return false;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    /**
     * Returns "" when the meta-data value is missing, has one character or fewer (e.g. "x"), or
     * the package lookup fails. The real id is never written to the log.
     */
    public static String getUnitId(Context context, String descId) {
        String unitId = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            unitId = applicationInfo.metaData.getString(descId);
            if (unitId != null && unitId.length() > 1) {
                log("unitId: " + "***");
            } else {
                unitId = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
        }
        return unitId;

    }
}
