/*
 * One selectable row in the sync record list, holding a fixed record id, a description and a
 * selected flag. setupView binds these into the row layout each time the list draws it, so callers
 * change state with setSelected or setDesc and then ask the list to redraw. Clicks on the row body
 * go to the EventHandler that the sync activity installs, which toggles the selection.
 */
package com.velsadex.slib.platform;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

public class SSyncItem extends SListViewItem {
    private static final String TAG = "SSyncItem";
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void onClick(SSyncItem item);
    }

    private static final int ITEM_TYPE_RECORD = 1;

    private final int mId;
    private String mDesc;
    private boolean mSelected;
    private EventHandler mEventHandler;

    public SSyncItem(int id) {
        mId = id;
        mDesc = "";
        mSelected = false;
        ViewType = ITEM_TYPE_RECORD;
    }

    /**
     * Maps the single row type to its layout, as SListView.init expects.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray layoutIds = new SparseIntArray();

        layoutIds.put(ITEM_TYPE_RECORD, R.layout.slib_item_sync_recrod);

        return layoutIds;
    }

    @Override
    protected void setupView(View layout) {
        if (layout != null) {
            View lay = layout.findViewById(R.id.item_lay_body);
            if (lay != null) {
                lay.setOnClickListener(v -> {
                    // The handler is read at click time, so one set after binding still receives
                    // the click.
                    if (mEventHandler != null)
                        mEventHandler.onClick(this);
                });
            }

            TextView tv = layout.findViewById(R.id.item_tv_desc);
            if (tv != null) {
                tv.setText(mDesc);
            }

            ImageView iv = layout.findViewById(R.id.item_iv_selected);
            if (iv != null) {
                iv.setImageResource(mSelected ? R.drawable.img_sync_selected : R.drawable.img_sync_unselected);
            }
        }
    }

    public int getId() {
        return mId;
    }

    public void setDesc(String desc) {
        mDesc = desc;
        // Null is stored as an empty string, so setupView never sets null text.
        if (mDesc == null)
            mDesc = "";
        log("setDesc: " + mDesc);
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        log("setSelected: " + mSelected);
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
