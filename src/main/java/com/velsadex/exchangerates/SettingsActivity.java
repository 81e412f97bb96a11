/*
 * Runs the settings screen: onCreate wires each row to an action, and update() redraws the base
 * currency, auto-locating switch and default amount from Configs. update() runs on every resume
 * and after each change. Edits to those three settings are written to Configs straight away, then
 * uploadParams() debounces a single Params.upload a second after the last edit. Login is set up
 * once in onCreate and refreshed in onResume.
 */
package com.velsadex.exchangerates;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.ad.opensdk.SQqSdk;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.login.SLogin;
import com.velsadex.slib.platform.SFaq;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SRedDotTextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SettingsActivity";

    private DataController mDc;

    private SHandler mHandler;
    /**
     * Clearing mHandler before uploading marks that no upload is pending any more, so the handler
     * field is non-null only while a delayed upload waits.
     */
    private final Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            mHandler = null;
            Params.upload(SettingsActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DEBUG) log("onCreate in");
        setContentView(R.layout.activity_settings);
        mDc = DataController.getInstance(this);

        // The listener passes each updated account to Params.accParamsUpdated, tying account-level
        // parameters to login events.
        SLogin.init(this, SQqSdk.getInstance(this),
                account -> Params.accParamsUpdated(SettingsActivity.this, account));

        // Registers red-dot slots for the FAQ and authors-works rows; the two ids are distinct
        // single bits, so they can be combined without overlap.
        rdm.register(SRedDotManager.RED_DOT_CODE_FAQ, R.id.rdtv_set_faq);
        rdm.register(SRedDotManager.RED_DOT_CODE_AUTH_WORK, R.id.rdtv_set_authors_works);
        ((SRedDotTextView) findViewById(R.id.rdtv_set_faq))
                .setText(getString(R.string.slib_faq), 15, R.color.colorMajorText);
        ((SRedDotTextView) findViewById(R.id.rdtv_set_authors_works))
                .setText(getString(R.string.slib_authors_works), 15, R.color.colorMajorText);

        findViewById(R.id.sib_set_cancel).setOnClickListener(view -> finish());

        // Opens the currency picker preselected with the current base; only an OK result carrying
        // data changes anything, while a cancel or null data leaves Configs untouched and
        // schedules no upload.
        findViewById(R.id.lay_set_base_cur).setOnClickListener(view ->
            SetCurrencyActivity.startActivityForResult(this, Configs.getBaseCurrency(), (resultCode, data) -> {
                if (resultCode == RESULT_CODE_OK) {
                    if (data != null) {
                        Configs.setBaseCurrency(data.getStringExtra("EXTRA_CURRENCY_RESULT"));
                        update();
                        uploadParams();
                    }
                }
            }));

        ((SImageSwitcher) findViewById(R.id.sis_set_auto_loc)).setOnSideChangedListener(onSideA -> {
            // Side A of the switcher means auto-locating is off, the inverse of the flag passed;
            // update() keeps the same mapping when it redraws.
            Configs.setAutoLocatingOn(!onSideA);
            uploadParams();
        });

        findViewById(R.id.lay_set_def_amount).setOnClickListener(view -> openDefaultAmountDialog());

        findViewById(R.id.lay_set_share).setOnClickListener(view -> share());

        findViewById(R.id.lay_set_thanks).setOnClickListener(view -> {
        });

        findViewById(R.id.lay_set_score).setOnClickListener(view -> score());

        findViewById(R.id.lay_set_authors_works).setOnClickListener(view -> openAuthorsWorksActivity());

        findViewById(R.id.lay_set_faq).setOnClickListener(view -> SFaq.startActivity(SettingsActivity.this));

        findViewById(R.id.lay_set_terms_of_use).setOnClickListener(view -> openTermsOfUseActivity());

        ((TextView) findViewById(R.id.tv_set_ver)).setText(SAppInfo.getVer(this));

        if (DEBUG) log("onCreate out");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs before update() so the login state is refreshed whenever the screen returns to the
        // foreground.
        SLogin.onResume(this);

        update();
    }

    /**
     * Debounce: any pending upload is cancelled and a new one posted one second later. For edits
     * at t=0 s and t=0.5 s, the first runnable is removed and a single upload runs at t=1.5 s.
     */
    private void uploadParams() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    /**
     * Reads every value fresh from Configs, so it reflects changes made in this screen and
     * elsewhere. Side B stands for auto-locating on, the inverse of the listener's onSideA
     * mapping.
     */
    private void update() {
        ((TextView) findViewById(R.id.tv_set_base_cur)).setText(mDc.getCurrencyName(Configs.getBaseCurrency()));
        SImageSwitcher sis = findViewById(R.id.sis_set_auto_loc);
        if (Configs.isAutoLocatingOn()) {
            sis.setToSideB();
        } else {
            sis.setToSideA();
        }
        ((TextView) findViewById(R.id.tv_set_def_amount)).setText("" + Configs.getDefaultAmount());
    }

    /**
     * The picker works on indices 0 to getDefaultAmountMax()-1 rather than on amounts.
     * getDefaultAmountAt maps an index to the amount shown, and getDefaultAmountIndex maps the
     * current amount back to its starting index.
     */
    private void openDefaultAmountDialog() {
        List<SNumberPickerDlg.Info> infoList = new ArrayList<>();
        SNumberPickerDlg.Info defAmountInfo = new SNumberPickerDlg.Info();
        defAmountInfo.title = getString(R.string.default_amount);
        defAmountInfo.minValue = 0;
        defAmountInfo.maxValue = Configs.getDefaultAmountMax() - 1;
        defAmountInfo.value = Configs.getDefaultAmountIndex(Configs.getDefaultAmount());
        defAmountInfo.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public String getDisplayValue(int value) {
                return "" + Configs.getDefaultAmountAt(value);
            }
            @Override
            public void onValueChanged(SNumberPickerDlg dialog, int oldValue, int newValue) {
                // Each value change is stored, redrawn and queued for upload; rapid scrolling
                // through values collapses into one upload through the debounce.
                Configs.setDefaultAmount(Configs.getDefaultAmountAt(newValue));
                update();
                uploadParams();
            }
            @Override
            public String getMessage(int value) {
                return null;
            }
        };
        infoList.add(defAmountInfo);
        SNumberPickerDlg.showDialog(SettingsActivity.this, infoList);
    }

    private void share() {
        DataController.share(this);
    }

    /**
     * The already-scored flag is set as soon as the market page is opened, whatever the user then
     * does there.
     */
    private void score() {
        SNet.visitMarketDetail(SettingsActivity.this);
        Configs.setAlreadyScored(true);
    }

    private void openAuthorsWorksActivity() {
        SAuthorsWorksActivity.startActivity(this);
    }

    private void openTermsOfUseActivity() {
        startActivity(new Intent(SettingsActivity.this, STermsOfUseActivity.class));
    }

    private static void log(String msg) {
    }
}
