/*
 * Walks a signed-in user through changing the bound email as a small state machine kept in three
 * flags: mModifyingEmail (page0 shows the current address until the user asks to change it),
 * mEmailVerified (page1 proves the current address with a code) and mVcodeGot (whether the current
 * page's code field is shown). Each button press goes through bindEmail to one SLoginApi request.
 * Its success handler shows a result text, sets mUiDelaying and posts mRunnableUiDelay, which
 * after the delay moves the flags one step on and redraws through update. An account with no email
 * starts straight on page2, where a new address is entered, sent a code and submitted; the final
 * success saves the account and finishes.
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
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SModifyEmailActivity extends SActivityBase {
    private static final String TAG = "SModifyEmailActivity";
    private static final boolean DEBUG = false;
    private static void log(String log) {
    }

    /**
     * Loaded from storage in onCreate; modifyEmailDone writes the new address into it and saves
     * it.
     */
    private final SUserAcc mUserAcc = new SUserAcc();
    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;
    /**
     * Together these pick the page: mModifyingEmail false is page0, true with mEmailVerified false
     * is page1, and both true is page2, with mVcodeGot deciding whether that page's code field is
     * visible.
     */
    private boolean mModifyingEmail;
    private boolean mEmailVerified;
    private boolean mVcodeGot;
    private String mNewEmail;

    /**
     * True while a success text is on screen and the next step is pending; the button ignores
     * presses meanwhile, so a double tap cannot skip a step.
     */
    private boolean mUiDelaying;
    private SHandler mHandler;
    // Moves on to the next step once the result text has been shown for a while
    private final Runnable mRunnableUiDelay = new Runnable() {
        @Override
        public void run() {
            // Trace with a current email: after the first code is sent (true, false, false) this
            // only sets mVcodeGot; after verification (true, false, true) it moves to page2 with
            // the code field hidden again; after the new-address code (true, true, false) it shows
            // the new code field; after the bind succeeds (true, true, true) the activity
            // finishes.
            if (mModifyingEmail) {
                if (mEmailVerified) {
                    if (mVcodeGot) {
                        finish();
                    } else {
                        mVcodeGot = true;
                        update();
                        mUiDelaying = false;
                    }
                } else {
                    if (mVcodeGot) {
                        mEmailVerified = true;
                        mVcodeGot = false;
                    } else {
                        mVcodeGot = true;
                    }
                    update();
                    mUiDelaying = false;
                }
            } else {
                // Reached from the page0 button through bindEmail's 20 ms post, switching into the
                // change flow.
                mModifyingEmail = true;
                update();
                mUiDelaying = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_meml_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_modify_email);

        mUserAcc.load();
        // Asks the server for fresh account data; its onDone recomputes the flags and redraws,
        // while the lines below set them from the stored copy right away.
        updateInfo();
        // A null or empty email makes both flags true, so the flow starts on page2 and no old
        // address is verified.
        mModifyingEmail = mUserAcc.email == null || mUserAcc.email.isEmpty();
        mEmailVerified = mUserAcc.email == null || mUserAcc.email.isEmpty();
        mVcodeGot = false;

        ViewGroup lay = findViewById(R.id.slib_meml_lay_frame);
        mWaitingWindow = new SWaitingWindow(lay, 1);

        mTipView = findViewById(R.id.slib_meml_stv_err);

        // An account with no positive id or no token closes at once, and the click listeners below
        // are then never attached.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        View sib = findViewById(R.id.slib_meml_sib_back);
        sib.setOnClickListener(view -> finish());

        View stb = findViewById(R.id.slib_meml_stb_modify_email);
        stb.setOnClickListener(view -> {
            if (!mUiDelaying)
                bindEmail();
        });

        // The caller gets result code 2 whenever this activity finishes, since nothing here sets
        // another code.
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
        // Redraws on every resume so the visible page always matches the flags.
        update();
    }

    @Override
    public void onPause() {
        // Closing the waiting window and releasing the tip view on pause keeps neither around
        // while the screen is hidden; the exit animation set after super.onPause slides this
        // screen out to the left.
        if (mWaitingWindow != null)
            mWaitingWindow.close();
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        if (mTipView != null)
            mTipView.release();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending step so the runnable cannot call update or finish after the activity
        // is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }

        super.onDestroy();
    }

    private void update() {
        // Shows exactly one of the three pages and sets the label of the one shared button that
        // drives every step.
        String text = null;
        if (!mModifyingEmail) {
            findViewById(R.id.slib_meml_lay_page0).setVisibility(View.VISIBLE);
            findViewById(R.id.slib_meml_lay_page1).setVisibility(View.GONE);
            findViewById(R.id.slib_meml_lay_page2).setVisibility(View.GONE);
            text = getString(R.string.slib_login_modify_bind_email);

            TextView tv = findViewById(R.id.slib_meml_tv_cur_email);
            tv.setText(mUserAcc.email);
        } else {
            if (mEmailVerified) {
                findViewById(R.id.slib_meml_lay_page0).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page1).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page2).setVisibility(View.VISIBLE);
                if (mVcodeGot) {
                    findViewById(R.id.slib_meml_lay_new_vcode).setVisibility(View.VISIBLE);
                    text = getString(R.string.slib_login_modify_bind_email);
                } else {
                    findViewById(R.id.slib_meml_lay_new_vcode).setVisibility(View.GONE);
                    text = getString(R.string.slib_login_get_vcode);
                    // Until a code has been sent, page2 puts focus on the new-email field so the
                    // user can type the address first.
                    EditText et = findViewById(R.id.slib_meml_ste_new_email);
                    et.requestFocus();
                }
            } else {
                findViewById(R.id.slib_meml_lay_page0).setVisibility(View.GONE);
                findViewById(R.id.slib_meml_lay_page1).setVisibility(View.VISIBLE);
                findViewById(R.id.slib_meml_lay_page2).setVisibility(View.GONE);
                if (mVcodeGot) {
                    findViewById(R.id.slib_meml_lay_vcode).setVisibility(View.VISIBLE);
                    text = getString(R.string.slib_login_verify_email);
                } else {
                    findViewById(R.id.slib_meml_lay_vcode).setVisibility(View.GONE);
                    text = getString(R.string.slib_login_verify_email);
                }

                TextView tv = findViewById(R.id.slib_meml_tv_email);
                tv.setText(mUserAcc.email);
            }
        }
        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(text);
    }

    private void updateInfo() {
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onError(int errorId, String log) {
            }

            @Override
            public void onDone(String log) {
                // Recomputes both flags from mUserAcc.email after the refresh, with the same rule
                // as onCreate; mVcodeGot is left unchanged.
                mModifyingEmail = mUserAcc.email == null || mUserAcc.email.isEmpty();
                mEmailVerified = mUserAcc.email == null || mUserAcc.email.isEmpty();
                update();
            }
        });
    }

    private void bindEmail() {
        // Dispatches one press to the request for the current state; the request's success
        // handler, not this method, advances the flags.
        if (mModifyingEmail) {
            if (mEmailVerified) {
                if (mVcodeGot) {
                    modifyEmail();
                } else {
                    // A null address makes getVcode read the new address from the input field, and
                    // false marks it as not the account's current email.
                    getVcode(null, false);
                }
            } else {
                if (mVcodeGot) {
                    verifyEmail();
                } else {
                    getVcode(mUserAcc.email, true);
                }
            }
        } else {
            // Page0 sends no request, so the switch into the change flow is posted through the
            // same runnable after only 20 ms.
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableUiDelay, 20);
        }
    }

    private void getVcode(String email, boolean isCurrentEmail) {
        // When null, the address comes from the new-email field; an empty field just takes focus
        // and nothing is sent.
        if (email == null) {
            EditText et = findViewById(R.id.slib_meml_ste_new_email);
            String newEmail = et.getText().toString();
            if (newEmail.isEmpty()) {
                et.requestFocus();
                return;
            } else {
                email = newEmail;
            }
        }
        mVcodeGot = false;
        mUiDelaying = false;
        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        // The button label shows progress while the request runs; on failure it goes back to the
        // get-code text and the error appears in the tip view.
        tv.setText(getString(R.string.slib_login_getting_vcode));

        SLoginApi.getVcode(this, email, isCurrentEmail, new SLoginApi.EventHandler() {
            @Override
            public void onError(int errorId, String log) {
                mWaitingWindow.close();
                TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
                tv.setText(getString(R.string.slib_login_get_vcode));

                // A zero from getErrorMsgRes means there is no specific message for that code, so
                // the generic failure text is used, with the raw code and log as detail.
                int resErrId = SLoginApi.getErrorMsgRes(errorId);
                if (resErrId == 0)
                    resErrId = R.string.slib_login_get_vcode_fail;
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, resErrId, errorId + ":" + log);
            }

            @Override
            public void onDone(String log) {
                // The success text and the delayed step are set up before the waiting window
                // closes.
                getVcodeDone();
                mWaitingWindow.close();
            }
        });
        String waitingText = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, waitingText);
    }

    /**
     * Any pending step and its handler are dropped before a new one is posted, so only one 2000 ms
     * step can be queued at a time.
     */
    private void getVcodeDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(getString(R.string.slib_login_get_vcode_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void verifyEmail() {
        // Sends the code typed on page1 for the current account; an empty code shows an error and
        // sends nothing.
        EditText et = findViewById(R.id.slib_meml_ste_vcode);
        String vcode = et.getText().toString();
        if (vcode.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(SModifyEmailActivity.this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(getString(R.string.slib_login_verifying_email));
        SLoginApi.verifyEmail(this, mUserAcc, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onError(int errorId, String log) {
                mWaitingWindow.close();
                TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
                tv.setText(getString(R.string.slib_login_verify_email));

                int resErrId = SLoginApi.getErrorMsgRes(errorId);
                if (resErrId == 0)
                    resErrId = R.string.slib_login_verify_email_fail;
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, resErrId, errorId + ":" + log);
            }

            @Override
            public void onDone(String log) {
                verifyEmailDone();
                mWaitingWindow.close();
            }
        });
        String waitingText = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, waitingText);
    }

    /**
     * Same 2000 ms pattern as getVcodeDone; when it runs, the runnable moves the flow on to page2.
     */
    private void verifyEmailDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(getString(R.string.slib_login_verify_email_done));
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    private void modifyEmail() {
        EditText et = findViewById(R.id.slib_meml_ste_new_email);
        // The address is read from the field again at submit time and kept, because
        // modifyEmailDone stores it in the account only after the server accepts it.
        mNewEmail = et.getText().toString();
        if (mNewEmail.isEmpty()) {
            et.requestFocus();
            return;
        }

        et = findViewById(R.id.slib_meml_ste_new_vcode);
        String vcode = et.getText().toString();
        if (vcode.isEmpty()) {
            et.requestFocus();
            SLoginApi.showError(SModifyEmailActivity.this, mTipView, R.string.slib_login_vcode_empty, "vcode:" + vcode);
            return;
        }

        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(getString(R.string.slib_login_binding_email));
        SLoginApi.modifyEmail(this, mUserAcc, mNewEmail, vcode, new SLoginApi.EventHandler() {
            @Override
            public void onError(int errorId, String log) {
                mWaitingWindow.close();
                TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
                tv.setText(getString(R.string.slib_login_modify_bind_email));

                int resErrId = SLoginApi.getErrorMsgRes(errorId);
                if (resErrId == 0)
                    resErrId = R.string.slib_login_bind_email_fail;
                SLoginApi.showError(SModifyEmailActivity.this, mTipView, resErrId, errorId + ":" + log);
            }

            @Override
            public void onDone(String log) {
                modifyEmailDone();
                mWaitingWindow.close();
            }
        });
        String waitingText = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, waitingText);
    }

    private void modifyEmailDone() {
        mUiDelaying = true;
        TextView tv = findViewById(R.id.slib_meml_stb_modify_email);
        tv.setText(getString(R.string.slib_login_bind_email_done));
        // The local account is updated and saved before the delay, so the stored email is already
        // the new one even if the activity is destroyed before the runnable finishes it.
        mUserAcc.email = mNewEmail;
        mUserAcc.save();

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUiDelay);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUiDelay, 2000);
    }

    public static void startActivityForResult(SActivityBase context) {
        // A null context is ignored; the new screen slides in from the right while the caller
        // stays in place.
        if (context != null) {
            Intent intent = new Intent(context, SModifyEmailActivity.class);
            context.startActivityForResult(intent, null);
            context.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }
}
