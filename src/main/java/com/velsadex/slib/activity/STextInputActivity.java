/*
 * Full-screen text editor started for a result from an activity or a dialog. The caller supplies a
 * title, content, a hint and an optional maximum length. Done returns the text under
 * EXTRA_TEXT_INPUT_RESULT with RESULT_CODE_OK, and any other exit reports RESULT_CODE_CANCEL. When
 * a limit is set, every text change refreshes an "(n/max)" counter.
 */
package com.velsadex.slib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.STextEditor;

public class STextInputActivity extends SActivityBase {
    private static final String TAG = "STextInputActivity";
    static final boolean DEBUG = false;

    /**
     * Public key callers use to read the typed text from the returned Intent.
     */
    public static final String EXTRA_TEXT_INPUT_RESULT = "EXTRA_TEXT_INPUT_RESULT";

    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_CONTENT = "EXTRA_CONTENT";
    private static final String EXTRA_HINT = "EXTRA_HINT";
    private static final String EXTRA_MAX_LENGTH = "EXTRA_MAX_LENGTH";

    private TextView mTvTitle, mTvCount;
    private STextEditor mSteText;

    /**
     * Stays 0 when no extras arrive or no positive limit is given; 0 disables both the length
     * filter and the counter.
     */
    private int mMaxLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_tia_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_text_input);

        mTvTitle = findViewById(R.id.slib_tia_tv_title);

        mSteText = findViewById(R.id.slib_tia_ste_text_input);
        // Fires for user edits and for the setText calls in parseIntentExtra and updateCount. The
        // nested call triggered by truncation sees text already within the limit, so it only
        // updates the counter.
        mSteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateCount();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });
        mTvCount = findViewById(R.id.slib_tia_tv_count);

        findViewById(R.id.slib_tia_sib_back).setOnClickListener((view) -> {
            STextInputActivity.this.setResult(RESULT_CODE_CANCEL);
            finish();
        });

        findViewById(R.id.slib_tia_sib_done).setOnClickListener((view) -> {
            String text = mSteText.getText().toString();
            Intent data = new Intent();
            data.putExtra(EXTRA_TEXT_INPUT_RESULT, text);
            STextInputActivity.this.setResult(RESULT_CODE_OK, data);
            finish();
        });

        // Default result, so the system back key or any finish other than Done reports cancel;
        // Done overwrites it.
        setResult(RESULT_CODE_CANCEL);

        // Runs after the views are looked up, because it writes into mTvTitle and mSteText.
        parseIntentExtra();
    }

    @Override
    public void onResume() {
        super.onResume();
        mSteText.open(this);
    }

    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras the title, content and hint stay unset, and the counter is never shown.
        if (bundle != null) {
            String title = bundle.getString(EXTRA_TITLE, "");
            String content = bundle.getString(EXTRA_CONTENT, "");
            String hint = bundle.getString(EXTRA_HINT, "");
            mMaxLength = bundle.getInt(EXTRA_MAX_LENGTH, 0);
            // A non-positive max length means no limit
            if (mMaxLength > 0) {
                // setFilters replaces the editor's existing input filters with this single length
                // filter.
                mSteText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mMaxLength)});
            }
            mTvTitle.setText(title);
            mSteText.setText(content);
            mSteText.setHint(hint);
            updateCount();
        }
    }

    /**
     * Trims text longer than the limit and then shows its length. For example, with max 10, text
     * "abcd" shows "(4/10)", and 12 characters are cut to 10 and show "(10/10)".
     */
    private void updateCount() {
        if (mMaxLength <= 0) return;
        String text = mSteText.getText().toString();
        if (text.length() > mMaxLength) {
            text = text.substring(0, mMaxLength);
            mSteText.setText(text);
        }
        String count = "(" + text.length() + "/" + mMaxLength + ")";
        mTvCount.setText(count);
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_fade_in,
                R.anim.anim_activity_fade_out);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Only an SActivityBase or SDialogBase starts the editor; any other object, including null,
     * returns silently and the callback never fires. A dialog supplies its own context and launch,
     * and only the activity path applies the fade transition.
     */
    public static void startActivityForResult(Object obj, String title, String content, String hint, int maxLength, SResultCallback callback) {
        boolean isActivity = true;
        if (obj instanceof SActivityBase == false) {
            if (obj instanceof SDialogBase == false)
                return;
            isActivity = false;
        }
        SActivityBase activity = null;
        SDialogBase dialogBase = null;
        Context packageContext;
        if (isActivity) {
            activity = (SActivityBase) obj;
            packageContext = activity;
        } else {
            dialogBase = (SDialogBase) obj;
            packageContext = dialogBase.getContext();
        }
        Intent intent = new Intent(packageContext, STextInputActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_CONTENT, content);
        intent.putExtra(EXTRA_HINT, hint);
        intent.putExtra(EXTRA_MAX_LENGTH, maxLength);
        if (isActivity) {
            activity.startActivityForResult(intent, callback);
            activity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        } else {
            dialogBase.startActivityForResult(intent, callback);
        }
    }

    private static void log(String message) {
    }
}
