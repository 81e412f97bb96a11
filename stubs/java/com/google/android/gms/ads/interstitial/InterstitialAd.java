/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves: only the
 * members this project calls. No ad ever fills: every load reports a failure.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in interstitial ad. load never fills: like the SDK it answers later on the main thread,
 * here always with onAdFailedToLoad (code 3, no fill), so no instance is ever handed out.
 */
public abstract class InterstitialAd {
    /** The SDK's error code for a request that got no ad. */
    private static final int ERROR_CODE_NO_FILL = 3;

    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            InterstitialAdLoadCallback loadCallback) {
        if (loadCallback == null) return;
        new Handler(Looper.getMainLooper()).post(() ->
                loadCallback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill (stand-in SDK).")));
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
