package com.velsadex.slib.widget.listview;

import android.util.Log;
import android.view.View;

public abstract class SListViewItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "SListViewItem";

    public static final int ITEM_TYPE_BLANK = -1;   //blank
    public static final int ITEM_TYPE_LOAD_MORE = -2;   //load more item
    /**
     * The adapter assigns this type itself; items should not use it.
     */
    public static final int ITEM_TYPE_EMPTY_ITEM = -100;   //empty item. Should be only ONE at first position when there's nothing in the item list.
    public static final int ITEM_TYPE_DEFAULT = 0;

    /**
     * Must match a key in the layout map given to SListView.init.
     */
    public int ViewType;
    public int position;

    public SListViewItem() {
        ViewType = ITEM_TYPE_DEFAULT;
    }

    protected abstract void setupView(View viewRoot);

    private static void log(String msg) {
        if (DEBUG)
            Log.e(TAG, msg);
    }
}
