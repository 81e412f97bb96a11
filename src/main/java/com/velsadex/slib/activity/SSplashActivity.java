/*
 * Shows a fullscreen splash with a slogan image chosen by language, then closes it when a
 * countdown runs out or, after a short lockout, when the body is tapped. On each resume, when the
 * app's special requirement is "CHNGVN", a welcome or policy-changed dialog may appear first.
 * Accepting that dialog starts the countdown, and declining it finishes with RESULT_CODE_CLOSE.
 * The countdown is a runnable that reposts itself on mHandler once per tick, and pausing cancels
 * it and resets both counters. Closing either finishes at once or waits for a password check to
 * return.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SWelcomeDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SSplashActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SSplashActivity";
    /**
     * Counted in ticks, not time units: the runnable closes the splash on its 15th run.
     */
    private static final int MAX_COUNTDOWN_TIME = 15;
    /**
     * The body tap stays ignored until the runnable has run 5 times.
     */
    private static final int MAX_DISABLE_TIME = 5;
    /**
     * Delay passed to postDelayed for every tick, including the first one posted by begin().
     */
    private static final int TIME_TICK = 100;

    private SHandler mHandler;
    private int mCountdownTime = MAX_COUNTDOWN_TIME;
    private int mDisableTime = MAX_DISABLE_TIME;
    /**
     * Lets close() act once, so the tap and the countdown reaching zero cannot both finish or both
     * launch a password check; onPause does not reset it.
     */
    private boolean mClosed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These base-class flags are assigned before super.onCreate runs.
        fullscreen = true;
        disableBackKey = true;
        permissionUnforced = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_splash);

        SConfigsBase.setLastShowAdTime(-1);

        // Until mDisableTime reaches 0, taps do nothing.
        findViewById(R.id.slib_spa_lay_body).setOnClickListener(view -> {
            if (mDisableTime <= 0) close();
        });

        ImageView imageView = findViewById(R.id.slib_spa_iv_ad_slogan);
        String lang = SAppInfo.getLang();
        log("LANG: " + lang);
        // Codes match exactly and case-sensitively, so "pt-pt" and "pt-br" share one image, while
        // any unlisted value such as "en-us" gets the default image.
        switch (lang) {
            case "zh-cn":
                imageView.setImageResource(R.drawable.img_ad_slogan_cn);
                break;
            case "zh-tw":
                imageView.setImageResource(R.drawable.img_ad_slogan_tw);
                break;
            case "ja-jp":
                imageView.setImageResource(R.drawable.img_ad_slogan_jp);
                break;
            case "ko-kr":
                imageView.setImageResource(R.drawable.img_ad_slogan_ko);
                break;
            case "ar":
                imageView.setImageResource(R.drawable.img_ad_slogan_ar);
                break;

            case "ru-ru":
                imageView.setImageResource(R.drawable.img_ad_slogan_ru);
                break;
            case "fr-fr":
                imageView.setImageResource(R.drawable.img_ad_slogan_fr);
                break;
            case "de-de":
                imageView.setImageResource(R.drawable.img_ad_slogan_de);
                break;
            case "es-es":
                imageView.setImageResource(R.drawable.img_ad_slogan_es);
                break;
            case "pt-pt":
            case "pt-br":
                imageView.setImageResource(R.drawable.img_ad_slogan_pt);
                break;

            case "in-id":
                imageView.setImageResource(R.drawable.img_ad_slogan_id);
                break;
            case "tl-ph":
                imageView.setImageResource(R.drawable.img_ad_slogan_tl);
                break;
            case "ms-my":
                imageView.setImageResource(R.drawable.img_ad_slogan_ms);
                break;
            case "th-th":
                imageView.setImageResource(R.drawable.img_ad_slogan_th);
                break;
            default:
                imageView.setImageResource(R.drawable.img_ad_slogan);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A true result means a dialog is up and begin() is deferred to its callback. With
        // newStamp 0, the policy-changed branch needs a stored timestamp below 0, so normally only
        // the first-run welcome dialog can appear here.
        if (privacyPolicyDlgCheck(0)) {
            return;
        }
        begin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_fade_in,
                R.anim.anim_activity_fade_out);

        // Cancelling the pending tick and resetting both counters makes a resumed splash count the
        // full 15 ticks again and re-arms the tap lockout.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mCountdownTime = MAX_COUNTDOWN_TIME;
            mDisableTime = MAX_DISABLE_TIME;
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

    /**
     * Returns true only when a dialog was shown. The first run shows the welcome text; later runs
     * show the changed text when newStamp exceeds the stored timestamp. On accept, a first run
     * stores the current epoch time, while a later run stores newStamp, and then the countdown
     * begins.
     */
    private boolean privacyPolicyDlgCheck(int newStamp) {
        String special_req = SAppInfo.getSpecialReq(this);
        log("Special_Req is " + special_req);
        if (special_req.equals("CHNGVN")) {
            int resId = 0;
            if (!SConfigsBase.isWelcomePolicyDlgShown()) {
                resId = R.string.slib_chn_gvn_req_welcome_msg;
            } else if (newStamp > SConfigsBase.getPrivacyPolicyTimestamp()) {
                resId = R.string.slib_chn_gvn_req_pp_changed_msg;
            }
            if (resId != 0) {
                SWelcomeDlg.showDialog(this, getString(resId), accepted -> {
                    if (accepted) {
                        if (!SConfigsBase.isWelcomePolicyDlgShown()) {
                            SConfigsBase.setWelcomePolicyDlgShown(true);
                            SConfigsBase.setPrivacyPolicyTimestamp(SDateTime.getEpochTime());
                        } else {
                            // Checked again inside the callback, so the stored timestamp only ever
                            // moves forward.
                            if (newStamp > SConfigsBase.getPrivacyPolicyTimestamp()) {
                                SConfigsBase.setPrivacyPolicyTimestamp(newStamp);
                            }
                        }
                        begin();
                    } else {
                        setResult(RESULT_CODE_CLOSE);
                        finish();
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Records the splash time and posts the first tick. The handler is created on demand because
     * onPause sets it to null.
     */
    private void begin() {
        SConfigsBase.setLastShowSplashTime(SDateTime.getEpochTime());
        if (mHandler == null) {
            mHandler = new SHandler();
        }
        mHandler.postDelayed(mRunnable, TIME_TICK);
    }

    protected void close() {
        if (mClosed) return;
        mClosed = true;
        // Finishes directly when protection is off or no password is set; otherwise it finishes
        // after the password activity returns, whatever the result code.
        if (!SConfigsBase.needPasswordProtection() || SConfigsBase.getPassword().isEmpty()) {
            finish();
        } else {
            SPasswordActivity.startCheckPassword(this, (resultCode, data) -> finish());
        }
    }

    // Counts down once per tick; the body tap is enabled once mDisableTime reaches zero
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: runs 1–5 bring mDisableTime from 5 to 0, and run 15 brings mCountdownTime to
            // 0 and calls close() without reposting.
            mCountdownTime--;
            if (mDisableTime > 0) mDisableTime--;
            if (mCountdownTime <= 0) {
                close();
            } else {
                // mHandler is non-null here because onPause removes this callback before setting
                // it to null.
                mHandler.postDelayed(mRunnable, TIME_TICK);
            }
        }
    };

    /**
     * A null activity is ignored, so no splash starts and the callback is never invoked.
     */
    static void start(SActivityBase activity, SResultCallback callback) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, SSplashActivity.class), callback);
        }
    }

    private static void log(String message) {
    }
}
