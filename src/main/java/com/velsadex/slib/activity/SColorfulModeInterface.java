/*
 * Declares how screens switch views between a normal and a night look, and gives a Helper that
 * keeps a list of per-view light and dark values. Callers register entries with addColorfulItem,
 * then call updateColorfulMode with the activity or a root view whenever the mode changes. Each
 * entry's view is looked up by id, and the value for the mode is written through the setter that
 * its ColorfulType names. Entries without a light value are left alone in normal mode.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Views that follow the colorful mode (SConfigsBase.COLORFUL_MODE_NORMAL or COLORFUL_MODE_NIGHT):
 * registered views get their light value in normal mode and their dark value in night mode.
 */
public interface SColorfulModeInterface {

    /** What a registered value is applied to. */
    enum ColorfulType {
        /** View.setBackgroundColor with a colour value. */
        BACKGROUND_COLOR,
        /** View.setBackgroundResource with a drawable or colour resource id. */
        BACKGROUND_RESOURCE,
        /** TextView.setTextColor with a colour value. */
        TEXT_COLOR,
        /** ImageView.setImageResource with a drawable resource id. */
        IMAGE_RESOURCE
    }

    /**
     * Applies colorfulMode, one of the SConfigsBase colorful-mode constants, to the implementer's
     * registered views.
     */
    void updateColorfulMode(int colorfulMode);

    /**
     * Registers a night-only value under a view id and key, as Helper's four-argument
     * addColorfulItem does.
     */
    void addColorfulItem(int id, int resId, ColorfulType type, int color);

    /**
     * Registry of colorful views. An entry is a view id, a key chosen by the caller (for example
     * the layout the view belongs to), a type and the two values. Ids that are not found under the
     * root being updated are skipped, so one helper can serve several screens.
     */
    class Helper {
        /**
         * One registration. Its viewId, key and type together identify it, so put keeps at most
         * one entry for each such triple.
         */
        private static class Item {
            int viewId;
            int key;
            ColorfulType type;
            /** Null when the view keeps its layout's look in normal mode. */
            Integer light;
            int dark;
        }

        /**
         * Kept in registration order, so views are updated in the order they were first
         * registered; replacing an entry keeps its place in the list.
         */
        private final List<Item> mItems = new ArrayList<>();

        public Helper() {
        }

        /**
         * Registers light and dark values for a view; an entry with the same view id, key and type
         * is replaced.
         */
        public void addColorfulItem(int viewId, int key, ColorfulType type, int light, int dark) {
            put(viewId, key, type, light, dark);
        }

        /**
         * Registers a night-mode value only: in normal mode the view keeps what its layout gives
         * it. id is the view id, resId the key of the entry.
         */
        public void addColorfulItem(int id, int resId, ColorfulType type, int color) {
            put(id, resId, type, null, color);
        }

        /**
         * Removes the entry of this view id, key and type that was registered with the light value
         * fromValue. The view keeps its current look until it is drawn anew from its layout.
         */
        public void removeColorfulItem(int viewId, int key, ColorfulType type, int fromValue) {
            // An explicit iterator lets matching entries be removed during the walk without a
            // ConcurrentModificationException. Entries added with a night value only have a null
            // light value, so they are never matched here.
            Iterator<Item> it = mItems.iterator();
            while (it.hasNext()) {
                Item item = it.next();
                if (item.viewId == viewId && item.key == key && item.type == type
                        && item.light != null && item.light == fromValue)
                    it.remove();
            }
        }

        /** Applies the values for colorfulMode to the registered views found in activity. */
        public void updateColorfulMode(Activity activity, int colorfulMode) {
            if (activity == null)
                return;
            for (Item item : mItems)
                apply(activity.findViewById(item.viewId), item, colorfulMode);
        }

        /** Applies the values for colorfulMode to the registered views found under root. */
        public void updateColorfulMode(View root, int colorfulMode) {
            if (root == null)
                return;
            for (Item item : mItems)
                apply(root.findViewById(item.viewId), item, colorfulMode);
        }

        /**
         * A null type is dropped silently, so apply never switches on a null type. For example,
         * registering view 7 under key 1 as TEXT_COLOR twice leaves one entry holding the second
         * pair of values.
         */
        private void put(int viewId, int key, ColorfulType type, Integer light, int dark) {
            if (type == null)
                return;
            for (Item item : mItems) {
                if (item.viewId == viewId && item.key == key && item.type == type) {
                    item.light = light;
                    item.dark = dark;
                    return;
                }
            }
            Item item = new Item();
            item.viewId = viewId;
            item.key = key;
            item.type = type;
            item.light = light;
            item.dark = dark;
            mItems.add(item);
        }

        private static void apply(View view, Item item, int colorfulMode) {
            if (view == null)
                return;
            // Night mode picks dark. Every other mode value, unknown ones included, picks light,
            // which is null for night-only entries and then leaves the view untouched.
            Integer value = colorfulMode == SConfigsBase.COLORFUL_MODE_NIGHT ? Integer.valueOf(item.dark) : item.light;
            if (value == null)
                return;
            switch (item.type) {
                case BACKGROUND_COLOR:
                    view.setBackgroundColor(value);
                    break;
                case BACKGROUND_RESOURCE:
                    view.setBackgroundResource(value);
                    break;
                case TEXT_COLOR:
                    // A TEXT_COLOR entry on a view that is not a TextView, or an IMAGE_RESOURCE
                    // entry on one that is not an ImageView, is skipped without error.
                    if (view instanceof TextView)
                        ((TextView) view).setTextColor(value);
                    break;
                case IMAGE_RESOURCE:
                    if (view instanceof ImageView)
                        ((ImageView) view).setImageResource(value);
                    break;
            }
        }
    }
}
