/*
 * Stand-in for the Tencent GDT ad SDK, which no registry here serves: only the members this project
 * calls. It never has an ad: every fetch reports onNoAD.
 */
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

/**
 * Stand-in listener of a splash ad's life; with this stand-in only onNoAD is ever called.
 */
public interface SplashADListener {
    void onADDismissed();

    void onNoAD(AdError error);

    void onADPresent();

    void onADClicked();

    void onADTick(long millisUntilFinished);

    void onADExposure();

    void onADLoaded(long expireTimestamp);
}
