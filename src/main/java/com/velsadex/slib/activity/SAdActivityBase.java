/*
 * Runs a full-screen ad screen with a countdown. onCreate builds the layout, keeps one of two skip
 * views, and has the subclass load an ad whose unit id comes from manifest metadata. onResume or a
 * permission result starts a one-second SHandler tick that counts down and calls showAd at zero,
 * while body taps call showAd early once the disable period is over. showAd stops the tick, and
 * close leaves the screen, going through a password check when one is configured.
 */
package com.velsadex.slib.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SProbability;

public abstract class SAdActivityBase extends SActivityBase {
    private static final String TAG = "SAdActivityBase";
    private static final boolean DEBUG = true;

    public static final String EXTRA_PATTERN_ID = "EXTRA_PATTERN_ID";

    protected ViewGroup layContainer;
    protected FrameLayout frmContainer;
    protected TextView vSkip;

    /**
     * Ticks before showAd runs on its own, and ticks during which body taps are ignored; onPause
     * resets both to these defaults.
     */
    private static final int DEF_COUNTDOWN_TIME = 6;
    private static final int DEF_DISABLE_TIME = 1;
    private int mCountdownTime = DEF_COUNTDOWN_TIME;
    private int mDisableTime = DEF_DISABLE_TIME;
    private SHandler mHandler;
    private boolean mClosed = false;
    /**
     * Each run is one tick. With the defaults, after the first tick mCountdownTime is 5 and
     * mDisableTime is 0, so body taps work from then on; the sixth tick, about six seconds after
     * begin, brings mCountdownTime to 0 and calls showAd instead of reposting.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {
            mCountdownTime -= 1;
            if (mDisableTime > 0) {
                mDisableTime -= 1;
            }
            if (mCountdownTime <= 0) {
                showAd();
            } else {
                mHandler.postDelayed(mRunnable, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These base-class flags are set before super.onCreate so they are already in place while
        // the base class's onCreate runs.
        fullscreen = true;
        disableBackKey = true;
        permissionUnforced = true;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_ad);
        layContainer = findViewById(R.id.slib_aad_lay_ad_container);
        frmContainer = findViewById(R.id.slib_aad_frm_ad_container);
        // Only one of the two skip views is kept; the other is set GONE so they never show
        // together. The kept one starts invisible and disabled.
        if (SProbability.hit(55)) {
            vSkip = findViewById(R.id.slib_aad_stb_skip1);
            findViewById(R.id.slib_aad_stb_skip2).setVisibility(View.GONE);
        } else {
            vSkip = findViewById(R.id.slib_aad_stb_skip2);
            findViewById(R.id.slib_aad_stb_skip1).setVisibility(View.GONE);
        }
        vSkip.setVisibility(View.INVISIBLE);
        vSkip.setEnabled(false);

        // getMetaAdUnitId returns null unless overridden, and getUnitId turns that into an empty
        // string, so such subclasses get loadAd("").
        loadAd(getUnitId(getMetaAdUnitId()));

        findViewById(R.id.slib_aad_lay_body).setOnClickListener(v -> {
            if (mDisableTime <= 0) {
                showAd();
            }
        });

        ImageView ivSlogan = findViewById(R.id.slib_aad_iv_ad_slogan);
        String lang = SAppInfo.getLang();
        log("LANG: " + lang);
        // Picks the slogan image by the language code from SAppInfo.getLang; any code not listed,
        // including other regional variants of a listed language, gets the default image.
        switch (lang) {
            default:
                ivSlogan.setImageResource(R.drawable.img_ad_slogan);
                break;
            case "ja-jp":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_jp);
                break;
            case "ru-ru":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_ru);
                break;
            case "pt-br":
            case "pt-pt":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_pt);
                break;
            case "ko-kr":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_ko);
                break;
            case "de-de":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_de);
                break;
            case "es-es":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_es);
                break;
            case "ar":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_ar);
                break;
            case "fr-fr":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_fr);
                break;
            case "zh-cn":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_cn);
                break;
            case "zh-tw":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_tw);
                break;
            case "th-th":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_th);
                break;
            case "ms-my":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_ms);
                break;
            case "in-id":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_id);
                break;
            case "tl-ph":
                ivSlogan.setImageResource(R.drawable.img_ad_slogan_tl);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isOnResumeFinished) return;

        begin();
    }

    @Override
    protected void onPause() {
        super.onPause();

        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);

        // Cancels the pending tick and resets both counters, so returning through onResume starts
        // the full countdown again instead of continuing where it stopped.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mCountdownTime = DEF_COUNTDOWN_TIME;
            mDisableTime = DEF_DISABLE_TIME;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        disableBackKey = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        SPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);

        // The countdown also starts once a permission request completes, after SPermissions has
        // handled the result.
        begin();
    }

    private void begin() {
        if (mHandler == null) {
            mHandler = new SHandler();
        }
        mHandler.postDelayed(mRunnable, 1000);
    }

    /**
     * Stops the countdown so the tick cannot call showAd a second time, and clears mClosed so a
     * following close() is not ignored.
     */
    protected void showAd() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        mClosed = false;
    }

    /**
     * Guarded by mClosed, so repeated calls finish the activity at most once until showAd resets
     * the flag. With password protection on and a non-empty password, finishing waits for the
     * password screen's callback, whatever its result code.
     */
    protected void close() {
        if (mClosed) return;
        mClosed = true;
        if (SConfigsBase.needPasswordProtection() && !SConfigsBase.getPassword().isEmpty()) {
            SPasswordActivity.startCheckPassword(this, (resultCode, data) -> finish());
        } else {
            finish();
        }
    }

    /**
     * Looks metaKey up in this package's manifest metadata. Returns an empty string when metaKey
     * is null or empty, the metadata or key is missing, the value is one character or shorter, or
     * the package lookup fails. One leading "T" is dropped: a value "Tabc" yields "abc", while
     * "abc" is returned unchanged.
     */
    private String getUnitId(String metaKey) {
        if (metaKey != null && !metaKey.isEmpty()) {
            ApplicationInfo ai;
            try {
                ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String unitId = ai.metaData != null ? ai.metaData.getString(metaKey) : null;
                if (unitId != null && unitId.length() > 1) {
                    if (unitId.indexOf("T") == 0) {
                        unitId = unitId.substring(1);
                    }
                    log("unitId: " +  "***");
                    return unitId;
                }
            } catch (PackageManager.NameNotFoundException e) {
                log(e.getMessage());
            }
        }
        return "";
    }

    /**
     * Subclasses return the metadata key holding their ad unit id; the default null yields an
     * empty id.
     */
    protected String getMetaAdUnitId() {
        return null;
    }

    protected abstract void loadAd(String unitId);

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}
