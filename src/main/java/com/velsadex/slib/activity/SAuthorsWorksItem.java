/*
 * Binds one product entry to a row of the authors' works list. getLayoutResMap maps the single
 * view type to its layout, and setupView fills the row's name, brief, rounded logo and promotion
 * badge and routes clicks to the handler set by setEventHandler. The activity creates each item
 * from an SPdtInfo, sets the handler, and passes the map to SListView.init.
 */
package com.velsadex.slib.activity;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;

class SAuthorsWorksItem extends SListViewItem {
    private static final String TAG = "SAuthorsWorksItem";
    private static final boolean DEBUG = false;

    interface EventHandler {
        void onClick(SAuthorsWorksItem item);
    }

    static final int ITEM_TYPE_NORMAL = 1;

    private EventHandler mEventHandler;
    private final SAuthorsWorksActivity.SPdtInfo mInfo;

    SAuthorsWorksItem(SAuthorsWorksActivity.SPdtInfo info) {
        // Every item uses ITEM_TYPE_NORMAL, matching the one entry in getLayoutResMap.
        ViewType = ITEM_TYPE_NORMAL;

        mInfo = info;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray resMap = new SparseIntArray();
        resMap.put(ITEM_TYPE_NORMAL, R.layout.slib_item_authors_works_unit);
        return resMap;
    }

    /**
     * The name, brief, button, body and badge views are optional: each is skipped when the layout
     * lacks it.
     */
    @Override
    protected void setupView(View v) {
        if (v == null) return;

        View layBody = v.findViewById(R.id.slib_lay_item_body);
        if (layBody != null) {
            // The body and the button both send this same item to the handler; with no handler
            // set, clicks do nothing.
            layBody.setOnClickListener(v1 -> {
                if (mEventHandler != null) mEventHandler.onClick(SAuthorsWorksItem.this);
            });
        }
        View stbBtn = v.findViewById(R.id.slib_stb_item_btn);
        if (stbBtn != null) {
            stbBtn.setOnClickListener(v1 -> {
                if (mEventHandler != null) mEventHandler.onClick(SAuthorsWorksItem.this);
            });
        }

        if (mInfo != null) {
            TextView tvName = v.findViewById(R.id.slib_tv_item_name);
            if (tvName != null) tvName.setText(mInfo.name);
            TextView tvBrief = v.findViewById(R.id.slib_tv_item_brief);
            if (tvBrief != null) tvBrief.setText(mInfo.brief);
            ImageView ivLogo = v.findViewById(R.id.slib_iv_item_logo);
            // The logo URL is the SAppInfo.getResUrl prefix for this logo name followed by the
            // name itself.
            String url = SAppInfo.getResUrl(v.getContext(), mInfo.logo) + mInfo.logo;
            RequestOptions options = new RequestOptions();

            List<Transformation<Bitmap>> transformations = new ArrayList<>();
            // Corners are rounded with a 10 dp radius, converted to pixels by SScreen.
            transformations.add(new RoundedCorners(SScreen.dp2Px(10)));
            RequestOptions transform = options.transform(new MultiTransformation<>(transformations));

            try {
                Glide.with(v.getContext())
                        .load(url)
                        .apply(transform)
                        .into(ivLogo);//视图
            } catch (Exception e) {
                log("Glide Exception: " + e.getMessage());
            }

            ImageView ivPmt = v.findViewById(R.id.slib_iv_item_pmt);
            if (ivPmt != null) {
                // Zero means no badge: a null promotion or any value other than "new", "sale" or
                // "hot" hides it.
                int promotionRes = 0;
                if (mInfo.promotion != null) {
                    switch (mInfo.promotion) {
                        case "new":
                            promotionRes = R.drawable.img_awk_pmt_new;
                            break;
                        case "sale":
                            promotionRes = R.drawable.img_awk_pmt_sale;
                            break;
                        case "hot":
                            promotionRes = R.drawable.img_awk_pmt_hot;
                            break;
                    }
                }

                if (promotionRes == 0) {
                    // INVISIBLE rather than GONE keeps the badge's space in the row layout.
                    ivPmt.setVisibility(View.INVISIBLE);
                } else {
                    ivPmt.setVisibility(View.VISIBLE);
                    ivPmt.setImageResource(promotionRes);
                }
            }
        }
    }

    void setEventHandler(EventHandler eh) {
        mEventHandler = eh;
    }

    /**
     * Used by the activity's click handler to read the product's pkg.
     */
    SAuthorsWorksActivity.SPdtInfo getInfo() {
        return mInfo;
    }

    private static void log(String msg) {
        if (DEBUG) Log.i(TAG, msg);
    }
}
