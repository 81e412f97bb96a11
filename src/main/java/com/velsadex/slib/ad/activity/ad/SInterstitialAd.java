/*
 * Keeps at most one loaded interstitial ad for the whole process and shows it on request. Callers
 * fetch ahead of time, may check isAdAvailable, then call showAd. The loaded ad is handed over and
 * cleared as it is shown, so each show needs a new fetchAd. Outcomes go to the single registered
 * handler, and a later setAdEventHandler call replaces it.
 */
package com.velsadex.slib.ad.activity.ad;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.velsadex.slib.activity.SActivityBase;

/**
 * Process-wide holder of one Mobile Ads interstitial: fetchAd loads it with the unit id from the
 * manifest, showAd shows it once. The event handler hears done() when a shown ad is closed and
 * fail(msg) when a load or a show fails.
 */
public class SInterstitialAd {
    private static final String TAG = "SInterstitialAd";
    private static final boolean DEBUG = false;

    /** Manifest meta-data key that holds the interstitial unit id. */
    private static final String AD_UNIT_ID = "com.velsadex.ad.admob.unitid";

    public interface AdEventHandler {
        void done();
        void fail(String msg);
    }

    private static SInterstitialAd sInstance;

    private InterstitialAd mAd;
    /**
     * True from the start of a load until the SDK answers, so a second fetchAd during a load does
     * not start another one.
     */
    private boolean mLoading;
    private AdEventHandler mAdEventHandler;

    private SInterstitialAd() {
    }

    public static SInterstitialAd getInstance() {
        if (sInstance == null) {
            sInstance = new SInterstitialAd();
        }
        return sInstance;
    }

    public boolean isAdAvailable() {
        return mAd != null;
    }

    public void setAdEventHandler(AdEventHandler handler) {
        mAdEventHandler = handler;
    }

    /**
     * Starts one load unless an ad is already loaded or loading; the SDK answers later on the main
     * thread.
     */
    public void fetchAd(SActivityBase actBase) {
        if (actBase == null || mAd != null || mLoading) return;
        mLoading = true;
        // The unit id is read through SAdController from the manifest meta-data key AD_UNIT_ID.
        String unitId = SAdController.getUnitId(actBase, AD_UNIT_ID);
        InterstitialAd.load(actBase, unitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                log("loaded");
                mLoading = false;
                mAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                log("load failed: " + loadAdError.getMessage());
                mLoading = false;
                mAd = null;
                // Nothing is retried here. Because mLoading is already cleared, the next fetchAd
                // call can start a fresh load.
                if (mAdEventHandler != null) mAdEventHandler.fail(loadAdError.getMessage());
            }
        });
    }

    /**
     * Shows the loaded ad once; without one it reports fail at once.
     */
    public void showAd(SActivityBase actBase) {
        InterstitialAd ad = mAd;
        if (actBase == null || ad == null) {
            if (mAdEventHandler != null) mAdEventHandler.fail("no ad loaded");
            return;
        }
        // Cleared before showing, so the same ad object is never shown twice and isAdAvailable
        // turns false at once.
        mAd = null;
        // The callback is set before show, so both dismissal and a failed show reach the handler.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (mAdEventHandler != null) mAdEventHandler.done();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                if (mAdEventHandler != null) mAdEventHandler.fail(adError.getMessage());
            }
        });
        ad.show(actBase);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
