/*
 * Shows a two-row gender picker and reports the choice as the activity result to the caller's
 * SResultCallback.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velsadex.slib.R;

/**
 * Gender picker: a tap on a row closes the screen with RESULT_CODE_MALE or RESULT_CODE_FEMALE;
 * back leaves it with RESULT_CODE_CANCEL (no change).
 */
public class SGenderSelActivity extends SActivityBase {
    private static final String TAG = "SGenderSelActivity";
    private static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the base class already has the password-protect
        // layout id during its own creation.
        passwordProtectLayResId = R.id.slib_gsel_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_gender_sel);

        findViewById(R.id.slib_gsel_sib_back).setOnClickListener(v -> finish());
        findViewById(R.id.slib_gsel_lay_male).setOnClickListener(v -> select(RESULT_CODE_MALE));
        findViewById(R.id.slib_gsel_lay_female).setOnClickListener(v -> select(RESULT_CODE_FEMALE));

        // Cancel is set as the default result, so leaving by the back button or the back view
        // reports no choice; select replaces it before finishing.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Slides the screen out to the left, pairing with the in-from-right animation that
        // startActivityForResult sets.
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
    }

    private void select(int resultCode) {
        log("select " + resultCode);
        setResult(resultCode);
        finish();
    }

    public static void startActivityForResult(SActivityBase activity, SResultCallback callback) {
        if (activity != null) {
            // Goes through SActivityBase's overload that takes a callback; a null activity starts
            // nothing.
            activity.startActivityForResult(new Intent(activity, SGenderSelActivity.class), callback);
            activity.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
