/*
 * Keeps a table of text view ids, each with where its normal size comes from, and on update looks
 * each id up under an activity or root view and sets its pixel size. apply reads the base size
 * from a dimen or from a style's textSize, scales it by the factor for the clamped level, and
 * raises it to the minimum dimen when one is given. The size is always worked out from the base
 * and never from the view's current size. So update can run again whenever the level changes
 * without the sizes drifting.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.info.SConfigsBase;

/**
 * Text views whose text size follows the user's font-size level (SConfigsBase.FONT_SIZE_SMALL to
 * FONT_SIZE_MAX). Ids that are not found under the root being updated are skipped, so one manager
 * can serve several screens.
 */
public class SResizableFontManager {
    /** Size factor per level, FONT_SIZE_SMALL to FONT_SIZE_MAX. */
    private static final float[] LEVEL_FACTORS = {0.85f, 1.0f, 1.15f, 1.3f};

    /**
     * Where one view's normal and minimum sizes come from; 0 in a field means unset.
     */
    private static class Item {
        int styleId;
        int baseSpId;
        int minSpId;
    }

    /**
     * Keyed by view id, so addItem for the same id replaces the entry and update visits each id
     * once.
     */
    private final SparseArray<Item> mItems = new SparseArray<>();

    public SResizableFontManager() {
    }

    /**
     * Registers the text view viewId, replacing an earlier entry for it. Its normal size is the
     * dimen baseSpId, or when that is 0 the android:textSize of style styleId. minSpId is a dimen
     * below which the size never goes (0 for none).
     */
    public void addItem(int viewId, int styleId, int baseSpId, int minSpId) {
        Item item = new Item();
        item.styleId = styleId;
        item.baseSpId = baseSpId;
        item.minSpId = minSpId;
        mItems.put(viewId, item);
    }

    /** Sizes the registered text views found in activity for fontSize. */
    public void update(Activity activity, int fontSize) {
        if (activity == null)
            return;
        for (int i = 0; i < mItems.size(); i++)
            apply(activity.findViewById(mItems.keyAt(i)), mItems.valueAt(i), fontSize);
    }

    /** Sizes the registered text views found under root for fontSize. */
    public void update(View root, int fontSize) {
        if (root == null)
            return;
        for (int i = 0; i < mItems.size(); i++)
            apply(root.findViewById(mItems.keyAt(i)), mItems.valueAt(i), fontSize);
    }

    private static void apply(View view, Item item, int fontSize) {
        // A null view, because the id is not under this root, or a view that is not a TextView is
        // skipped.
        if (!(view instanceof TextView))
            return;
        Context context = view.getContext();
        float base = 0;
        if (item.baseSpId != 0) {
            base = context.getResources().getDimension(item.baseSpId);
        } else if (item.styleId != 0) {
            // Only textSize is read from the style, and getDimension returns it in pixels, the
            // same unit as the dimen path.
            TypedArray a = context.obtainStyledAttributes(item.styleId, new int[]{android.R.attr.textSize});
            base = a.getDimension(0, 0);
            a.recycle();
        }
        // Neither source gave a size, so the view keeps the size it already has.
        if (base <= 0)
            return;

        int level = Math.max(SConfigsBase.FONT_SIZE_SMALL, Math.min(SConfigsBase.FONT_SIZE_MAX, fontSize));
        // Example: a base of 16 px with the clamped level at index 2 gives 16 × 1.15 = 18.4 px;
        // with a minimum dimen of 20 px the next step raises it to 20 px.
        float size = base * LEVEL_FACTORS[level];
        // Both values are already in pixels, so the result is set with COMPLEX_UNIT_PX and not
        // scaled again.
        if (item.minSpId != 0)
            size = Math.max(size, context.getResources().getDimension(item.minSpId));
        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
