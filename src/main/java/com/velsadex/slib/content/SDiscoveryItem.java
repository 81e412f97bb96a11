/*
 * Models one row of a discovery list as an article card, a text-only timestamp row or a bottom
 * row, with the constructor used fixing the type. getLayoutResMap pairs each type with its layout
 * so the list can inflate the right one. setupView then binds whichever of the body, name and
 * cover views that layout contains. Clicks on the body go to an optional EventHandler.
 */
package com.velsadex.slib.content;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

class SDiscoveryItem extends SListViewItem {
    private static final String TAG = "SDiscoveryItem";
    private static final boolean DEBUG = false;

    /**
     * Type ids stored in the inherited ViewType field and used as keys in getLayoutResMap, so they
     * must stay distinct.
     */
    private static final int ITEM_TYPE_CARD = 1;
    private static final int ITEM_TYPE_TIMESTAMP = 2;
    private static final int ITEM_TYPE_BOTTOM = 3;

    /**
     * Extra top margin in dp, given only to the row at position 0 and converted to pixels at bind
     * time.
     */
    private static final int TOP_MARGIN_DP = 14;

    interface EventHandler {
        void onClick(SDiscoveryItem item);
    }

    /**
     * Set only by the card constructor; when non-null it takes precedence over text for the name
     * and also drives the cover image.
     */
    SArticle article;
    private String text;
    private EventHandler mEventHandler;

    SDiscoveryItem(SArticle article) {
        this.article = article;
        ViewType = ITEM_TYPE_CARD;
    }

    SDiscoveryItem(String text) {
        this.text = text;
        ViewType = ITEM_TYPE_TIMESTAMP;
    }

    SDiscoveryItem() {
        ViewType = ITEM_TYPE_BOTTOM;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_CARD, R.layout.slib_item_dsc_card);
        map.put(ITEM_TYPE_TIMESTAMP, R.layout.slib_item_dsc_timestamp);
        map.put(ITEM_TYPE_BOTTOM, R.layout.slib_item_dsc_bottom);
        return map;
    }

    @Override
    protected void setupView(View view) {
        if (DEBUG) log("setupView()");
        if (view == null) {
            if (DEBUG) log("error: view is null");
            return ;
        }
        // Only the first row gets the extra top margin; this assumes the row's layout params are
        // margin params, or the cast throws.
        if (position == 0) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.topMargin = SScreen.dp2Px(TOP_MARGIN_DP);
            view.setLayoutParams(lp);
            if (DEBUG) log("setTopMargin | position=" + position);
        }
        // Each lookup is null-checked, so a layout lacking this view is simply skipped.
        View iv = view.findViewById(R.id.item_lay_body);
        if (iv != null) {
            iv.setOnClickListener(v -> {
                // The handler is read at click time, so one set after binding is still used, and
                // clicks before any handler is set are dropped.
                if (mEventHandler != null) mEventHandler.onClick(this);
            });
        }
        TextView txv = view.findViewById(R.id.item_tv_name);
        if (txv != null) {
            // Cards show the article name; timestamp rows show their text, which stays null for a
            // bottom row unless setText was called.
            if (article != null) txv.setText(article.name);
            else txv.setText(text);
        }
        ImageView ivCover = view.findViewById(R.id.item_iv_cover);
        // Timestamp and bottom rows skip cover loading entirely.
        if (article != null) article.showCover(view.getContext(), ivCover);
    }

    void setText(String text) {
        this.text = text;
    }

    void setEventHandler(EventHandler handler) {this.mEventHandler = handler; }

    private static void log(String msg)  {
        if (DEBUG) Log.d(TAG, msg);
    }
}
