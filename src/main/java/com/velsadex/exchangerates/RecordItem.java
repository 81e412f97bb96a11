/*
 * List row for one Record. getLayoutResMap maps the single view type to the row layout that
 * SListView inflates. setupView fills the row's texts and turns a long press into an onRemove call
 * on the handler given by setEventHandler. record must be assigned before the row is bound.
 */
package com.velsadex.exchangerates;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.widget.listview.SListViewItem;

public class RecordItem extends SListViewItem {
    public interface EventHandler {
        void onRemove(RecordItem item);
    }

    private final static String TAG = "RecordItem";
    private final static boolean DEBUG = false;

    private final static int ITEM_TYPE_NORMAL = 1;

    Record record;

    private EventHandler mEventHandler;
    private final DataController mDc;

    public RecordItem(DataController dc) {
        ViewType = ITEM_TYPE_NORMAL;
        mDc = dc;
    }
    static SparseIntArray getLayoutResMap() {
        SparseIntArray layResMap = new SparseIntArray();
        layResMap.put(ITEM_TYPE_NORMAL, R.layout.item_record_unit);
        return layResMap;
    }
    @Override
    protected void setupView(View view) {
        // If the view or the record is missing, the row is left unfilled and gets no long-press
        // listener.
        if (view == null || record == null) return;
        view.setOnLongClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onRemove(RecordItem.this);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });
        Currency fromCur = mDc.getCurrency(record.base_code);
        Currency toCur = mDc.getCurrency(record.to_code);
        TextView tv = view.findViewById(R.id.item_tv_to_info);
        // The amount is shown in the target currency and the converted result in the base
        // currency, matching getResultString's amount divided by rate.
        tv.setText(record.getAmountString() + " " + toCur.code);
        tv = view.findViewById(R.id.item_tv_base_info);
        tv.setText(record.getResultString() + " " + fromCur.code);
        tv = view.findViewById(R.id.item_tv_time);
        tv.setText(record.getTimeString());
        tv = view.findViewById(R.id.item_tv_rate);
        tv.setText(record.getRateString());
    }
    void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }
    private static void log(String log) {
        if (DEBUG) Log.d(TAG, log);
    }
}
