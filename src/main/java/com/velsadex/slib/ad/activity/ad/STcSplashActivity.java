/*
 * Shows a full-screen splash ad through the ad SDK's SplashAD and closes itself when the ad is
 * dismissed, fails to load, or no placement id is configured. tryShowAd is the entry point: it
 * checks the system flags and the manifest id, then starts this activity for result. The activity
 * sets result 2 when the id is missing and 1 once the fetch has started. A delayed runnable
 * enables the skip label after 2500 ms. mCanJump ties dismissal to onPause and onResume, so a
 * dismissal that happens while the user is away closes the activity only when they return.
 */
package com.velsadex.slib.ad.activity.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SIgnoreActivityBase;
import com.velsadex.slib.ad.R;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SProbability;

import java.util.Locale;

public class STcSplashActivity extends SIgnoreActivityBase implements SplashADListener {
    private static final String TAG = "STcSplashActivity";
    private static final boolean DEBUG = true;

    private static final String AD_UNIT_ID = "com.velsadex.ad.tc.unitid";
    private static final int MIN_SPLASH_TIME_WHEN_NO_AD = 1500;
    private static final String SKIP_TEXT = "\u70b9\u51fb\u8df3\u8fc7 %d";

    public boolean mCanJump = false;

    private Handler mHandlerDelay = new Handler(Looper.getMainLooper());
    private long mFetchSplashADTime = 0;

    private SplashAD mSplashAD;
    private TextView mSkipView;

    private static void log(String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        fullscreen = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_tc_splash);
        String unitId = getUnitId(this);
        if (unitId.isEmpty()) {
            setResult(2);
            finish();
            return;
        }
        ViewGroup containerSplash = (ViewGroup) findViewById(R.id.slib_tspa_lay_container);
        // Chooses at random, through SProbability.hit(55), between two skip labels placed in the
        // layout.
        if (SProbability.hit(55))
            mSkipView = (TextView) findViewById(R.id.slib_tspa_stb_skip1);
        else
            mSkipView = (TextView) findViewById(R.id.slib_tspa_stb_skip2);
        mSkipView.setVisibility(View.VISIBLE);
        // The skip label stays disabled until mRunnable enables it 2500 ms later.
        mSkipView.setEnabled(false);
        fetchSplashAD(this, containerSplash, mSkipView, unitId, this);
        // The no-argument Handler binds to the current thread's looper, which in onCreate is the
        // main thread.
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 2500);
        setResult(1);
    }

    private void fetchSplashAD(Activity activity, ViewGroup container,
                               View skipContainer, String posId, SplashADListener adListener) {
        // 记录拉取广告的时间
        mFetchSplashADTime = System.currentTimeMillis();
        mSplashAD = new SplashAD(activity, skipContainer, posId, adListener, 0);
        mSplashAD.fetchAndShowIn(container);
    }

    /**
     * 广告展示回调
     */
    @Override
    public void onADPresent() {
        log("SplashADPresent");
        SConfigsBase.setLastShowAdTime(SDateTime.getEpochTime());
    }

    /**
     * 广告被点击回调
     */
    @Override
    public void onADClicked() {
        log("SplashADClicked clickUrl: "
                + (mSplashAD.getExt() != null ? mSplashAD.getExt().get("clickUrl") : ""));
    }

    private Handler mHandler;
    /**
     * Clearing mHandler after the run lets onDestroy skip removing a callback that has already
     * fired.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mSkipView.setEnabled(true);
            mHandler = null;
        }
    };

    /**
     * 广告倒计时回调
     *
     * @param millisUntilFinished 剩余毫秒数
     */
    @Override
    public void onADTick(long millisUntilFinished) {
        log("SplashADTick " + millisUntilFinished + "ms");
        // The countdown rounds to the nearest second. For example, 2499 ms shows 2 and 2500 ms
        // shows 3, because Math.round(2.5f) is 3.
        String skipPrefix = getString(R.string.slib_skip) + " ";
        String text = skipPrefix + String.format(Locale.getDefault(), "%d",
                Math.round(millisUntilFinished / 1000f));
        mSkipView.setText(text);
    }

    /**
     * 广告曝光回调
     */
    @Override
    public void onADExposure() {
        log("SplashADExposure");
    }

    /**
     * 广告预加载成功回调
     */
    @Override
    public void onADLoaded(long expireTimestamp) {
        log("SplashADFetch"
                + " expireTimestamp: "
                + expireTimestamp
                + ", eCPMLevel = "
                + mSplashAD.getECPMLevel());
    }

    @Override
    public void onADDismissed() {
        log("SplashADDismissed");
        next();
    }

    @Override
    public void onNoAD(AdError error) {
        log(String.format(Locale.getDefault(), "LoadSplashADFail, eCode=%d, errorMsg=%s",
                error.getErrorCode(),
                error.getErrorMsg()));
        // Keeps the splash on screen for at least MIN_SPLASH_TIME_WHEN_NO_AD. A failure after 400
        // ms waits 1100 ms more; a failure after 1500 ms or later closes at once.
        long alreadyDelay = (System.currentTimeMillis() - mFetchSplashADTime);
        long shouldDelay = alreadyDelay > MIN_SPLASH_TIME_WHEN_NO_AD ? 0 : MIN_SPLASH_TIME_WHEN_NO_AD
                - alreadyDelay;

        mHandlerDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, shouldDelay);
    }

    /**
     * The first call only arms mCanJump, and the second call finishes. A dismissal while paused
     * therefore waits for the next onResume.
     */
    private void next() {
        if (mCanJump) {
            finish();
        } else {
            mCanJump = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mCanJump is true here when the ad was dismissed while the activity was paused, so the
        // activity closes now. Otherwise it is armed for a later dismissal.
        if (mCanJump) {
            next();
        }
        mCanJump = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCanJump = false;
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
        // Drops a pending no-ad finish so it cannot run after destruction.
        mHandlerDelay.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes Back and Home so these keys do not leave the splash while the ad is up.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads the manifest metadata entry under AD_UNIT_ID and drops its first character, so "x123"
     * gives "123". It returns an empty string when the entry is absent or only one character long,
     * or when the package lookup fails.
     */
    private static String getUnitId(SActivityBase activity) {
        String result = "";

        try {
            ApplicationInfo info =
                    activity.getPackageManager().getApplicationInfo(
                            activity.getPackageName(), PackageManager.GET_META_DATA);
            String unitId = info.metaData.getString(AD_UNIT_ID);
            if (unitId != null && unitId.length() > 1) {
                result = unitId.substring(1);
                log("unitId: ***");
            }
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
        }
        return result;
    }

    public static boolean tryShowAd(SActivityBase activity, String sysFlags) {
        if (activity == null)
            return false;

        // Ads are allowed only when the flags contain 'T' or 'H'. For example, "AH" passes, while
        // "AB", "" and null return false.
        if (sysFlags == null
                || sysFlags.isEmpty()
                || (sysFlags.indexOf('T') < 0 && sysFlags.indexOf('H') < 0)) {
            log("SAdActivity SYS Not allow TC ads");
            return false;
        }

        boolean canSplash = !getUnitId(activity).isEmpty();
        if (canSplash) {
            log("SAdActivity start TC ads");
            Intent intent = new Intent(activity, STcSplashActivity.class);
            // The caller matches request code 10002 in onActivityResult and gets result 1 or 2.
            activity.startActivityForResult(intent, 10002);
            activity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        }

        return canSplash;
    }
}
