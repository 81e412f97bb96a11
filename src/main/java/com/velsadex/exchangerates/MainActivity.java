/*
 * Main screen of the app, showing currency cards with a page indicator and an "updated at" label.
 * onCreate sets base-class options, wires the settings red dot and the buttons, and gives the card
 * viewer a callback that redraws the indicator dots. Each resume starts a handler loop that, every
 * 10 seconds, asks the Api for currencies and rates. Each reply refreshes the card viewer and the
 * label. Resume also checks whether the auto locating setting changed, so the viewer can add or
 * drop its location page. onDestroy stops the loop and location before releasing the viewer.
 */
package com.velsadex.exchangerates;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.activity.ad.SAdController;
import com.velsadex.slib.ad.android.SLocation;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.platform.SRedDotManager;

public class MainActivity extends SActivityBase {
    private final static String TAG = "MainActivity";
    private final static boolean DEBUG = false;

    /**
     * Entry 0 is the location icon; entries 1 to 10 are dot views, so at most ten card positions
     * besides the location page get a dot, and cards beyond that have none.
     */
    private final static int[] INDICATOR_ID = new int[] {R.id.iv_main_ind_pos,
            R.id.v_main_ind_pos1, R.id.v_main_ind_pos2, R.id.v_main_ind_pos3, R.id.v_main_ind_pos4, R.id.v_main_ind_pos5,
            R.id.v_main_ind_pos6, R.id.v_main_ind_pos7, R.id.v_main_ind_pos8,R.id.v_main_ind_pos9, R.id.v_main_ind_pos_new};

    private DataController mDc;
    private Api mApi;
    private CardViewer mCardViewer;
    private SHandler mHandler;
    private SLocation mLoc;
    /**
     * Last seen value of the auto locating setting; updateCards compares it with Configs to catch
     * a change made while this screen was in the background.
     */
    private boolean mAutoLocOn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These base-class fields are assigned before super.onCreate, so they are already in place
        // when it runs.
        sAdControllerClass = SAdController.class;
        autoQueryStatInterval = 120;
        isMainActivity = true;
        adNotifyBarResId = R.id.anb_main_bar;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mDc = DataController.getInstance(this);
        mApi = new Api(this);
        mLoc = new SLocation(this);

        // The returned instance is dropped; the call only makes getInstance run with this context
        // at startup.
        Calculator.getInstance(this);

        mAutoLocOn = Configs.isAutoLocatingOn();

        mCardViewer = findViewById(R.id.cv_main_cards);
        // Settings menu entry, red-dot signal flags
        rdm.registerMenu(SRedDotManager.RED_DOT_MENU_1,
                SRedDotManager.RED_DOT_CODE_FAQ | SRedDotManager.RED_DOT_CODE_AUTH_WORK, show -> {
            View rdv = findViewById(R.id.lay_main_red_dot);
            if (show) {
                rdv.setVisibility(View.VISIBLE);
            } else {
                rdv.setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.sib_main_my_rates).setOnClickListener(v -> {
            startActivity(new Intent(this, MyRatesActivity.class));
        });
        findViewById(R.id.sib_main_settings).setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        });
        findViewById(R.id.lay_main_red_dot).setOnClickListener(v -> {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        });
        // The viewer calls updateIndicators with the current position, the card count and whether
        // a new card exists, whenever those change.
        mCardViewer.init(this, this::updateIndicators);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the base class reports isOnResumeFinished, the refresh below is skipped for this
        // resume.
        if (isOnResumeFinished) return;

        startUpdateBaseInfo();
        updateCards();
        update();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Callbacks are removed before the handler is dropped, so the pending 10-second post
        // cannot run against a destroyed activity.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUpdateBaseInfo);
            mHandler = null;
        }
        if (mLoc != null) {
            mLoc.stop();
            mLoc = null;
        }
        mCardViewer.release();
        super.onDestroy();
    }

    @Override
    protected void onAccParamsUpdated(String params) {
        log("onAccParamsUpdated " + (params == null ? "NULL" : params));
        Params.accParamsUpdated(this, params);
    }

    Api getApi() {
        return mApi;
    }
    SLocation getLoc() {
        return mLoc;
    }
    /**
     * A non-null mHandler means the loop is already running, so repeated resumes never start a
     * second one; the first run comes after 10 ms.
     */
    private void startUpdateBaseInfo() {
        if (mHandler == null) {
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableUpdateBaseInfo, 10);
        }
    }
    /**
     * Both requests are fired without waiting for each other, and the next run is booked 10000 ms
     * later whether they succeed or not. When both reply, updateBaseInfo runs twice in one cycle.
     */
    private final Runnable mRunnableUpdateBaseInfo = new Runnable() {
        @Override
        public void run() {
            mApi.updateCurrencies(() -> {
                updateBaseInfo();
            });
            mApi.updateXrates(() -> {
                updateBaseInfo();
            });
            mHandler.postDelayed(mRunnableUpdateBaseInfo, 10000);
        }
    };
    private void updateBaseInfo() {
        if (mCardViewer != null) {
            mCardViewer.onBaseInfoUpdated();
        }
        update();
    }
    private void updateCards() {
        // Acts only on a change, e.g. turning auto locating on in settings makes the viewer insert
        // the location page on return.
        if (mAutoLocOn != Configs.isAutoLocatingOn()) {
            mAutoLocOn = Configs.isAutoLocatingOn();
            mCardViewer.updateAutoLocPage();
        }
    }

    /**
     * With auto locating on, card position 0 is the location page and dots start at position 1;
     * with it off, dot n stands for position n - 1. A new card is always the last one, size
     * - 1, and gets its own dot style.
     */
    private void updateIndicators(int curPos, int size, boolean hasNew) {
        int dotOffset = 0;

        ImageView iv = findViewById(INDICATOR_ID[0]);

        boolean vis = Configs.isAutoLocatingOn();
        if (vis) {
            iv.setVisibility(View.VISIBLE);
            if (curPos == 0) iv.setImageResource(R.drawable.img_location);
            else iv.setImageResource(R.drawable.img_location_d);
            dotOffset = 1;
        } else {
            iv.setVisibility(View.GONE);
        }

        for (int n = 1; n < INDICATOR_ID.length; n++) {
            View v = findViewById(INDICATOR_ID[n]);
            // Example: with auto locating on (offset 1) and size 4, dots n = 1..3 stand for
            // positions 1..3 and show, n = 4..10 hide. With it off and size 4, dots 1..4 show
            // positions 0..3.
            if (n - 1 + dotOffset < size) {
                v.setVisibility(View.VISIBLE);
                if (n - 1 + dotOffset == curPos) {
                    // Each dot has a selected and a dimmed (_d) look, and the new card uses its
                    // own pair of looks for both.
                    if (hasNew && n - 1 + dotOffset == size - 1) v.setBackgroundResource(R.drawable.xml_new_card_ind_dot);
                    else v.setBackgroundResource(R.drawable.xml_card_ind_dot);
                } else {
                    if (hasNew && n - 1 + dotOffset == size - 1) v.setBackgroundResource(R.drawable.xml_new_card_ind_dot_d);
                    else v.setBackgroundResource(R.drawable.xml_card_ind_dot_d);
                }
            } else {
                v.setVisibility(View.GONE);
            }
        }
    }

    private void update() {
        // A timestamp of 0 or less means no rates are stored yet, so the label keeps whatever text
        // the layout gives it.
        int timestamp = mDc.getXratesTimeStamp();
        if (timestamp > 0) {
            TextView tv = findViewById(R.id.tv_main_update);
            tv.setText(getString(R.string.updated_at) + XRate.getTimeString(timestamp));
        }
    }

    private static void log(String log) {
        if (DEBUG) Log.d(TAG, log);
    }
}
