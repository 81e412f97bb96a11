/*
 * Builds one row of the option menu list: an optional icon, a text taken from a string resource or
 * from cont, and a divider line. SOptionMenu fills the package-visible fields and sets an event
 * handler. SListView uses the layout that getLayoutResMap gives for this ViewType, then setupView
 * applies the sizes, font, text and icon to that view. A click anywhere on the row passes the item
 * itself to the handler.
 */
package com.velsadex.slib.dialog;

import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

class SOptionItem extends SListViewItem {
    private static final boolean DEBUG = false;
    private static final String TAG = "SOptionItem";

    interface EventHandler {
        void onClick(SOptionItem item);
    }

    private static final int ITEM_TYPE_OPTION = 1;

    /**
     * Total row height in dp, shared by the divider and the text. SOptionMenu also uses it to
     * estimate the menu height.
     */
    static final float ITEM_HEIGHT_DP = 48;

    int icon;
    /**
     * String resource id; when nonzero it is used instead of cont.
     */
    int title;
    String cont;
    int fontSizeDp = 14, fontColor = 0xFF666666;
    float lineSizeDp = 0.5f;
    int lineMarginDp = 15;
    boolean centerText = false;

    private EventHandler mEventHandler;

    /**
     * Maps the single item view type to its row layout, for the list view to use.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_OPTION, R.layout.slib_item_option);
        return map;
    }

    SOptionItem() {
        ViewType = ITEM_TYPE_OPTION;
    }

    @Override
    protected void setupView(View view) {
        if (DEBUG) log("setupView");
        if (view == null) return;
        view.findViewById(R.id.slib_item_option).setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onClick(this);
        });

        View line = view.findViewById(R.id.slib_lay_item_line);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) line.getLayoutParams();
        mlp.height = SScreen.dp2Px(lineSizeDp);
        mlp.leftMargin = SScreen.dp2Px(lineMarginDp);
        mlp.rightMargin = SScreen.dp2Px(lineMarginDp);
        line.setLayoutParams(mlp);

        TextView tv = view.findViewById(R.id.slib_iv_item_title);
        mlp = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
        // The text gets the row height minus the divider thickness, so together they fill
        // ITEM_HEIGHT_DP. For example, 48 - 0.5 = 47.5 dp.
        mlp.height = SScreen.dp2Px(ITEM_HEIGHT_DP - lineSizeDp);
        mlp.leftMargin = SScreen.dp2Px(lineMarginDp);
        mlp.rightMargin = SScreen.dp2Px(lineMarginDp);
        tv.setLayoutParams(mlp);

        String msg;
        if (title != 0) {
            msg = view.getContext().getString(title);
        } else {
            msg = cont;
        }
        // Centered text is centered both ways; otherwise it is only centered vertically and keeps
        // its horizontal start.
        tv.setGravity(centerText ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSizeDp);
        tv.setTextColor(fontColor);
        tv.setText(msg);

        ImageView iv = view.findViewById(R.id.slib_iv_item_icon);
        if (icon == 0) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(icon);
        }
    }

    void setEventHandler(EventHandler handler) {
        if (DEBUG) log("setEventHandler");
        mEventHandler = handler;
    }

    private static void log(String msg) {
        if (DEBUG) Log.v(TAG, msg);
    }
}
