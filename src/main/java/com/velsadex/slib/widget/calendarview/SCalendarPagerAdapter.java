/*
 * Supplies SCalendarPage views to a ViewPager, one per month, keyed by the month's first depoch.
 * The owner fills mBegins through put and remove; keys in a SparseIntArray stay sorted, so key
 * order is chronological, and getPos mirrors positions in right-to-left layouts. Pages are created
 * lazily in instantiateItem and cached in mPages, while mAttached tracks those currently in the
 * container. The boxed first depoch serves as the pager's item object, and isViewFromObject and
 * getItemPosition map it back to a page and a position.
 */
package com.velsadex.slib.widget.calendarview;

import android.graphics.PointF;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.velsadex.slib.utils.SScreen;

class SCalendarPagerAdapter extends PagerAdapter {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarPagerAdapter";

    /**
     * Keys double as values. mPages keeps every created page across destroyItem, while mAttached
     * holds only those added to the container.
     */
    private final SparseIntArray mBegins = new SparseIntArray();
    private final SparseArray<SCalendarPage> mPages = new SparseArray<>();
    private final SparseArray<SCalendarPage> mAttached = new SparseArray<>();

    private final SCalendarPage.EventHandler mEventHandler;
    private final boolean mIsRtl;

    SCalendarPagerAdapter(SCalendarPage.EventHandler handler) {
        mBegins.clear();
        mPages.clear();

        mEventHandler = handler;
        mIsRtl = SScreen.isRTL();
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        log("instantiateItem position " + position);
        int pos = getPos(position);
        int begin = mBegins.keyAt(pos);
        SCalendarPage page;
        // A non-positive key adds no view but is still returned as the item object; destroyItem
        // and the other lookups ignore it.
        if (begin <= 0) {
            return begin;   //empty
        }
        page = mPages.get(begin);
        if (page == null) {
            page = new SCalendarPage(container.getContext());
            page.init(begin, mEventHandler);
            mPages.put(begin, page);
        }
        // A cached page is reused, so destroyItem must have removed it from its previous parent
        // first, or addView throws.
        container.addView(page);
        mAttached.put(begin, page);
        return begin;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        log("destroyItem position " + position);
        // The page is detached but stays in mPages, so a later instantiateItem reuses it without
        // calling init again.
        int begin = (int) object;
        if (begin <= 0) {
            return;
        }
        SCalendarPage page = mAttached.get(begin);
        if (page != null) {
            container.removeView(page);
            mAttached.remove(begin);
        }
    }

    @Override
    public int getCount() {
        return mBegins.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        if (!(object instanceof Integer)) {
            return false;
        }
        SCalendarPage page = mPages.get((int) object);
        return view == page;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (object instanceof Integer) {
            int begin = (int) object;
            // Months deleted through remove give POSITION_NONE, so notifyDataSetChanged makes the
            // pager destroy them; the rest are turned back into pager positions.
            int idx = mBegins.indexOfKey(begin);
            if (idx >= 0) {
                log("getItemPosition " + idx);
                return getPos(idx);
            } else {
                log("getItemPosition NONE ");
                return POSITION_NONE;
            }
        }
        return super.getItemPosition(object);
    }

    /**
     * Its own inverse: with five months, position 0 maps to index 4 and back, while 2 maps to 2,
     * so it converts in both directions.
     */
    private int getPos(int pos) {
        return mIsRtl ? mBegins.size() - 1 - pos : pos;
    }

    void clear() {
        mBegins.clear();
        mPages.clear();
        notifyDataSetChanged();
    }

    int getItemIndex(int begin) {
        int index = mBegins.indexOfKey(begin);

        // For a missing month indexOfKey is negative, which stays negative here in left-to-right
        // but becomes at least size in right-to-left.
        return mIsRtl ? mBegins.size() - 1 - index : index;
    }

    int indexOfKey(int key) {
        return mBegins.indexOfKey(key);
    }

    /**
     * Changes getCount, so the owner has to call notifyDataSetChanged before the pager next lays
     * out.
     */
    void put(int begin) {
        mBegins.append(begin, begin);
    }

    void updatePage(int pos) {
        int p = getPos(pos);
        int key = mBegins.keyAt(p);
        if (key > 0) {
            SCalendarPage page = mPages.get(key);
            if (page != null) {
                page.update();
            }
        }
    }

    int keyAt(int pos) {
        int p = getPos(pos);
        return mBegins.keyAt(p);
    }

    void remove(int begin) {
        mBegins.delete(begin);
        // The page stays in mAttached and in the container until the pager calls destroyItem for
        // it.
        mPages.delete(begin);
    }

    PointF getCenterPoint(int position, int row, int col) {
        int pos = getPos(position);
        int begin = mBegins.keyAt(pos);
        if (begin > 0) {
            SCalendarPage page = mPages.get(begin);
            if (page != null) {
                return page.getCenterPoint(row, col);
            }
        }
        // Null for a non-positive key or for a month whose page has not been created yet.
        return null;
    }

    private static void log(String s) {
    }
}
