/*
 * Lists the saved conversion records from DataController and lets the user delete one. Each resume
 * reloads the list. A long press on a row reaches tryRemoveRecord through the handler set on every
 * RecordItem. It asks for confirmation, and on OK it removes the record and rebuilds the list.
 */
package com.velsadex.exchangerates;

import android.os.Bundle;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SPromptWindow;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.List;

public class MyRatesActivity extends SActivityBase {
    private final static String TAG = "MyRatesActivity";
    private final static boolean DEBUG = false;

    private DataController mDc;
    private List<SListViewItem> mItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_rates);

        mDc = DataController.getInstance(this);

        findViewById(R.id.sib_mrt_cancel).setOnClickListener(view -> {
            finish();
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        update();
    }

    /**
     * Rebuilds from scratch each time: fetches a fresh item list and attaches handlers to it
     * before the list view is built from those items.
     */
    private void update() {
        mItemList = mDc.getRecords();
        setupEventHandler();
        SListView listView = findViewById(R.id.slv_mrt_list);
        listView.init(mItemList, RecordItem.getLayoutResMap());
    }

    private void setupEventHandler() {
        for (SListViewItem listItem: mItemList) {
            // The cast assumes getRecords returns only RecordItem entries; any other item type
            // would throw ClassCastException here.
            RecordItem recordItem = (RecordItem) listItem;
            recordItem.setEventHandler(clicked_recordItem -> {
                if (clicked_recordItem != null) {
                    tryRemoveRecord(clicked_recordItem.record);
                }
            });
        }
    }

    private void tryRemoveRecord(Record record) {
        SPromptWindow promptWindow = new SPromptWindow(this);
        // Both buttons get look 1, the accent colour; the close callback gets 1 for the first
        // button, OK, and deletes.
        promptWindow.setupButtons(getString(R.string.slib_ok), 1,
                getString(R.string.slib_cancel), 1);
        promptWindow.setOnWindowClosed(result -> {
            // Cancel or any other close result leaves the record in place and the list unchanged.
            if (result == 1) {
                mDc.removeRecord(record);
                update();
            }
        });
        promptWindow.open(0, getString(R.string.del_my_rate_question),null);
    }

    private static void log(String log) {
        if (DEBUG) Log.d(TAG, log);
    }
}
