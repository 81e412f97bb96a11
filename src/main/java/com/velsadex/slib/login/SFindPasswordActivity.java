/*
 * Resets an account password by email in two stages: request a verification code, then submit the
 * code with a new password. getVcode and findPass each call SLoginApi, and on success post
 * mRunnableUiDelay after 2000 ms. The runnable uses mVcodeGot to either switch the screen to the
 * code-and-password stage or finish. update derives field visibility and the button label from the
 * same flag, and mUiDelaying blocks taps while a confirmation is shown. The result is set to 2 at
 * creation and not changed anywhere in this class.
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
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SFindPasswordActivity extends SActivityBase {
    private static final String TAG = "SFindPasswordActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_EMAIL = "EXTRA_EMAIL";

    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;
    private SHandler mHandler;

    /**
     * True once a code was sent; the screen then shows the code, password and repeat fields, and a
     * button tap submits the new password.
     */
    private boolean mVcodeGot;
    /**
     * Blocks the action button while a confirmation label is shown and the delayed runnable is
     * pending.
     */
    private boolean mUiDelaying;

    /**
     * The first run after getVcodeDone, with mVcodeGot false, moves to the second stage and
     * re-enables the button. The run after findPassDone, with mVcodeGot true, finishes the
     * activity.
     */
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            if (mVcodeGot)
                finish();
            else {
                mVcodeGot = true;
                EditText ste = findViewById(R.id.slib_fpwd_ste_email);
                TextView tv = findViewById(R.id.slib_fpwd_tv_email);
                // The email is frozen in the read-only view; findPass reads it from there, so the
                // password change targets the address that received the code.
                tv.setText(ste.getText().toString());
                update();
                mUiDelaying = false;
                EditText et = findViewById(R.id.slib_fpwd_ste_vcode);
                et.requestFocus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the value is already in place when the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_fpwd_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_find_pass);

        mVcodeGot = false;

        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.slib_fpwd_lay_frame);
        mWaitingWindow = new SWaitingWindow(viewGroup, 1);

        mTipView = findViewById(R.id.slib_fpwd_stv_err);

        // Runs after setContentView because it writes into the email field of the inflated layout.
        parseIntentExtra();

        View ib = findViewById(R.id.slib_fpwd_sib_back);
        ib.setOnClickListener(view -> finish());

        View b = findViewById(R.id.slib_fpwd_stb_find_pass);
        b.setOnClickListener((view) -> {
            if (!mUiDelaying)
                findPassword();
        });

        // 2 is the default result; the launcher passes no callback, so nothing in this class acts
        // on it.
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

    private void parseIntentExtra() {
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // A missing or null extra yields an empty string, leaving the field blank.
            String email = extra.getString(EXTRA_EMAIL, "");
            EditText ste = findViewById(R.id.slib_fpwd_ste_email);
            ste.setText(email);
        }
    }

    private void update() {
        String s;
        EditText ste;
        TextView tv;
        View lay;
        if (mVcodeGot) {
            ste = findViewById(R.id.slib_fpwd_ste_email);
            ste.setVisibility(View.GONE);
            tv = findViewById(R.id.slib_fpwd_tv_email);
            tv.setVisibility(View.VISIBLE);
            lay = findViewById(R.id.slib_fpwd_lay_vocde);
            lay.setVisibility(View.VISIBLE);
            lay = findViewById(R.id.slib_fpwd_lay_password);
            lay.setVisibility(View.VISIBLE);
            lay = findViewById(R.id.slib_fpwd_lay_repeat);
            lay.setVisibility(View.VISIBLE);
            s = getString(R.string.slib_login_modify_passwd);
        } else {
            ste = findViewById(R.id.slib_fpwd_ste_email);
            ste.setVisibility(View.VISIBLE);
            tv = findViewById(R.id.slib_fpwd_tv_email);
            tv.setVisibility(View.GONE);
            lay = findViewById(R.id.slib_fpwd_lay_vocde);
            lay.setVisibility(View.GONE);
            lay = findViewById(R.id.slib_fpwd_lay_password);
            lay.setVisibility(View.GONE);
            lay = findViewById(R.id.slib_fpwd_lay_repeat);
            lay.setVisibility(View.GONE);
            s = getString(R.string.slib_login_get_vcode);
        }
        TextView b = findViewById(R.id.slib_fpwd_stb_find_pass);
        b.setText(s);
    }

    private void findPassword() {
        // The single button either requests a code or submits the change, depending on the stage.
        if (mVcodeGot)
            findPass();
        else
            getVcode();
    }

    private void getVcode() {
        // Returning to the first stage means a rejected address does not keep the screen in code
        // entry.
        mVcodeGot = false;
        mUiDelaying = false;

        EditText ste = findViewById(R.id.slib_fpwd_ste_email);
        String email = ste.getText().toString();
        if (!SText.validEmailAddr(email)) {
            ste.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_invalid_email, "email:" + email);
            return;
        }

        TextView b = findViewById(R.id.slib_fpwd_stb_find_pass);
        b.setText(getString(R.string.slib_login_getting_vcode));
        SLoginApi.getVcode(this, email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String url) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int code, String msg) {
                mWaitingWindow.close();

                TextView b = findViewById(R.id.slib_fpwd_stb_find_pass);
                b.setText(getString(R.string.slib_login_get_vcode));
                int resId = SLoginApi.getErrorMsgRes(code);
                // A 0 from getErrorMsgRes means there is no specific message, so the generic
                // failure string is used.
                if (resId == 0)
                    resId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SFindPasswordActivity.this, mTipView, resId, code + ":" + msg);
            }
        });

        String waitingMsg =  getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, waitingMsg);
    }

    private void getVcodeDone() {
        mUiDelaying = true;
        TextView b = findViewById(R.id.slib_fpwd_stb_find_pass);
        b.setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        // Any pending step is replaced, so only one runnable is ever scheduled.
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void findPass() {
        TextView tv = findViewById(R.id.slib_fpwd_tv_email);
        String email = tv.getText().toString();
        EditText ete = findViewById(R.id.slib_fpwd_ste_vcode);
        String vcode = ete.getText().toString();
        if (vcode.isEmpty()) {
            ete.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }
        EditText etp = findViewById(R.id.slib_fpwd_ste_password);
        String passwd = etp.getText().toString();
        if (passwd.isEmpty()) {
            etp.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }
        EditText etr = findViewById(R.id.slib_fpwd_ste_repeat);
        String repeat = etr.getText().toString();
        // The repeat field must be non-empty and match exactly; for example "abc1" against "abc1 "
        // fails because no trimming is done.
        if (repeat.isEmpty()|| !repeat.equals(passwd)) {
            etr.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }

        String md5Passwd;
        try {
            // Only the MD5 of the password is sent; if hashing throws, the request is abandoned,
            // an error is shown and focus moves to the repeat field.
            md5Passwd = SEncryption.md5(passwd);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            etr.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + passwd);
            return;
        }

        TextView b = findViewById(R.id.slib_fpwd_stb_find_pass);
        b.setText(getString(R.string.slib_login_modifying_passwd));
        // The server call carries the frozen email, the hashed password and the code; both
        // handlers close the waiting window.
        SLoginApi.setPassword(this, email, md5Passwd, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String url) {
                findPassDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int code, String msg) {
                mWaitingWindow.close();

                TextView b = findViewById(R.id.slib_fpwd_stb_find_pass);
                // On failure the label returns to the submit text and mUiDelaying stays false, so
                // the user can correct the fields and retry.
                b.setText(getString(R.string.slib_login_modify_passwd));
                SLoginApi.showError(SFindPasswordActivity.this, mTipView, R.string.slib_login_modifying_fail, code + ":" + msg);
            }
        });

        String waitingMsg =  getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, waitingMsg);
    }

    private void findPassDone() {
        mUiDelaying = true;
        TextView b = findViewById(R.id.slib_fpwd_stb_find_pass);
        b.setText(getString(R.string.slib_login_modifying_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        // Since mVcodeGot is true, the runnable finishes the activity once the 2000 ms
        // confirmation pause ends.
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Prefills the email through the extra; a null activity does nothing, and no result callback
     * is registered.
     */
    public static void startActivityForResult(SActivityBase activity, String email) {
        if (activity != null) {
            Intent intent = new Intent(activity, SFindPasswordActivity.class);
            intent.putExtra(EXTRA_EMAIL, email);
            activity.startActivityForResult(intent, null);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String msg) {
        // DEBUG is constant false, so log calls never write anything.
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
