/*
 * A currency-picker list row that is either a section label or a currency entry, depending on the
 * ViewType set by the constructor. getLayoutResMap pairs each view type with its layout. setupView
 * fills the inflated view and forwards clicks on the whole row to the registered handler.
 */
package com.velsadex.exchangerates;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.widget.listview.SListViewItem;

class CurrencyItem extends SListViewItem {
    private static final String TAG = "CurrencyItem";
    private static final boolean DEBUG = false;

    static final private int ITEM_TYPE_NORMAL = 1;
    static final private int ITEM_TYPE_LABEL = 2;

    private String label = "";
    /**
     * Assigned by the caller after construction. A normal item whose currency is still null leaves
     * its image and name views unchanged.
     */
    Currency currency;

    CurrencyItem() {
        ViewType = ITEM_TYPE_NORMAL;
    }

    CurrencyItem(String initLabel) {
        label = initLabel;
        ViewType = ITEM_TYPE_LABEL;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray resMap = new SparseIntArray();
        resMap.put(ITEM_TYPE_NORMAL, R.layout.item_currency_unit);
        resMap.put(ITEM_TYPE_LABEL, R.layout.item_currency_label);
        return resMap;
    }

    @Override
    protected void setupView(View view) {
        if (view == null) {
            return;
        }
        // The listener is attached to label rows as well, so the handler can receive an item whose
        // currency is null.
        view.setOnClickListener(v -> {
            if (mEventHandler != null) {
                mEventHandler.onClick(this);
            }
        });
        // Label rows only look up item_tv_label, and normal rows only look up the image and name
        // views, so each layout needs just its own ids.
        if (ViewType == ITEM_TYPE_LABEL) {
            TextView tv = view.findViewById(R.id.item_tv_label);
            tv.setText(label);
        } else if (currency != null) {
            ImageView iv = view.findViewById(R.id.item_iv_image);
            currency.showImage(iv);
            TextView tv = view.findViewById(R.id.item_tv_name);
            tv.setText(currency.name + " " + currency.code);
        }
    }

    private EventHandler mEventHandler;

    void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    interface EventHandler {
        void onClick(CurrencyItem item);
    }

    private static void log(String msg) {
    }
}
