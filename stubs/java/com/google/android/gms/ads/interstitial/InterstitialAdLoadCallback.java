/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves: only the
 * members this project calls. No ad ever fills: every load reports a failure.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in callback for the end of InterstitialAd.load.
 */
public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
