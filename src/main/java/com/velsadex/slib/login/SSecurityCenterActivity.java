/*
 * Shows the account security screen. On each resume it reloads the stored account and closes
 * itself when there is no id or token; otherwise it fills the email and phone notes and shows the
 * password row to match what is bound. Row clicks open the email, phone and password activities,
 * and returning from them goes back through onResume, which refreshes the screen. The cancellation
 * row shows a sign-out prompt when no email is bound, and opens the cancellation activity
 * otherwise. Both paths replace the default RESULT_CODE_CLOSE result with RESULT_CODE_CONFIRMED
 * once confirmed.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SPromptWindow;

public class SSecurityCenterActivity extends SActivityBase {
    private static final String TAG = "SSecurityCenterActivity";
    private static final boolean DEBUG = false;

    /**
     * Shared account holder, read by update and the click handlers. Each reader calls load()
     * first, so the values it uses are the most recently saved ones.
     */
    private final SUserAcc mUserAcc = new SUserAcc();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_secc_lay_password_protect;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_security_center);
        SScreen.setStatusBarLightTheme(this, false);

        // The phone row and its divider are hidden from the start, so its click listener and the
        // phone note set in update() have no visible effect.
        findViewById(R.id.slib_secc_lay_bind_phone).setVisibility(View.GONE);
        findViewById(R.id.slib_secc_lay_bind_phone_line).setVisibility(View.GONE);

        findViewById(R.id.slib_secc_sib_back).setOnClickListener(v -> {
            finish();
        });
        findViewById(R.id.slib_secc_lay_bind_email).setOnClickListener(v -> {
            modifyEmail();
        });
        findViewById(R.id.slib_secc_lay_bind_phone).setOnClickListener(v -> {
            modifyPhone();
        });
        findViewById(R.id.slib_secc_lay_modify_passwd).setOnClickListener(v -> {
            modifyPasswd();
        });
        findViewById(R.id.slib_secc_lay_cancellation).setOnClickListener(v -> {
            // The account is reloaded at click time. With no email bound (null or empty), only the
            // sign-out prompt is offered; otherwise the cancellation activity takes over.
            mUserAcc.load();
            if((mUserAcc.email == null) || mUserAcc.email.isEmpty()) signOut();
            else {
                cancellation();
            }
        });

        // Default result for the caller. signOut and cancellation overwrite it with
        // RESULT_CODE_CONFIRMED only after the user confirms.
        setResult(RESULT_CODE_CLOSE);
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        setupSystemBars(this, R.id.slib_secc_lay_status_bar, R.id.slib_secc_lay_navigation_bar);
        // Refreshing here picks up changes made in the modify activities started from this screen,
        // since returning from them resumes this one.
        update();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
        // Exit transition for this screen; it pairs with the entrance transition set in
        // startActivityForResult.
        overridePendingTransition(R.anim.anim_activity_stay_put,
                R.anim.anim_activity_out_to_left);
    }

    private void update() {
        mUserAcc.load();
        // With no saved session (an id of 0 or below, or a null or empty token), the screen closes
        // before any view is updated.
        if((mUserAcc.id <= 0L) || (mUserAcc.token == null) || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        ((TextView)findViewById(R.id.slib_secc_tv_bind_email_note)).setText((mUserAcc.email != null) && !mUserAcc.email.isEmpty() ?
                getString(R.string.slib_login_bind_email_note) : getString(R.string.slib_login_bind_email_empty));
        ((TextView)findViewById(R.id.slib_secc_tv_bind_phone_note)).setText((mUserAcc.phone != null) && !mUserAcc.phone.isEmpty() ?
                getString(R.string.slib_login_bind_phone_note) : getString(R.string.slib_login_bind_phone_empty));

        View layPasswd = findViewById(R.id.slib_secc_lay_modify_passwd);
        View layPasswdLine = findViewById(R.id.slib_secc_lay_modify_passwd_line);
        // The password row shows when either the email or the phone is non-empty. For example,
        // email "" and phone null hide both the row and its divider line.
        if(((mUserAcc.email != null) && !mUserAcc.email.isEmpty()) ||
                ((mUserAcc.phone != null) && !mUserAcc.phone.isEmpty())) {
            layPasswd.setVisibility(View.VISIBLE);
            layPasswdLine.setVisibility(View.VISIBLE);
        } else {
            layPasswd.setVisibility(View.GONE);
            layPasswdLine.setVisibility(View.GONE);
        }
    }

    private void modifyEmail() {
        SModifyEmailActivity.startActivityForResult(this);
    }

    private void modifyPhone() {
        SModifyPhoneActivity.startActivityForResult(this);
    }

    private void modifyPasswd() {
        SModifyPasswordActivity.startActivityForResult(this);
    }

    private void signOut() {
        SPromptWindow window = new SPromptWindow(this);
        window.setupButtons(getString(R.string.slib_ok), 1,
                getString(R.string.slib_cancel), 0);
        // Only button value 1, the OK button set up above, confirms. Value 0 or any other value
        // leaves the result at RESULT_CODE_CLOSE.
        window.setOnWindowClosed(result -> {
            if(result == 1) {
                setResult(RESULT_CODE_CONFIRMED);
                SLoginApi.signOut(this, mUserAcc);
            }
        });
        window.open(0, getString(R.string.slib_acc_cancellation), getString(R.string.slib_login_acc_cancellation_note));
    }

    private void cancellation() {
        // Only when the cancellation activity reports RESULT_CODE_CONFIRMED does this screen pass
        // the same code on and close.
        SCancellationActivity.startActivityForResult(this, (resultCode, data) -> {
            if(resultCode == RESULT_CODE_CONFIRMED) {
                setResult(RESULT_CODE_CONFIRMED);
                finish();
            }
        });
    }

    private static void log(String msg) {
        if(DEBUG) Log.v(TAG, msg);
    }

    /**
     * A null from does nothing. Otherwise the screen starts through the base class's
     * callback-based startActivityForResult and gets its entrance transition.
     */
    public static void startActivityForResult(SActivityBase from, SResultCallback callback) {
        if(from != null) {
            final Intent intent = new Intent(from, SSecurityCenterActivity.class);
            from.startActivityForResult(intent, callback);
            from.overridePendingTransition(R.anim.anim_activity_in_from_right,
                    R.anim.anim_activity_stay_put);
        }
    }
}
