/*
 * Stand-in for the Tencent GDT ad SDK, which no registry here serves: only the members this project
 * calls. It never has an ad: every fetch reports onNoAD.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * Stand-in splash ad. fetchAndShowIn answers later on the main thread with onNoAD (code 5004, no
 * ad), as the SDK does when nothing fills.
 */
public class SplashAD {
    /** The SDK's error code for a request that got no ad. */
    private static final int ERROR_CODE_NO_AD = 5004;

    private final SplashADListener mListener;

    public SplashAD(Activity activity, View skipContainer, String posId, SplashADListener listener, int fetchDelay) {
        // Only the listener is kept; skip view, posId and fetchDelay, which the SDK fetches and
        // shows with, are ignored.
        mListener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        if (mListener == null) return;
        new Handler(Looper.getMainLooper()).post(() ->
                mListener.onNoAD(new AdError(ERROR_CODE_NO_AD, "No ad (stand-in SDK).")));
    }

    /** No ad was shown, so there are no extras. */
    public Map<String, String> getExt() {
        return null;
    }

    /** No ad was loaded, so there is no eCPM level. */
    public String getECPMLevel() {
        return "";
    }
}
