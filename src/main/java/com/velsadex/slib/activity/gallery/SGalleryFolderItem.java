/*
 * Models one folder row in the gallery list: index, path, name, image count, cover URI and a
 * selected flag. setupView binds the row: Glide loads the cover, and the name and a singular or
 * plural count are shown. A selected row gets a faint primary-colour background. Clicks are
 * forwarded to an optional EventHandler, and getLayoutResMap gives the single view type its
 * layout.
 */
package com.velsadex.slib.activity.gallery;

import android.net.Uri;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.velsadex.slib.R;
import com.velsadex.slib.widget.listview.SListViewItem;

class SGalleryFolderItem extends SListViewItem {
    private static final String TAG = "SGalleryFolderItem";
    private static final boolean DEBUG = false;

    private static final int ITEM_TYPE_NORMAL = 1;

    SGalleryFolderItem(int index, String path, String name, int num, Uri uri) {
        this.index = index;
        this.path = path;
        this.name = name;
        this.num = num;
        this.uri = uri;
        this.selected = false;

        // Must match the key used in getLayoutResMap, or no layout maps to this item.
        ViewType = ITEM_TYPE_NORMAL;
    }

    /**
     * Maps the one view type this item uses to its row layout.
     */
    static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_NORMAL, R.layout.slib_item_gal_folder);
        return map;
    }

    int index;
    String path;
    String name;
    int num;
    Uri uri;
    boolean selected;

    private EventHandler mEventHandler;

    @Override
    protected void setupView(View view) {
        if (DEBUG) log("setupView");
        if (view == null) return;

        View layItem = view.findViewById(R.id.item_lay_item);
        // The handler is read at click time, so setting it after binding still works; with no
        // handler the click does nothing.
        layItem.setOnClickListener(v -> {if (mEventHandler != null) mEventHandler.onClick(this);});

        //img
        ImageView iv = view.findViewById(R.id.slib_aga_iv_folder_img);

        Glide.with(view.getContext())
                .load(uri)
                .into(iv);

        //folder name
        TextView tv = view.findViewById(R.id.slib_aga_tv_folder_name);
        tv.setText(name);

        //num
        tv = view.findViewById(R.id.slib_aga_tv_folder_num);
        String cntStr;
        // Only counts above 1 use the plural unit; 0 and 1 both use the singular one, e.g. 3 gives
        // "3" plus the plural unit.
        if (num > 1) {
            cntStr = "%d" + view.getContext().getString(R.string.slib_aga_pic_unit_s);
        } else {
            cntStr = "%d" + view.getContext().getString(R.string.slib_aga_pic_unit);
        }
        cntStr = String.format(cntStr, num);
        tv.setText(cntStr);

        //selected
        if (selected) {
            // Keeps the RGB of the primary colour and replaces its alpha with 0x18, e.g.
            // 0xFF112233 becomes 0x18112233.
            int clr = (ContextCompat.getColor(view.getContext(), R.color.colorPrimary) & 0xFFFFFF) | 0x18000000;
            view.setBackgroundColor(clr);
        } else {
            // Colour 0 is fully transparent, so an unselected row shows no tint.
            view.setBackgroundColor(0);
        }
    }

    public interface EventHandler {
        public void onClick(SGalleryFolderItem item);
    }

    public void setEventHandler(EventHandler handler) {
        if (DEBUG) log("setEventHandler");
        mEventHandler = handler;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
