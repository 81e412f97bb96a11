/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves: only the
 * members this project calls. No ad ever fills: every load reports a failure.
 */
package com.google.android.gms.ads;

/**
 * Stand-in callback for a full-screen ad being closed or failing to show.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError adError) {}
}
