/*
 * Runs a two-step sign-up screen whose single button first requests a verification code for a
 * typed email, then registers that email with a password. getVcode checks the address with
 * SText.validEmailAddr and calls SLoginApi.getVcode. On success, getVcodeDone posts
 * mRunnableUiDelay, which two seconds later fixes the email into a label, reveals the code,
 * password and policy rows, and disables the button until the policy box is ticked. signUp
 * validates the fields, hashes the password with SEncryption.md5 and calls SLoginApi.register. On
 * success it returns result 1 with the email, and the same runnable closes the screen.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SRegisterActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SRegisterActivity";

    private static void log(String msg) {
    }

    /**
     * Extra key under which a successful registration returns the registered email together with
     * result code 1.
     */
    public static final String EXTRA_REGISTER_EMAIL = "EXTRA_REGISTER_EMAIL";

    /**
     * True from a successful server reply until the runnable has handled the code step; clicks are
     * dropped while it is set, and after registration it is never cleared.
     */
    private boolean mUiDelaying;
    private SHandler mHandler;
    /**
     * Fires two seconds after a successful reply. On the code step it sets mVcodeGot before
     * calling setBtnEnabled(false), because setBtnEnabled does nothing while mVcodeGot is false;
     * this leaves the register button disabled until the policy box is ticked. After registration
     * it only finishes the screen.
     */
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot) {
                finish();
            } else {
                mVcodeGot = true;

                setBtnEnabled(false);

                // The label, which signUp later reads, gets whatever the edit field holds at the
                // moment this runs.
                EditText et = findViewById(R.id.slib_reg_ste_email);
                String email = et.getText().toString();
                TextView tv = findViewById(R.id.slib_reg_tv_email);
                tv.setText(email);

                update();
                mUiDelaying = false;

                // reg disabled the box; here it is enabled and cleared, so the user must tick it
                // again to enable the button.
                CheckBox cb = findViewById(R.id.slib_reg_cb_policy);
                cb.setEnabled(true);
                cb.setChecked(false);

                et = findViewById(R.id.slib_reg_ste_vcode);
                et.requestFocus();
            }
        }
    };

    /**
     * Opens the screen through the base class, passing callback to receive the result, and plays
     * the slide-in animation; a null activity is ignored.
     */
    public static void startActivityForResult(final SActivityBase activity, SResultCallback callback) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, SRegisterActivity.class), callback);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Stays false until the code step's delay has run; it picks the branch in update, reg,
     * setBtnEnabled and mRunnableUiDelay.
     */
    private boolean mVcodeGot;

    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_reg_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_register);

        mVcodeGot = false;

        ViewGroup rootLayout = findViewById(R.id.slib_reg_lay_frame);
        mWaitingWindow = new SWaitingWindow(rootLayout, 1);
        mTipView = findViewById(R.id.slib_reg_stv_err);

        findViewById(R.id.slib_reg_sib_back).setOnClickListener(view -> finish());
        CheckBox cb = findViewById(R.id.slib_reg_cb_policy);
        cb.setChecked(false);
        // Each tap makes the register button's enabled state match the tick; during the code step
        // setBtnEnabled ignores it.
        cb.setOnClickListener(v -> {
            CheckBox cb1 = (CheckBox)v;
            setBtnEnabled(cb1.isChecked());
        });
        // While mVcodeGot is false this call changes nothing, so the button stays enabled for the
        // code request.
        setBtnEnabled(false);
        findViewById(R.id.slib_reg_stb_reg).setOnClickListener(view -> { if (!mUiDelaying) reg(); });
        // The terms screen is opened with plain startActivity, so it returns nothing to this
        // activity.
        findViewById(R.id.slib_reg_stb_policy).setOnClickListener(view -> startActivity(new Intent(SRegisterActivity.this, STermsOfUseActivity.class)));

        // Result code 2 stands unless onDone in signUp replaces it with 1 and the email extra.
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

        // Runs on every resume so the visible rows and the button label always match mVcodeGot.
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
        // Removing the pending runnable keeps it from touching views or calling finish after the
        // activity is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Swaps the editable email field for the fixed email label and shows the code, password,
     * repeat and policy rows only when mVcodeGot is true; the button label follows the same flag.
     */
    private void update() {
        String btnTxt;
        if (mVcodeGot) {
            findViewById(R.id.slib_reg_ste_email).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_tv_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_lay_repeat).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_cb_policy).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_stb_policy).setVisibility(View.VISIBLE);
            btnTxt = getString(R.string.slib_register);
        } else {
            findViewById(R.id.slib_reg_ste_email).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_reg_tv_email).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_lay_repeat).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_cb_policy).setVisibility(View.GONE);
            findViewById(R.id.slib_reg_stb_policy).setVisibility(View.GONE);
            btnTxt = getString(R.string.slib_login_get_vcode);
        }
        ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(btnTxt);
    }

    private void reg() {
        // The policy box is disabled on every click before branching, and only mRunnableUiDelay
        // enables it again.
        findViewById(R.id.slib_reg_cb_policy).setEnabled(false);
        if (mVcodeGot) {
            signUp();
        } else {
            getVcode();
        }
    }

    /**
     * Acts only in the password step, pairing the enabled state with the matching background
     * drawable; calls made before the code arrives have no effect.
     */
    private void setBtnEnabled(boolean enabled) {
        if (mVcodeGot) {
            View v = findViewById(R.id.slib_reg_stb_reg);
            v.setEnabled(enabled);
            if (enabled)
                v.setBackgroundResource(R.drawable.xml_login_button);
            else
                v.setBackgroundResource(R.drawable.xml_login_btn_disabled);
        }
    }

    private void getVcode() {
        // Resetting both flags keeps a repeated request in the code branch and leaves clicks
        // accepted until a reply arrives.
        mVcodeGot = false;
        mUiDelaying = false;

        EditText et = findViewById(R.id.slib_reg_ste_email);
        String email = et.getText().toString();
        // An invalid address stops here, with focus on the field and no request sent; the button
        // label stays as it was.
        if (!SText.validEmailAddr(email)) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        String btnTxt = getString(R.string.slib_login_getting_vcode);
        ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(btnTxt);

        // The waiting window opens after the request is issued, and each callback closes it, so
        // onDone and onError are the only ways out of the wait state.
        SLoginApi.getVcode(this, email, false, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String txt) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                mWaitingWindow.close();

                String btnTxt = getString(R.string.slib_login_get_vcode);
                ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(btnTxt);

                // A result of 0 means the code has no specific message, so the generic text is
                // used; for example errCode 7 with errMsg "x" and no mapping shows
                // slib_login_get_vcode_fail with detail "7:x".
                int resId = SLoginApi.getErrorMsgRes(errCode);
                if (resId == 0)
                    resId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SRegisterActivity.this, mTipView, resId, "" + errCode + ":" + errMsg);
            }
        });

        String txt = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, txt);
    }

    private void getVcodeDone() {
        mUiDelaying = true;

        String btnTxt = getString(R.string.slib_login_get_vcode_done);
        ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(btnTxt);

        // Any earlier pending runnable is removed and a fresh SHandler is created, so only one
        // delayed step is ever queued.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void signUp() {
        // Read from the label that mRunnableUiDelay filled, not from the now hidden edit field.
        final String email = ((TextView)findViewById(R.id.slib_reg_tv_email)).getText().toString();

        EditText et = findViewById(R.id.slib_reg_ste_vcode);
        String vcode = et.getText().toString();
        // The checks run in order (code, password, repeat). The first one that fails focuses its
        // field, shows its message and returns without sending a request.
        if (vcode.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        et = findViewById(R.id.slib_reg_ste_password);
        String password = et.getText().toString();
        if (password.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        et = findViewById(R.id.slib_reg_ste_repeat);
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
            // Only the MD5 digest, not the typed text, is passed to register.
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

        String btnTxt = getString(R.string.slib_login_registering);
        ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(btnTxt);

        SLoginApi.register(this, email, p, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String txt) {
                // The result is set before the delayed finish, so the caller receives code 1 with
                // EXTRA_REGISTER_EMAIL holding the label's email in place of the default 2.
                Intent intent = new Intent();
                intent.putExtra(EXTRA_REGISTER_EMAIL, email);
                setResult(1, intent);

                signUpDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String errMsg) {
                mWaitingWindow.close();
                String btnTxt = getString(R.string.slib_register);
                ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(btnTxt);
                // A failed registration restores the button label and leaves mVcodeGot true, so
                // the next click retries with the same fields.
                SLoginApi.showError(SRegisterActivity.this, mTipView, R.string.slib_login_register_fail, "" + errCode + ":" + errMsg);
            }
        });

        String txt = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, txt);
    }

    private void signUpDone() {
        // Stays true from here on, so clicks are ignored until the runnable, now seeing mVcodeGot
        // true, finishes the activity.
        mUiDelaying = true;

        String btnTxt = getString(R.string.slib_login_register_done);
        ((TextView)findViewById(R.id.slib_reg_stb_reg)).setText(btnTxt);

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }
}
