/*
 * Walks a user whose account is stored locally through a password reset in three stages: request a
 * verification code for the stored email, verify that code with an unlock command, then open the
 * set-password screen. Each network step reports through an SLoginApi.EventHandler. Its success
 * path posts mRunnableUiDelay on mHandler after a short pause, and the runnable reads the state
 * flags to pick the next stage. update relabels the single action button and toggles field
 * visibility from the same flags. The activity's result starts at 2 and becomes 1 only once the
 * new password is confirmed, and the static launcher forwards that 1 to the caller.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SFindLocalPwdActivity extends SActivityBase {
    private static final String TAG = "SFindLocalPwdActivity";
    private static final boolean DEBUG = false;

    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;
    private SHandler mHandler;

    /**
     * True after a code was sent and the screen moved to code entry; from then on findPassword
     * verifies the code instead of requesting one.
     */
    private boolean mVcodeGot;
    /**
     * True while the set-password screen is open or may be reopened; it makes a button tap
     * relaunch that screen and lets mResultCallback act on its result.
     */
    private boolean mWaitingResetResult;
    /**
     * Blocks the action button while a confirmation label is shown and a delayed step is pending,
     * so a second tap cannot start a duplicate request.
     */
    private boolean mUiDelaying;
    /**
     * Set once the password screen returned 1; the next delayed run then finishes the activity.
     */
    private boolean mResetDone;

    /**
     * Advances the flow after each success pause, deciding by the flags. With mResetDone set it
     * finishes. With only mVcodeGot set, which is reached after verification, it locks the code
     * field and opens the password screen. With neither set it enters code entry. Clearing
     * mUiDelaying re-enables the button.
     */
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mResetDone)
                finish();
            else if (mVcodeGot) {
                mWaitingResetResult = true;
                mResetDone = false;
                EditText et = findViewById(R.id.slib_flpw_ste_vcode);
                et.setEnabled(false);
                mUiDelaying = false;
                SPasswordActivity.goSetPassword(SFindLocalPwdActivity.this, mResultCallback);
            } else {
                mVcodeGot = true;
                mWaitingResetResult = false;
                mResetDone = false;
                EditText ste = findViewById(R.id.slib_flpw_ste_email);
                TextView tv = findViewById(R.id.slib_flpw_tv_email);
                // The email is copied into the read-only view because verifyVcode later reads it
                // from there, so the code is verified against the address it was sent to.
                tv.setText(ste.getText().toString());
                update();
                mUiDelaying = false;
                EditText et = findViewById(R.id.slib_flpw_ste_vcode);
                et.requestFocus();
            }
        }
    };

    /**
     * Only resultCode 1 while a reset is awaited counts as success: it marks the reset, sets this
     * activity's result to 1 and schedules the runnable, which finishes 2000 ms later. Any other
     * code leaves the flags unchanged, so the button can reopen the password screen. A result that
     * arrives when no reset is awaited closes this activity.
     */
    private final SResultCallback mResultCallback = (resultCode, data) -> {
        if (mWaitingResetResult) {
            if (resultCode == 1) {
                mWaitingResetResult = false;
                mUiDelaying = true;
                mResetDone = true;
                // Dropping any pending step first keeps at most one delayed runnable scheduled.
                if (mHandler != null) {
                    mHandler.removeCallbacks(mRunnableUiDelay);
                    mHandler = null;
                }
                setResult(1);
                mHandler = new SHandler();
                mHandler.postDelayed(mRunnableUiDelay, 2000);
            }
        } else
            finish();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_find_local_pass);

        mVcodeGot = false;
        mWaitingResetResult = false;
        mResetDone = false;

        ViewGroup viewGroup = findViewById(R.id.slib_flpw_lay_frame);
        mWaitingWindow = new SWaitingWindow(viewGroup, 1);

        mTipView = findViewById(R.id.slib_flpw_stv_err);

        View ib = findViewById(R.id.slib_flpw_sib_back);
        ib.setOnClickListener(view -> finish());

        View b = findViewById(R.id.slib_flpw_stb_reset_pass);
        b.setOnClickListener(view -> {
            if (!mUiDelaying)
                findPassword();
        });

        // 2 is the default result and stays in place if the user backs out before a reset
        // completes.
        setResult(2);
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        update();
    }

    @Override
    public void onPause() {
        // Closes the waiting overlay and releases the tip view whenever the screen leaves the
        // foreground.
        if (mWaitingWindow != null)
            mWaitingWindow.close();

        super.onPause();

        overridePendingTransition(0, R.anim.anim_activity_out_to_left);

        if (mTipView != null)
            mTipView.release();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending delayed step so it cannot touch views or call finish after
        // destruction.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }

        super.onDestroy();
    }

    private void update() {
        String s;
        EditText ste;
        TextView tv;
        View lay;
        // mResetDone is checked first and only swaps the label, so the reset-done state keeps the
        // code-entry layout.
        if (mResetDone)
            s = getString(R.string.slib_login_reset_passwd_done);
        else if (mVcodeGot) {
            ste = findViewById(R.id.slib_flpw_ste_email);
            ste.setVisibility(View.GONE);
            tv = findViewById(R.id.slib_flpw_tv_email);
            tv.setVisibility(View.VISIBLE);
            lay = findViewById(R.id.slib_flpw_lay_vocde);
            lay.setVisibility(View.VISIBLE);
            s = getString(R.string.slib_login_reset_passwd);
        } else {
            ste = findViewById(R.id.slib_flpw_ste_email);
            ste.setVisibility(View.VISIBLE);
            tv = findViewById(R.id.slib_flpw_tv_email);
            tv.setVisibility(View.GONE);
            lay = findViewById(R.id.slib_flpw_lay_vocde);
            lay.setVisibility(View.GONE);
            s = getString(R.string.slib_login_get_vcode);
        }
        TextView b = findViewById(R.id.slib_flpw_stb_reset_pass);
        b.setText(s);
    }

    private void findPassword() {
        // Routes a tap by stage: reopen the password screen, verify the code, or request a code.
        if (mWaitingResetResult)
            SPasswordActivity.goSetPassword(SFindLocalPwdActivity.this, mResultCallback);
        else if (mVcodeGot)
            verifyVcode();
        else
            getVcode();
    }

    private void getVcode() {
        // Clearing every flag makes a fresh request always restart from the first stage.
        mVcodeGot = false;
        mWaitingResetResult = false;
        mResetDone = false;
        mUiDelaying = false;

        EditText ste = findViewById(R.id.slib_flpw_ste_email);
        String email = ste.getText().toString();
        if (!SText.validEmailAddr(email)) {
            ste.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        // The address must equal the email in the locally loaded SUserAcc; any other well-formed
        // address is rejected before a network call.
        SUserAcc acc = new SUserAcc();
        acc.load();
        if (!email.equals(acc.email)) {
            ste.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_wrong_email, "");
            return;
        }

        TextView b = findViewById(R.id.slib_flpw_stb_reset_pass);
        b.setText(getString(R.string.slib_login_getting_vcode));
        // The waiting window is opened after the request is issued, and both handlers close it.
        SLoginApi.getVcode(this, email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String url) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int code, String msg) {
                mWaitingWindow.close();

                TextView b = findViewById(R.id.slib_flpw_stb_reset_pass);
                b.setText(getString(R.string.slib_login_get_vcode));
                int resId = SLoginApi.getErrorMsgRes(code);
                // A 0 from getErrorMsgRes means there is no specific message, so the generic
                // failure string is shown.
                if (resId == 0)
                    resId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SFindLocalPwdActivity.this, mTipView, resId, code + ":" + msg);
            }
        });

        String waitingMsg =  getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, waitingMsg);
    }

    private void getVcodeDone() {
        mUiDelaying = true;
        TextView b = findViewById(R.id.slib_flpw_stb_reset_pass);
        b.setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        // After 2000 ms the runnable sees mVcodeGot still false and switches to code entry.
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void verifyVcode() {
        TextView tv = findViewById(R.id.slib_flpw_tv_email);
        String email = tv.getText().toString();
        EditText ete = findViewById(R.id.slib_flpw_ste_vcode);
        String vcode = ete.getText().toString();
        // Only emptiness is checked here; whether the code is correct is decided by the productCmd
        // response.
        if (vcode.isEmpty()) {
            ete.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        TextView b = findViewById(R.id.slib_flpw_stb_reset_pass);
        b.setText(getString(R.string.slib_login_verifying_info));
        // Sends the "UNLCK" command with the email, the code and a new 12-character random string
        // on each attempt.
        SLoginApi.productCmd(this, email, vcode, "UNLCK", SText.getRandomString(12), new SLoginApi.EventHandler() {
            @Override
            public void onDone(String url) {
                findPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int code, String msg) {
                mWaitingWindow.close();

                TextView b = findViewById(R.id.slib_flpw_stb_reset_pass);
                b.setText(getString(R.string.slib_login_reset_passwd));
                SLoginApi.showError(SFindLocalPwdActivity.this, mTipView, R.string.slib_login_verifying_info_fail, code + ":" + msg);
            }
        });

        String waitingMsg =  getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, waitingMsg);
    }

    private void findPassDone() {
        mUiDelaying = true;
        TextView b = findViewById(R.id.slib_flpw_stb_reset_pass);
        b.setText(getString(R.string.slib_login_verifying_info_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        // The pause is 1000 ms here; mVcodeGot is already true, so the runnable opens the password
        // screen.
        mHandler.postDelayed(mRunnableUiDelay, 1000);
    }

    /**
     * Does nothing for a null activity. When this screen ends with 1, the caller also sets result
     * 1 and finishes, so success propagates one level up.
     */
    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, SFindLocalPwdActivity.class);
            activity.startActivityForResult(intent, (resultCode, data) -> {
                if (resultCode == 1) {
                    activity.setResult(1);
                    activity.finish();
                }
            });
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String msg) {
        // DEBUG is constant false, so log calls never write anything.
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
