/*
 * Login screen offering email/password login and Google, WeChat and QQ sign-in, all of which end
 * in an SLoginApi request. Every provider's success callback leads to signIn, which reloads the
 * stored account and sends it to the server. A success sets result 1 with the user info and
 * finishes; a failure shows an error in the tip view. For WeChat, onResume sees a stored account
 * type of "wx" and polls the stored account every 500 ms until a siid appears or the poll times
 * out. startActivityForResult opens the screen and passes the result to an SLogin.EventHandler.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SQqSdkBase;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SLoginActivity extends SActivityBase {
    private static final String TAG = "SLoginActivity";
    private static final boolean DEBUG = false;

    /**
     * Intent extra key under which the user-info string is returned; startActivityForResult reads
     * it back.
     */
    static final String EXTRA_LOGIN_RESULT = "EXTRA_LOGIN_RESULT";

    /**
     * One account object, reloaded from storage before each use, shared by the poller, signIn and
     * the WeChat SDK.
     */
    private final SUserAcc mUserAcc = new SUserAcc();

    private SWaitingWindow mWaitingWindow;

    private SWechat mWx;

    private STipTextView mTipView;

    /**
     * Poll interval in milliseconds.
     */
    private static final int CHK_STATUS_TICK_TIME = 500;
    /**
     * Number of retries allowed before giving up; with the first check 500 ms after onResume, the
     * timeout fires on the 21st check, about 10.5 seconds in.
     */
    private static final int CHK_STATUS_TIMEOUT = 20;
    /**
     * Reset to 0 in onResume and after a timeout, so each poll starts a fresh count.
     */
    private int mTickCount;
    /**
     * Non-null only while a poll is pending; onPause uses this to decide whether to cancel it.
     */
    private SHandler mHandler;
    private final Runnable mRunnableCheckStatus = new Runnable() {
        @Override
        public void run() {
            log("mUserAcc.siid " + mUserAcc.siid);
            // Reloads before testing, because the siid is written to storage by the WeChat flow,
            // not to this object.
            mUserAcc.load();
            if (mUserAcc.siid.isEmpty()) {
                if (mTickCount >= CHK_STATUS_TIMEOUT) {
                    mWaitingWindow.close();

                    //===== cancel auto login =====
                    mUserAcc.type = "";
                    mUserAcc.save();

                    //===== timeout =====
                    mTickCount = 0;
                    SLoginApi.showError(SLoginActivity.this, 
                            mTipView, R.string.slib_sign_in_fail, "TIME OUT");
                    mHandler = null;
                } else {
                    // Example: with mTickCount at 19 this becomes 20 and one more check is posted,
                    // and that check times out.
                    mTickCount++;
                    mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);
                }
            } else {
                //===== verify wechat =====
                mWx.checkStatus(mUserAcc);
                mHandler = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already set when the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_login_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_login);

        mWx = SWechat.getInstance(this);
        mWx.setEventHandler(new SWechat.EventHandler() {
            @Override
            public void onLoggedIn() {
                signIn();
            }

            @Override
            public void onError(String errCode, String response) {
                // "not_install" and "error" get different messages; any other code is ignored and
                // shows nothing.
                if (errCode.equals("not_install")) {
                    SLoginApi.showError(SLoginActivity.this,
                            mTipView, R.string.slib_not_install_wx, response);
                } else if (errCode.equals("error")) {
                    SLoginApi.showError(SLoginActivity.this,
                            mTipView, R.string.slib_sign_in_fail, response);
                }
            }
        });
        // QQ callbacks are registered only when a QQ SDK was set; otherwise the QQ views are
        // hidden in onResume.
        if (SUserAcc.qq != null) {
            SUserAcc.qq.setEventHandler(new SQqSdkBase.EventHandler() {
                @Override
                public void onLoggedIn() {
                    signIn();
                }

                @Override
                public void onError(String errCode, String response) {
                    if (errCode.equals("error")) {
                        SLoginApi.showError(SLoginActivity.this,
                                mTipView, R.string.slib_sign_in_fail, response);
                    }
                }
            });
        }

        ViewGroup layFrame = findViewById(R.id.slib_login_lay_frame);
        // The waiting overlay is drawn inside the frame layout and is opened while a login request
        // is running.
        mWaitingWindow = new SWaitingWindow(layFrame, 1);

        mTipView = findViewById(R.id.slib_login_stv_err);

        findViewById(R.id.slib_login_sib_back).setOnClickListener(v -> finish());

        findViewById(R.id.slib_login_stb_register).setOnClickListener(v -> {
            SRegisterActivity.startActivityForResult(this, (resultCode, data) -> {
                // Result 1 from registration prefills the email field with the address just
                // registered; other results leave it unchanged.
                if (resultCode == 1) {
                    if (data != null) {
                        String email = data.getStringExtra("EXTRA_REGISTER_EMAIL");
                        if (email != null) {
                            EditText etEmail = findViewById(R.id.slib_login_ste_email);
                            etEmail.setText(email);
                        }
                    }
                }
            });
        });

        findViewById(R.id.slib_login_stb_login).setOnClickListener(v -> login());

        // This box gates the email/password login button, which stays disabled until it is
        // checked.
        final CheckBox cbReadProtocol = findViewById(R.id.slib_login_cb_read_policy);
        cbReadProtocol.setChecked(false);
        cbReadProtocol.setOnClickListener(v -> setLoginBtnEnabled(((CheckBox) v).isChecked()));
        setLoginBtnEnabled(false);
        findViewById(R.id.slib_login_stb_read_policy).setOnClickListener(v -> {
            startActivity(new Intent(this, STermsOfUseActivity.class));
        });

        findViewById(R.id.slib_login_stb_forget).setOnClickListener(v -> {
            String email = ((EditText) findViewById(R.id.slib_login_ste_email)).getText().toString();
            SFindPasswordActivity.startActivityForResult(this, email);
        });

        // A separate box gates the three social sign-in icons, swapping them to their disabled
        // images until it is checked.
        final CheckBox cbPolicy = findViewById(R.id.slib_login_cb_policy);
        cbPolicy.setChecked(false);
        cbPolicy.setOnClickListener(v -> setBtnEnabled(((CheckBox) v).isChecked()));
        setBtnEnabled(false);

        findViewById(R.id.slib_login_sib_google).setOnClickListener(v -> tryGoogleLogin());
        findViewById(R.id.slib_login_sib_wechat).setOnClickListener(v -> tryWechatLogin());
        findViewById(R.id.slib_login_sib_qq).setOnClickListener(v -> tryQQLogin());
        findViewById(R.id.slib_login_stb_policy).setOnClickListener(v -> {
            startActivity(new Intent(this, STermsOfUseActivity.class));
        });
        ViewGroup title = findViewById(R.id.slib_login_lay_sign_in_title);
        View sign = findViewById(R.id.slib_login_lay_sign_in);
        // Hides the social sign-in title and section entirely when the WeChat SDK reports it is
        // unavailable.
        if (mWx.available()) {
            title.setVisibility(View.VISIBLE);
            sign.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
            sign.setVisibility(View.GONE);
        }

        // Default result 2 covers leaving by back or cancel; the starter acts only on result 1, so
        // nothing is reported.
        setResult(2);
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
        SGoogle.onStart(this);
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();

        mUserAcc.load();

        log("mUserAcc.type " + mUserAcc.type);

        mTickCount = 0;
        // A stored type of "wx" means a WeChat sign-in is under way (for example, returning from
        // the WeChat app), so the status poll starts with the overlay shown.
        if (mUserAcc.type.equals("wx")) {
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableCheckStatus, CHK_STATUS_TICK_TIME);
            String msg = getString(R.string.slib_logining);
            mWaitingWindow.open(this, msg);
        }

        View layQQ = findViewById(R.id.slib_login_lay_qq);
        View sibQQ = findViewById(R.id.slib_login_sib_qq);
        // Checked on each resume because SUserAcc.qq is static and can change while this screen is
        // away.
        if (SUserAcc.qq == null) {
            layQQ.setVisibility(View.GONE);
            sibQQ.setVisibility(View.GONE);
        } else {
            layQQ.setVisibility(View.VISIBLE);
            sibQQ.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        // Closes the overlay and cancels a pending poll so nothing runs while the screen is
        // hidden; the poll restarts in onResume if the type is still "wx".
        if (mWaitingWindow != null) mWaitingWindow.close();

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableCheckStatus);
            mHandler = null;
        }

        super.onPause();
        // Must follow super.onPause to replace the exit animation with a slide to the left.
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);

        if (mTipView != null) mTipView.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes activity results to the QQ SDK so its sign-in can finish and call back onLoggedIn
        // or onError.
        if (SUserAcc.qq != null) {
            SUserAcc.qq.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setLoginBtnEnabled(boolean enabled) {
        View loginBtn = findViewById(R.id.slib_login_stb_login);
        loginBtn.setEnabled(enabled);
        if (enabled) {
            loginBtn.setBackgroundResource(R.drawable.xml_login_button);
        } else {
            loginBtn.setBackgroundResource(R.drawable.xml_login_btn_disabled);
        }
    }

    private void setBtnEnabled(boolean enabled) {
        ImageView ivGoogle = findViewById(R.id.slib_login_sib_google);
        ImageView ivWechat = findViewById(R.id.slib_login_sib_wechat);
        ImageView ivQq = findViewById(R.id.slib_login_sib_qq);
        if (enabled) {
            ivGoogle.setImageResource(R.drawable.img_login_google);
            ivWechat.setImageResource(R.drawable.img_login_wechat);
            ivQq.setImageResource(R.drawable.img_login_qq);
        } else {
            ivGoogle.setImageResource(R.drawable.img_login_google_d);
            ivWechat.setImageResource(R.drawable.img_login_wechat_d);
            ivQq.setImageResource(R.drawable.img_login_qq_d);
        }
        ivGoogle.setEnabled(enabled);
        ivWechat.setEnabled(enabled);
        ivQq.setEnabled(enabled);
    }

    /**
     * An empty email or password puts focus on that field and sends nothing. The password is sent
     * only as its MD5 hash.
     */
    private void login() {
        EditText etEmail = findViewById(R.id.slib_login_ste_email);
        String email = etEmail.getText().toString();
        if (email.isEmpty()) {
            etEmail.requestFocus();
            return;
        }

        EditText etPsw = findViewById(R.id.slib_login_ste_password);
        String psw = etPsw.getText().toString();
        if (psw.isEmpty()) {
            etPsw.requestFocus();
            return;
        }

        try {
            psw = SEncryption.md5(psw);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            etPsw.requestFocus();
            return;
        }

        SLoginApi.login(this, email, psw, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String userInfo) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LOGIN_RESULT, userInfo);
                setResult(1, intent);
                finish();

                // The overlay is closed after finish, which is fine because finish only schedules
                // the activity to close.
                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String statusLine) {
                mWaitingWindow.close();
                // The message shows the error code and status line, e.g. "401:Unauthorized".
                String msg = errCode + ":" + statusLine;

                SLoginApi.showError(SLoginActivity.this,
                        mTipView, R.string.slib_login_fail_msg, msg);
            }
        });
        // The overlay opens after the request is started; the callbacks close it.
        String msg = getString(R.string.slib_logining);
        mWaitingWindow.open(this, msg);
    }

    private void tryGoogleLogin() {
        SGoogle.signIn(this, new SGoogle.EventHandler() {
            @Override
            public void onLoggedIn() {
                signIn();
            }

            @Override
            public void onError(String errCode, String response) {
                if (errCode.equals("error")) {
                    SLoginApi.showError(SLoginActivity.this,
                            mTipView, R.string.slib_google_sign_in_fail, response);
                }
            }
        });
    }

    private void tryWechatLogin() {
        // While WeChat login is marked "coming soon", only a toast is shown and no sign-in starts.
        if (mWx.comingSoon()) {
            String msg = getString(R.string.slib_coming_soon);
            Toast.makeText(SLoginActivity.this, msg, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = SLoginActivity.this.getIntent();
        // Records this app's package name on the screen's own intent before handing off to WeChat.
        intent.putExtra("EXTRA_START_ACTIVITY_FROM",
                getApplicationInfo().packageName);
        mWx.signIn(mUserAcc);
    }

    private void tryQQLogin() {
        if (SUserAcc.qq != null) {
            Intent intent = SLoginActivity.this.getIntent();
            intent.putExtra("EXTRA_START_ACTIVITY_FROM",
                    getApplicationInfo().packageName);
            SUserAcc.qq.signIn(this);
        }
    }

    /**
     * Shared end step for Google, WeChat and QQ: reloads the account the provider stored and sends
     * it to the server.
     */
    private void signIn() {
        mUserAcc.load();
        SLoginApi.signIn(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String userInfo) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_LOGIN_RESULT, userInfo);
                setResult(1, intent);
                finish();

                mWaitingWindow.close();
            }

            @Override
            public void onError(int errCode, String statusLine) {
                mWaitingWindow.close();
                int stringId = SLoginApi.getErrorMsgRes(errCode);
                // A return of 0 means the error code has no specific message, so the generic
                // sign-in failure is used.
                if (stringId == 0) stringId = R.string.slib_sign_in_fail;
                String apiErr = errCode + ":" + statusLine;

                SLoginApi.showError(SLoginActivity.this, mTipView, stringId, apiErr);
            }
        });
        String msg = getString(R.string.slib_logining);
        mWaitingWindow.open(this, msg);
    }

    private static void log(String msg) {
    }

    /**
     * Slides the login screen in from the right. On result 1 with data, it resets the last params
     * sync timestamp to 0 and passes the user info to the handler.
     */
    public static void startActivityForResult(SActivityBase curActivity, SLogin.EventHandler eventHandler) {
        if (curActivity == null) return;

        Intent intent = new Intent(curActivity, SLoginActivity.class);

        curActivity.startActivityForResult(intent, (resultCode, data) -> {

            if (resultCode == 1 && data != null) {
                try {
                    // Zero clears the last-sync time so a full params sync follows the new login.
                    SConfigsBase.setParamsLastSyncTimestamp(0);
                    String userInfo = data.getStringExtra(SLoginActivity.EXTRA_LOGIN_RESULT);
                    if (eventHandler != null) {
                        eventHandler.onLoggedIn(userInfo);
                    }
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
        });
        curActivity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
    }
}
