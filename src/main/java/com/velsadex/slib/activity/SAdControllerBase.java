/*
 * Polls on an SHandler every CHECK_TICK_TIME ms after readyToShow, and once an ad is available and
 * the controller is not paused, shows the notify bar found in the host by the resource id from
 * setup. The bar's callback calls showAd and stops polling. onResume reloads the ad, onPause
 * pauses polling and releases the bar, and finish stops polling.
 */
package com.velsadex.slib.activity;

import android.util.Log;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.widget.SAdNotifyBar;

import java.util.ArrayList;
import java.util.List;

public abstract class SAdControllerBase {
    private static final String TAG = "SAdControllerBase";
    static final boolean DEBUG = false;

    private SActivityBase mHost;
    private int mAdNotifyBarResId;
    private static final int CHECK_TICK_TIME = 2000;
    private SHandler mHandler;

    private boolean mPaused;

    public static String sChannel = "";

    /**
     * While paused or without an ad it reposts itself; with no host, a zero resource id or no bar
     * found, it returns without reposting, which ends polling until readyToShow is called again.
     */
    private final Runnable mCheckReadyRunnable = () -> {
        if (mPaused || !isAdAvailable()) {
            log("check no");
            mHandler.postDelayed(this.mCheckReadyRunnable, CHECK_TICK_TIME);
            return;
        }

        log("check 0");
        if (mHost == null || mAdNotifyBarResId == 0) {
            return;
        }

        log("check 1");
        SAdNotifyBar vNotifyBar = mHost.findViewById(mAdNotifyBarResId);
        if (vNotifyBar != null) {
            log("check 2");
            vNotifyBar.show(result -> {
                if (mHost != null) {
                    // Records the host's package name as an extra on the host's intent before the
                    // ad is shown.
                    mHost.getIntent().putExtra("EXTRA_START_ACTIVITY_FROM", mHost.getApplicationInfo().packageName);
                    showAd(mHost);
                    if (mHandler != null) {
                        mHandler.removeCallbacks(this.mCheckReadyRunnable);
                        mHandler = null;
                    }
                }
            });
        }
    };

    public List<String> getPermissionList() {
        return new ArrayList<>();
    };

    public void setup(SActivityBase host, int adNotifyBarResId) {
        mHost = host;
        mAdNotifyBarResId = adNotifyBarResId;
        mPaused = false;
    }

    public abstract void init();

    public void release() {}

    public void onResume() {
        mPaused = false;
        if (mHost != null) loadAd(mHost);
    }

    public void onPause() {
        mPaused = true;
        if (mHost != null && mAdNotifyBarResId != 0) {
            SAdNotifyBar vNotifyBar = mHost.findViewById(mAdNotifyBarResId);
            if (vNotifyBar != null) vNotifyBar.release();
        }
    }

    /**
     * Cancels any earlier polling chain before starting a new one, so only one chain runs; the
     * first check is posted without delay.
     */
    public void readyToShow() {
        log("readyToShow");
        if (mHandler != null) {
            mHandler.removeCallbacks(mCheckReadyRunnable);
            mHandler = null;
        }

        mHandler = new SHandler();
        mHandler.post(mCheckReadyRunnable);
    }

    public abstract void loadAd(SActivityBase host);
    public abstract boolean isAdAvailable();
    public abstract void showAd(SActivityBase host);

    protected void finish() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCheckReadyRunnable);
            mHandler = null;
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}
