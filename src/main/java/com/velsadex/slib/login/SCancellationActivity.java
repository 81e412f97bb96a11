/*
 * Runs a two-step account cancellation for the signed-in email. Page 1 is shown first; its button
 * hides it and reveals page 2, whose one button first requests a verification code and, once
 * mVcodeGot is set, asks for confirmation and submits the entered code. mVcodeGot, mUiDelaying and
 * one delayed runnable act as a small state machine: after a code arrives, the button is blocked
 * for 2 seconds and then the code field appears; after a successful cancellation the same runnable
 * finishes the screen 2 seconds later. The result stays 2 unless cancellation succeeds, when it
 * becomes RESULT_CODE_CONFIRMED.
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
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SCancellationActivity extends SActivityBase {
    private static final String TAG = "SCancellationActivity";
    private static final boolean DEBUG = false;

    private final SUserAcc mUserAcc = new SUserAcc();
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    /**
     * Holds the pending mRunnableUiDelay. It is replaced on each new post and cleared in
     * onDestroy, so at most one delay is queued through it.
     */
    private SHandler mHandler;
    /**
     * Becomes true only in the delayed runnable after a code request succeeds; it switches the
     * page-2 button from requesting a code to confirming cancellation.
     */
    private boolean mVcodeGot;
    /**
     * True while a 2-second delay is pending; the page-2 button ignores clicks during that time.
     */
    private boolean mUiDelaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_canc_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_cancellation);
        mUserAcc.load();
        // The refresh request is issued before the login check, so it is sent even when the screen
        // then finishes.
        updateInfo();
        mVcodeGot = false;
        ViewGroup layFrame = findViewById(R.id.slib_canc_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, 1);
        mTipView = findViewById(R.id.slib_canc_stv_err);

        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
        } else {
            findViewById(R.id.slib_canc_lay_page1).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_canc_sib_back).setOnClickListener(view -> finish());
            findViewById(R.id.slib_canc_stb_cancellation).setOnClickListener(view -> gotoPage2());
            findViewById(R.id.slib_canc_stb_page2_btn).setOnClickListener(view -> {
                if (!mUiDelaying) cancellation();
            });

            // Default result while logged in; only a successful cancellation replaces it with
            // RESULT_CODE_CONFIRMED.
            setResult(2);
        }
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
        // Null checks guard the waiting window and tip view, which are assigned only in onCreate.
        if (mWaitingWindow != null) mWaitingWindow.close();
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null) mTipView.release();
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Removes the queued runnable so it cannot call finish() or update() after the
            // activity is destroyed.
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the email in both the info line and the email field. The code field is visible and the
     * button reads as cancellation only when mVcodeGot is true; otherwise the field is hidden and
     * the button offers to get a code.
     */
    private void update() {
        TextView infoView = findViewById(R.id.slib_canc_tv_info);
        infoView.setText(getString(R.string.slib_acc_cancellation)+": "+mUserAcc.email);

        String btnText;
        if (mVcodeGot) {
            findViewById(R.id.slib_canc_lay_vocde).setVisibility(View.VISIBLE);
            btnText =  getString(R.string.slib_acc_cancellation);
        } else {
            findViewById(R.id.slib_canc_lay_vocde).setVisibility(View.GONE);
            btnText = getString(R.string.slib_login_get_vcode);
        }
        TextView btnView = findViewById(R.id.slib_canc_stb_page2_btn);
        btnView.setText(btnText);

        TextView emailView = findViewById(R.id.slib_canc_tv_email);
        emailView.setText(mUserAcc.email);
    }

    private void updateInfo() {
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                update();
            }

            @Override
            public void onError(int errCode, String msg) {
            }
        });
    }

    private void gotoPage2() {
        findViewById(R.id.slib_canc_lay_page1).setVisibility(View.GONE);
    }

    private void cancellation() {
        // With a code, a prompt asks for confirmation. Button result 1 (OK) runs doCancellation;
        // any other result, including Cancel's 0, finishes the screen. Without a code, one is
        // requested instead.
        if (mVcodeGot) {
            SPromptWindow dlg = new SPromptWindow(this);
            dlg.setupButtons(getString(R.string.slib_ok), 1,
                    getString(R.string.slib_cancel), 0);
            dlg.setOnWindowClosed(result -> {
                if (result == 1) {
                    doCancellation();
                } else {
                    finish();
                }
            });
            dlg.open(0, getString(R.string.slib_acc_cancellation)+": "+mUserAcc.email,
                    getString(R.string.slib_login_acc_cancellation_note));
        } else {
            getVcode();
        }
    }

    private void getVcode() {
        // Both flags are reset before the request, so a repeated request starts again from the
        // code-less state.
        mVcodeGot = false;
        mUiDelaying = false;
        ((TextView)findViewById(R.id.slib_canc_stb_page2_btn)).setText(getString(R.string.slib_login_getting_vcode));
        SLoginApi.getVcode(this, mUserAcc.email, true, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                getVcodeDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String msg) {
                mWaitingWindow.close();
                TextView btnView = findViewById(R.id.slib_canc_stb_page2_btn);
                btnView.setText(getString(R.string.slib_login_get_vcode));
                int eMsgResId = SLoginApi.getErrorMsgRes(errCode);
                // Falls back to the generic get-code failure text when getErrorMsgRes returns 0
                // for this error code.
                if (eMsgResId == 0) eMsgResId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SCancellationActivity.this, mTipView, eMsgResId, errCode+":"+msg);
            }
        });
        String title = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, title);
    }

    private void getVcodeDone() {
        // Blocks the button and shows the done text, then queues the runnable for 2 seconds; any
        // earlier pending delay is cancelled first so only one runs.
        mUiDelaying = true;
        TextView btnView = findViewById(R.id.slib_canc_stb_page2_btn);
        btnView.setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void doCancellation() {
        EditText editText = findViewById(R.id.slib_canc_ste_vcode);
        String vcode = editText.getText().toString();
        // An empty code is rejected locally: the field gets focus, an error is shown, and no
        // request is sent.
        if (vcode.isEmpty()) {
            editText.requestFocus();
            SLoginApi.showError(this, mTipView, R.string.slib_login_vcode_empty, "vcode:"+vcode);
            return;
        }

        ((TextView)findViewById(R.id.slib_canc_stb_page2_btn)).setText(getString(R.string.slib_acc_cancellation));
        SLoginApi.cancellation(this, mUserAcc, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                // The result is set before the delayed finish, so the caller receives
                // RESULT_CODE_CONFIRMED.
                setResult(RESULT_CODE_CONFIRMED);
                doCancellationDone();
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String msg) {
                mWaitingWindow.close();
                TextView btnView = findViewById(R.id.slib_canc_stb_page2_btn);
                btnView.setText(getString(R.string.slib_acc_cancellation));
                SLoginApi.showError(SCancellationActivity.this, mTipView,
                        R.string.slib_login_acc_cancellation_fail, errCode+":"+msg);
            }
        });
        String title = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, title);
    }

    private void doCancellationDone() {
        // mVcodeGot is already true here, because doCancellation is reached only through the code
        // branch, so the queued runnable will finish the screen rather than redraw it.
        mUiDelaying = true;
        TextView btnView = findViewById(R.id.slib_canc_stb_page2_btn);
        btnView.setText(getString(R.string.slib_login_acc_cancellation_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    /**
     * Example: after a code arrives, mVcodeGot is false, so the runnable sets it to true, redraws
     * to show the code field and unblocks the button. After a successful cancellation, mVcodeGot
     * is true, so the same runnable calls finish().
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

    /**
     * A null activity is ignored; the callback receives this screen's result, which is 2 or
     * RESULT_CODE_CONFIRMED.
     */
    public static void startActivityForResult(SActivityBase actBase, SResultCallback resultCallback) {
        if (actBase != null) {
            Intent intent = new Intent(actBase, SCancellationActivity.class);
            actBase.startActivityForResult(intent, resultCallback);
            actBase.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Writes only when DEBUG is true; a null message is logged as the text "null".
     */
    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg != null ? msg : "null");
    }
}
