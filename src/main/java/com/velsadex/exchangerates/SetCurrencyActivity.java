/*
 * Currency picker. startActivityForResult opens it with a preset code, and the screen lists
 * DataController's currencies filtered by the search box. Tapping a currency returns its code
 * under EXTRA_CURRENCY_RESULT with RESULT_CODE_OK. Every text change and every resume rebuilds the
 * list, reattaches handlers and scrolls toward the preset. The keyboard closes on a blank click,
 * on scroll start and on a pick. Zoom animations play on opening and leaving.
 */
package com.velsadex.exchangerates;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.widget.STextEditor;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.List;

public class SetCurrencyActivity extends SActivityBase {
    /**
     * Only startActivityForResult below writes this key; callers read the answer through the
     * public EXTRA_CURRENCY_RESULT.
     */
    private final static String EXTRA_CURRENCY = "EXTRA_CURRENCY";
    public final static String EXTRA_CURRENCY_RESULT = "EXTRA_CURRENCY_RESULT";
    private final static String TAG = "SetCurrencyActivity";
    private final static boolean DEBUG = false;

    private DataController mDc;
    private List<SListViewItem> mItemList;
    private String mSearch = "";
    private String mPresetCurrency = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_currency);

        mDc = DataController.getInstance(this);

        findViewById(R.id.sib_scr_back).setOnClickListener(view -> {
            finish();
        });
        ((EditText)findViewById(R.id.et_scr_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                log("beforeTextChanged " + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                log("onTextChanged " + s);
                // Trimmed, so "  usd " searches for "usd". Each keystroke rebuilds the whole list.
                mSearch = s.toString().trim();
                update();
            }

            @Override
            public void afterTextChanged(Editable s) {
                log("afterTextChanged");
            }
        });

        // Cancel is the default result, so leaving through the back button or without a pick
        // reports cancel.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume; with no extras the preset keeps its previous value,
        // initially "".
        parseIntentExtra();
        update();
    }
    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the zoom exit plays when the picker finishes.
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_zoom_exit);
    }

    private void parseIntentExtra() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            mPresetCurrency = bundle.getString(EXTRA_CURRENCY, "");
            log("mPresetCurrency " + mPresetCurrency);
        }
    }
    private void update() {
        mItemList = mDc.getCurrencies(this, mSearch);
        int pos = setupEventHandler();
        SListView listView = findViewById(R.id.slv_scr_list);
        listView.init(mItemList, CurrencyItem.getLayoutResMap());
        listView.scrollToPosition(pos);
        listView.setOnBlankClickListener(view -> {
            tryCloseKeyboard();
        });
        listView.setScrollHandler(new SListView.ScrollHandler() {
            @Override
            public void onStartScroll(SListView view) {
                tryCloseKeyboard();
            }

            @Override
            public void onEndScroll(SListView view) {

            }

            @Override
            public void onScrolled(SListView view, int dx, int dy) {

            }
        });
    }
    /**
     * Returns the scroll target: a preset at index 10 gives 10, one at index 3 gives 0, and no
     * match gives 0. Only the first match counts. Items without a currency still get a handler,
     * but tapping them only closes the keyboard.
     */
    private int setupEventHandler() {
        int pos = 0;
        int presetPos = -1;
        for (SListViewItem listItem: mItemList) {
            CurrencyItem ci = (CurrencyItem) listItem;
            if (ci.currency != null) log("ci.currency " + ci.currency.code);
            log("mPresetCurrency " + mPresetCurrency);
            if (ci.currency != null && presetPos < 0 && ci.currency.code.equals(mPresetCurrency)) {
                log("ci.position " + ci.position);
                presetPos = pos;
            }
            log("pos " + presetPos);
            ci.setEventHandler(clicked_ci -> {
                tryCloseKeyboard();
                if (clicked_ci.currency != null) {
                    // The use count is raised before the result is set and the screen finishes.
                    mDc.incCurrencyUseCount(clicked_ci.currency.code);
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_CURRENCY_RESULT, clicked_ci.currency.code);
                    setResult(RESULT_CODE_OK, intent);
                    finish();
                }
            });
            pos++;
        }
        // Only scroll when the preset currency is further down the list
        if (presetPos >= 7) pos = presetPos;
        else pos = 0;
        return pos;
    }
    private void tryCloseKeyboard() {
        EditText etSearch = findViewById(R.id.et_scr_search);
        STextEditor.closeSoftKeyboard(etSearch);
    }
    /**
     * Does nothing for a null activity. The zoom-in transition is set right after starting, so it
     * applies to this screen's opening.
     */
    public static void startActivityForResult(SActivityBase activity, String presetCur, SResultCallback callback) {
        if (activity != null) {
            Intent intent = new Intent(activity, SetCurrencyActivity.class);
            intent.putExtra(EXTRA_CURRENCY, presetCur);
            activity.startActivityForResult(intent, callback);
            activity.overridePendingTransition(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_stay_put);
        }
    }
    private static void log(String log) {
        if (DEBUG) Log.d(TAG, log);
    }
}
