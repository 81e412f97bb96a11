/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves: only the
 * members this project calls. No ad ever fills: every load reports a failure.
 */
package com.google.android.gms.ads;

/**
 * Stand-in error of a failed load.
 */
public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
