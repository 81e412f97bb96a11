/*
 * Lets a signed-in user set a new password after proving access to the account's email with a
 * code. One button drives two states held in mVcodeGot. The first press asks SLoginApi to send a
 * code to the stored email, and after success and a 2000 ms pause the code, password and repeat
 * fields appear. The next press checks those inputs and submits them. Each success shows a result
 * text, blocks presses through mUiDelaying and posts mRunnableUiDelay, which either reveals the
 * fields or finishes the activity.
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

public class SModifyPasswordActivity extends SActivityBase {
    private static final String TAG = "SModifyPasswordActivity";
    private static final boolean DEBUG = false;
    private static void log(String log) {
    }

    /**
     * Loaded from storage in onCreate; only its id, token and email are read here, and it is never
     * saved.
     */
    private final SUserAcc mUserAcc = new SUserAcc();
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    private boolean mVcodeGot;

    /**
     * True while a success text is shown and the next step is pending; the button ignores presses
     * until the runnable clears it or finishes.
     */
    private boolean mUiDelaying;
    private SHandler mHandler;
    // Moves on to the next step once the result text has been shown for a while
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            // The first run, after the code is sent, reveals the input fields; the run after the
            // password change closes the activity.
            if (mVcodeGot) {
                finish();
            } else {
                mVcodeGot = true;
                update();
                mUiDelaying = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_mpwd_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_modify_pass);

        mUserAcc.load();
        mVcodeGot = false;

        ViewGroup lay = findViewById(R.id.slib_mpwd_lay_frame);
        mWaitingWindow = new SWaitingWindow(lay, 1);

        mTipView = findViewById(R.id.slib_mpwd_stv_err);

        // An account with no positive id or an empty token closes at once, and the button listener
        // is never attached.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        View sib = findViewById(R.id.slib_mpwd_sib_back);
        sib.setOnClickListener(view -> finish());

        View stb = findViewById(R.id.slib_mpwd_stb_modify_pass);
        stb.setOnClickListener(view -> {
            if (!mUiDelaying)
                modifyPassword();
        });

        // Result code 2 goes back to the caller whenever this activity finishes, since nothing
        // here changes it.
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
        // Redraws on every resume so the fields and label always match mVcodeGot.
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
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }

        super.onDestroy();
    }

    private void update() {
        String text = null;
        // The code, password and repeat fields stay hidden until a code has been sent; the email
        // line is filled in both states and modifyPass later reads it back.
        if (mVcodeGot) {
            findViewById(R.id.slib_mpwd_lay_vocde).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpwd_lay_password).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_mpwd_lay_repeat).setVisibility(View.VISIBLE);
            text = getString(R.string.slib_login_modify_passwd);
        } else {
            findViewById(R.id.slib_mpwd_lay_vocde).setVisibility(View.GONE);
            findViewById(R.id.slib_mpwd_lay_password).setVisibility(View.GONE);
            findViewById(R.id.slib_mpwd_lay_repeat).setVisibility(View.GONE);
            text = getString(R.string.slib_login_get_vcode);
        }
        TextView tv = findViewById(R.id.slib_mpwd_stb_modify_pass);
        tv.setText(text);

        tv = findViewById(R.id.slib_mpwd_tv_email);
        tv.setText(mUserAcc.email);
    }

    private void modifyPassword() {
        if (mVcodeGot)
            modifyPass();
        else
            getVcode();
    }

    private void getVcode() {
        // The code always goes to the stored account email, flagged as the current address.
        mVcodeGot = false;
        mUiDelaying = false;
        TextView tv = findViewById(R.id.slib_mpwd_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_getting_vcode));

        SLoginApi.getVcode(this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onError(int errorId, String log) {
                mWaitingWindow.close();
                TextView tv = findViewById(R.id.slib_mpwd_stb_modify_pass);
                tv.setText(getString(R.string.slib_login_get_vcode));

                // Zero means no specific message for the error code, so the generic failure text
                // is used.
                int resErrId = SLoginApi.getErrorMsgRes(errorId);
                if (resErrId == 0)
                    resErrId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SModifyPasswordActivity.this, mTipView, resErrId, errorId + ":" + log);
            }

            @Override
            public void onDone(String log) {
                getVcodeDone();
                mWaitingWindow.close();
            }
        });
        String waitingText = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, waitingText);
    }

    /**
     * Replaces any pending step so only one 2000 ms step is queued at a time.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_mpwd_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void modifyPass() {
        // The email comes from the label that update filled from mUserAcc, not from user input.
        TextView tv = findViewById(R.id.slib_mpwd_tv_email);
        final String email = tv.getText().toString();

        EditText et = findViewById(R.id.slib_mpwd_ste_vcode);
        final String vcode = et.getText().toString();
        if (vcode.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(SModifyPasswordActivity.this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }
        et = findViewById(R.id.slib_mpwd_ste_password);
        final String password = et.getText().toString();
        if (password.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(SModifyPasswordActivity.this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }
        et = findViewById(R.id.slib_mpwd_ste_repeat);
        String repeat = et.getText().toString();
        // An empty repeat, or one that differs by any character, stops here; for example 'abc1'
        // against 'abc1 ' fails, since nothing is trimmed.
        if (repeat.isEmpty() || !repeat.equals(password)) {
            et.requestFocus();
            SLoginApi.showError(SModifyPasswordActivity.this, mTipView, R.string.slib_login_passwd_not_same, "repeat:" + repeat);
            return;
        }
        String md5Password;
        // Only the result of SEncryption.md5 is passed to setPassword; if it throws, an error is
        // shown and nothing is sent.
        try {
            md5Password = SEncryption.md5(password);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            et.requestFocus();
            SLoginApi.showError(SModifyPasswordActivity.this, mTipView, R.string.slib_login_passwd_empty, "passwd:" + password);
            return;
        }

        tv = findViewById(R.id.slib_mpwd_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_modifying_passwd));
        SLoginApi.setPassword(this, email, md5Password, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onError(int errorId, String log) {
                mWaitingWindow.close();
                TextView tv = findViewById(R.id.slib_mpwd_stb_modify_pass);
                tv.setText(getString(R.string.slib_login_modify_passwd));

                // Unlike the code request, errors here always show one fixed failure message, with
                // the code and log as detail.
                SLoginApi.showError(SModifyPasswordActivity.this, mTipView, R.string.slib_login_modifying_fail, errorId + ":" + log);
            }

            @Override
            public void onDone(String log) {
                modifyPassDone();
                mWaitingWindow.close();
            }
        });
        String waitingText = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, waitingText);
    }

    /**
     * After 2000 ms the runnable sees mVcodeGot true and finishes the activity; the local account
     * is not changed.
     */
    private void modifyPassDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_mpwd_stb_modify_pass);
        tv.setText(getString(R.string.slib_login_modifying_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    public static void startActivityForResult(SActivityBase context) {
        // A null context is ignored; the screen slides in from the right while the caller stays in
        // place.
        if (context != null) {
            Intent intent = new Intent(context, SModifyPasswordActivity.class);
            context.startActivityForResult(intent, null);
            context.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }
}
