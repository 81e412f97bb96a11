/*
 * Shows the signed-in account's avatar, nickname, gender, birthday and signature, and lets the
 * user edit each one through a picker or text-input screen. On create it loads the stored account,
 * asks SLoginApi.updateUserInfo to refresh it, and closes unless there is a positive id and a
 * non-empty token. Each edit callback writes the new value into the shared mUserAcc, saves it,
 * sends it with SLoginApi.setUserInfo, then calls update(), which calls load() again and redraws
 * every row. An avatar change goes through an upload instead, with a waiting window while it runs
 * and then a success or failure tip.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SGenderSelActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SAccInfoActivity extends SActivityBase {
    private static final String TAG = "SAccInfoActivity";
    private static final boolean DEBUG = false;

    /**
     * Length limits passed to the text-input screen for the nickname and signature edits.
     */
    private static final int NICKNAME_LEN_MAX = 20;
    private static final int SIGNATURE_LEN_MAX = 120;

    /**
     * One account object shared by every handler; since update() calls load() on it before
     * redrawing, each edit handler saves its change before calling update().
     */
    private final SUserAcc mUserAcc = new SUserAcc();

    private SWaitingWindow mWaitingWindow;
    private STipTextView mTipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set ahead of super.onCreate, so the value is already in place while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_accinfo_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_acc_info);
        mUserAcc.load();
        ViewGroup layFrame = findViewById(R.id.slib_accinfo_lay_frame);
        // Used only by the avatar upload, which opens it and closes it in uploadAvatarEnd.
        mWaitingWindow = new SWaitingWindow(layFrame, 1);
        mTipView = findViewById(R.id.slib_accinfo_stv_avatar);
        // The refresh request is issued before the login check below, so it is sent even when the
        // screen then finishes.
        updateInfo();

        // Without a positive id and a non-empty token the screen closes at once, and no click
        // handlers are attached.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
        } else {
            findViewById(R.id.slib_accinfo_sib_back).setOnClickListener(v -> finish());
            findViewById(R.id.slib_accinfo_lay_avatar).setOnClickListener(v -> {
                // A row whose isSi check is true ignores clicks; update() hides its arrow to
                // match.
                if (!mUserAcc.isSiAvatar()) setAvatar();
            });
            findViewById(R.id.slib_accinfo_lay_nickname).setOnClickListener(v -> {
                if (!mUserAcc.isSiUname()) setNickname();
            });
            findViewById(R.id.slib_accinfo_lay_gender).setOnClickListener(v -> {
                if (!mUserAcc.isSiGender()) setGender();
            });
            findViewById(R.id.slib_accinfo_lay_birthday).setOnClickListener(v -> setBirthday());
            findViewById(R.id.slib_accinfo_lay_signature).setOnClickListener(v -> setSignature());
            findViewById(R.id.slib_accinfo_lay_security_center).setOnClickListener(v -> enterSecurityCenter());
            findViewById(R.id.slib_accinfo_stb_logout).setOnClickListener(v -> SLoginApi.logout(SAccInfoActivity.this, mUserAcc));
        }
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        // Redraws on every resume, so values saved while a child screen was open show up on
        // return.
        update();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
        overridePendingTransition(0, R.anim.anim_activity_out_to_left);
        // The tip view is released on each pause; uploadAvatarEnd sets new text and shows it again
        // when needed.
        mTipView.release();
    }

    /**
     * Reloads the account and redraws each row. An empty or null nickname, birthday or signature
     * is replaced by a placeholder string in the minor colour; a set value uses the major colour.
     * The avatar, nickname and gender arrows are shown only when the matching isSi check is false.
     */
    private void update() {
        mUserAcc.load();
        ImageView ivAvatar = findViewById(R.id.slib_accinfo_iv_avatar);
        mUserAcc.showAvatarImage(ivAvatar);
        ImageView ivAvatarArrow = findViewById(R.id.slib_accinfo_iv_avatar_arrow);
        if (mUserAcc.isSiAvatar()) ivAvatarArrow.setVisibility(View.INVISIBLE);
        else ivAvatarArrow.setVisibility(View.VISIBLE);

        TextView tvNickname = findViewById(R.id.slib_accinfo_tv_nickname);
        String nickname = mUserAcc.getUname();
        int nickColor;
        if (nickname == null || nickname.isEmpty()) {
            nickname = getString(R.string.slib_set_nickname);
            nickColor = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else nickColor = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        tvNickname.setTextColor(nickColor);
        tvNickname.setText(nickname);
        ImageView ivNicknameArrow = findViewById(R.id.slib_accinfo_iv_nickname_arrow);
        if (mUserAcc.isSiUname()) ivNicknameArrow.setVisibility(View.INVISIBLE);
        else ivNicknameArrow.setVisibility(View.VISIBLE);

        TextView tvGender = findViewById(R.id.slib_accinfo_tv_gender);
        String gender = mUserAcc.getGender(this);
        tvGender.setText(gender);
        ImageView ivGenderArrow = findViewById(R.id.slib_accinfo_iv_gender_arrow);
        if (mUserAcc.isSiGender()) ivGenderArrow.setVisibility(View.INVISIBLE);
        else ivGenderArrow.setVisibility(View.VISIBLE);

        TextView tvBirthday = findViewById(R.id.slib_accinfo_tv_birthday);
        String birthday = mUserAcc.getBirthday();
        int birthdayColor;
        if (birthday == null || birthday.isEmpty()) {
            birthday = getString(R.string.slib_not_set);
            birthdayColor = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else birthdayColor = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        tvBirthday.setTextColor(birthdayColor);
        tvBirthday.setText(birthday);

        TextView tvSignature = findViewById(R.id.slib_accinfo_tv_signature);
        String signature = mUserAcc.signature;
        int signatureColor;
        if (signature == null || signature.isEmpty()) {
            signature = getString(R.string.slib_set_signature);
            signatureColor = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else signatureColor = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        tvSignature.setTextColor(signatureColor);
        tvSignature.setText(signature);
    }

    private void updateInfo() {
        // On success every row is redrawn; errors are ignored, so the locally stored values stay
        // on screen.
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

    private void setAvatar() {
        // Opens the gallery with a circular clip shape and the arguments as passed. Only result
        // code 1 with non-null data leads to an upload, using the clipped file path read from
        // EXTRA_RESULT_CLIP; any other result does nothing.
        SGalleryActivity.startActivityForResult(this, 0,
                "_av", SGalleryActivity.CLIP_SHAPE_CIRCLE, 0, 0, 256,
                getString(R.string.slib_avatar_clip_note), (resultCode, data) -> {
                    if (resultCode == 1) {
                        if (data != null) {
                            String clipPath = data.getStringExtra("EXTRA_RESULT_CLIP");
                            log("clipPath: " + clipPath);
                            uploadAvatar(clipPath);
                        }
                    }

                });
    }

    private void setNickname() {
        STextInputActivity.startActivityForResult(this, getString(R.string.slib_nickname),
                mUserAcc.uname, getString(R.string.slib_set_nickname), NICKNAME_LEN_MAX,
                (resultCode, data) -> {
                    if (resultCode == 1) {
                        if (data != null) {
                            String nickname = data.getStringExtra("EXTRA_TEXT_INPUT_RESULT");
                            if (mUserAcc != null) {
                                // The value is saved before update() runs, because update() calls
                                // load() before redrawing.
                                mUserAcc.uname = nickname;
                                mUserAcc.save();
                                SLoginApi.setUserInfo(this, mUserAcc);
                                update();
                            }
                        }
                    }
                });
    }

    private void setGender() {
        SGenderSelActivity.startActivityForResult(this, (resultCode, data) -> {
            // Male maps to gender 1 and female to 2; any other result code returns without saving,
            // sending or redrawing.
            if (resultCode == RESULT_CODE_MALE) {
                mUserAcc.gender = 1;
            } else if (resultCode == RESULT_CODE_FEMALE) {
                mUserAcc.gender = 2;
            } else return;
            mUserAcc.save();
            SLoginApi.setUserInfo(this, mUserAcc);
            update();
        });
    }

    private void setBirthday() {
        String selected;
        // The stored birthday is the picker's starting date only when its numeric value is
        // positive; otherwise the picker opens at 2000-01-01.
        if (mUserAcc != null && mUserAcc.birthday > 0)
            selected = mUserAcc.getBirthday();
        else
            selected = "2000-01-01";
        SDatePicker.showDialog(this, selected, null, null, (y, m, d) -> {
            if (mUserAcc != null) {
                // The picked year, month and day go through setBirthday, then the same save, send
                // and redraw steps as the other edits.
                mUserAcc.setBirthday(y, m, d);
                mUserAcc.save();
                SLoginApi.setUserInfo(this, mUserAcc);
                update();
            }
        });
    }

    private void setSignature() {
        STextInputActivity.startActivityForResult(this, getString(R.string.slib_signature),
                mUserAcc.signature, getString(R.string.slib_set_signature), SIGNATURE_LEN_MAX, (resultCode, data) -> {
            if (resultCode == 1) {
                if (data != null) {
                    String signature = data.getStringExtra("EXTRA_TEXT_INPUT_RESULT");
                    if (mUserAcc != null) {
                        // Same save-then-send-then-redraw order as the nickname edit, with the
                        // longer length limit.
                        mUserAcc.signature = signature;
                        mUserAcc.save();
                        SLoginApi.setUserInfo(this, mUserAcc);
                        update();
                    }
                }
            }
        });
    }

    private void enterSecurityCenter() {
        // When the security center returns RESULT_CODE_CONFIRMED, this screen finishes as well;
        // any other result leaves it open.
        SSecurityCenterActivity.startActivityForResult(this, (resultCode, data) -> {
            if (resultCode == RESULT_CODE_CONFIRMED) {
                finish();
            }
        });
    }

    private void uploadAvatar(String avatarPath) {
        // A null or empty result counts as success and redraws the avatar; a non-empty result or
        // onError counts as failure. Both paths end in uploadAvatarEnd, which closes the waiting
        // window opened just below.
        SLoginApi.uploadAvatar(this, mUserAcc, avatarPath, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                if (result == null || result.isEmpty()) {
                    update();
                    uploadAvatarEnd(false);
                } else {
                    uploadAvatarEnd(true);
                }
            }

            @Override
            public void onError(int errCode, String msg) {
                uploadAvatarEnd(true);
            }
        });
        String title = getString(R.string.slib_plase_wait);
        mWaitingWindow.open(this, title);
    }

    /**
     * Closes the waiting window, then shows a coloured tip: the failure colour and text when
     * failed is true, the success colour and text otherwise.
     */
    private void uploadAvatarEnd(boolean failed) {
        mWaitingWindow.close();
        int tipColor;
        String title;
        if (failed) {
            tipColor = ContextCompat.getColor(this, R.color.colorFailed);
            title = getString(R.string.slib_upload_avatar_failed);
        } else {
            tipColor = ContextCompat.getColor(this, R.color.colorSucceeded);
            title = getString(R.string.slib_upload_avatar_succeeded);
        }
        mTipView.setTextColor(tipColor);
        mTipView.setText(title);
        mTipView.show(1, 2000);
    }

    /**
     * A null activity is ignored. No result callback is passed, so the caller gets nothing back
     * when this screen closes.
     */
    public static void startActivityForResult(SActivityBase sAct) {
        if (sAct != null) {
            Intent intent = new Intent(sAct, SAccInfoActivity.class);
            sAct.startActivityForResult(intent, null);
            sAct.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Writes only when DEBUG is true; a null message is logged as the text "null".
     */
    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg != null ? msg : "null");
    }
}
