/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which no registry here serves: only the
 * members this project calls. No ad ever fills: every load reports a failure.
 */
package com.google.android.gms.ads;

/**
 * Stand-in error of a load or a show: the code is not kept, only the message is read.
 */
public class AdError {
    private final String mMessage;

    public AdError(int code, String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}
