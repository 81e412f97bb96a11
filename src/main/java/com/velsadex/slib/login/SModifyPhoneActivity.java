/*
 * Runs a two-step screen for setting a new password on the stored account, using one button whose
 * meaning depends on mVcodeGot. The first click asks SLoginApi for a verification code for the
 * account's email. On success, getVcodeDone posts mRunnableUiDelay, which two seconds later
 * reveals the code and password fields. The next click validates those fields, hashes the password
 * with SEncryption.md5 and calls SLoginApi.setPassword; on success the same runnable now sees
 * mVcodeGot true and finishes the activity. mUiDelaying drops button clicks while a delayed step
 * is pending, and onDestroy removes the runnable so it cannot fire afterwards.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyPhoneActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SModifyPhoneActivity";

    private static void log(String msg) {
    }

    /**
     * Filled by load() in onCreate; its id and token decide whether the screen stays open, and its
     * email is where the code is requested and what update shows.
     */
    private final SUserAcc mUserAcc = new SUserAcc();

    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;

    /**
     * Stays false until a code request has succeeded and the two-second delay has run; it chooses
     * the branch in update, modifyPassword and mRunnableUiDelay.
     */
    private boolean mVcodeGot;

    /**
     * Opens this screen through the base class's startActivityForResult with no callback and plays
     * the slide-in animation; a null activity is ignored.
     */
    public static void startActivityForResult(final SActivityBase activity) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, SModifyPhoneActivity.class), null);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_mpho_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_modify_phone);

        mUserAcc.load();

        mVcodeGot = false;

        ViewGroup rootLayout = findViewById(R.id.slib_mpho_lay_frame);
        mWaitingWindow = new SWaitingWindow(rootLayout, 1);
        mTipView = findViewById(R.id.slib_mpho_stv_err);

        // An account with id <= 0 or a null or empty token ends the screen at once, before any
        // click listener is attached.
        if ((mUserAcc.id <= 0) || (mUserAcc.token == null) || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_mpho_sib_back).setOnClickListener(view -> finish());
        // Clicks are ignored while mUiDelaying is true, that is from a successful server reply
        // until the delayed runnable has handled it.
        findViewById(R.id.slib_mpho_stb_modify_pass).setOnClickListener(view -> { if (!mUiDelaying) modifyPassword(); });

        // Result code 2 is set here and nothing in this class replaces it.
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

        // Runs on every resume so visibility and the button label always match mVcodeGot.
        update();
    }

    @Override
    public void onPause() {
        // The waiting window is closed whenever the screen leaves the foreground, so it does not
        // stay open over a paused activity.
        if (mWaitingWindow != null)
            mWaitingWindow.close();
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);

        if (mTipView != null)
            mTipView.release();
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable keeps it from calling update or finish after the activity
        // is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the code, password and repeat rows only once mVcodeGot is true and switches the button
     * label to match; the email label always shows mUserAcc.email, which modifyPass later reads
     * back.
     */
    private void update() {
        String btnTxt;
        if (mVcodeGot) {
            findViewById(R.id.slib_mpho_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpho_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpho_lay_repeat).setVisibility(View.VISIBLE);

            btnTxt = getString(R.string.slib_login_modify_passwd);
        } else {
            findViewById(R.id.slib_mpho_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_mpho_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_mpho_lay_repeat).setVisibility(View.GONE);

            btnTxt = getString(R.string.slib_login_get_vcode);
        }
        ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(btnTxt);
        ((TextView)findViewById(R.id.slib_mpho_tv_email)).setText(mUserAcc.email);
    }

    /**
     * Set by getVcodeDone and modifyPassDone and cleared only by the runnable after the code step,
     * so after a successful password change it stays true until the activity finishes.
     */
    private boolean mUiDelaying;
    private SHandler mHandler;
    /**
     * Runs two seconds after a successful reply: after the code step it sets mVcodeGot, redraws
     * and accepts clicks again; after the password step mVcodeGot is already true, so it closes
     * the screen.
     */
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot) {
                finish();
            } else {
                mVcodeGot = true;
                update();
                mUiDelaying = false;
            }
        }
    };

    private void modifyPassword() {
        if (mVcodeGot) {
            modifyPass();
        } else {
            getVcode();
        }
    }

    private void getVcode() {
        // Resetting both flags keeps a repeated request in the code branch and leaves clicks
        // accepted until a reply arrives.
        mVcodeGot = false;
        mUiDelaying = false;

        String btnTxt = getString(R.string.slib_login_getting_vcode);
        ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(btnTxt);

        // The waiting window opens after the request is issued, and each callback closes it, so
        // onDone and onError are the only ways out of the wait state.
        SLoginApi.getVcode(this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String txt) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                mWaitingWindow.close();

                String btnTxt = getString(R.string.slib_login_get_vcode);
                ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(btnTxt);

                // A result of 0 means the code has no specific message, so the generic failure
                // text is shown; for example errCode 7 with errMsg "x" and no mapping shows
                // slib_login_get_vcode_fail with detail "7:x".
                int resId = SLoginApi.getErrorMsgRes(errCode);
                if (resId == 0)
                    resId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SModifyPhoneActivity.this, mTipView, resId, "" + errCode + ":" + errMsg);
            }
        });

        String txt = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, txt);
    }

    private void getVcodeDone() {
        mUiDelaying = true;

        String btnTxt = getString(R.string.slib_login_get_vcode_done);
        ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(btnTxt);

        // Any earlier pending runnable is removed and a fresh SHandler is created, so only one
        // delayed step is ever queued.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void modifyPass() {
        // This label was filled by update from mUserAcc.email.
        String email = ((TextView)findViewById(R.id.slib_mpho_tv_email)).getText().toString();

        EditText et = findViewById(R.id.slib_mpho_ste_vcode);
        String vcode = et.getText().toString();
        // The checks run in order (code, password, repeat). The first one that fails focuses its
        // field, shows the matching message and returns without sending a request.
        if (vcode.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        et = findViewById(R.id.slib_mpho_ste_password);
        String password = et.getText().toString();
        if (password.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        et = findViewById(R.id.slib_mpho_ste_repeat);
        String repeat = et.getText().toString();
        // An empty repeat fails as well as a mismatch; for example, password "abc" with repeat
        // "abd" focuses the repeat field.
        if (repeat.isEmpty() || !repeat.equals(password)) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }

        String p;
        try {
            // Only the MD5 digest, not the typed text, is passed to setPassword.
            p = SEncryption.md5(password);
        }
        catch(Exception e) {
            log("Exception: " + e.getMessage());
            // et still refers to the repeat field here, so a hashing failure focuses that field
            // and reuses the empty-password message.
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        String btnTxt = getString(R.string.slib_login_modifying_passwd);
        ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(btnTxt);

        SLoginApi.setPassword(this, email, p, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String txt) {
                modifyPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                mWaitingWindow.close();
                String btnTxt = getString(R.string.slib_login_modify_passwd);
                ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(btnTxt);
                // A failed change restores the button label and leaves mVcodeGot true, so the next
                // click retries with the same code and fields.
                SLoginApi.showError(SModifyPhoneActivity.this, mTipView, R.string.slib_login_modifying_fail, "" + errCode + ":" + errMsg);
            }
        });

        String txt = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, txt);
    }

    private void modifyPassDone() {
        // Stays true from here on, so no further click reaches modifyPassword before the runnable
        // finishes the activity.
        mUiDelaying = true;

        String btnTxt = getString(R.string.slib_login_modifying_done);
        ((TextView)findViewById(R.id.slib_mpho_stb_modify_pass)).setText(btnTxt);

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }
}
