/*
 * ViewPager of month pages keyed by month-begin day values, filled lazily around the visible
 * month. init(EventHandler) creates the adapter, adds the current month's page and attaches the
 * adapter. Each page change reports the month upward and, near either end of the loaded pages,
 * posts mCreateRunnable to add neighbouring months within the optional range. setRange clamps the
 * visible month, removes pages outside the range and stores the bounds that later preloads
 * respect. Adapter callbacks pass straight through to the EventHandler that SCalendarView
 * supplies.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SDateTime;

public class SCalendarViewPager extends ViewPager {
    static private final String TAG = "SCalendarViewPager";
    static private final boolean DEBUG = false;

    /**
     * A page change within this many pages of either end triggers preloading; e.g. with 12 pages,
     * position 10 leaves 12 - 10 - 1 = 1 page after it, which is below 2.
     */
    static private final int PAGE_PRELOAD_EDGE = 2;
    /**
     * Number of passes per preload run; each pass checks one later and one earlier month.
     */
    static private final int PAGE_PRELOAD_SPAN = 6;

    /**
     * Preloading is posted here instead of run inside the page-change callback, so the adapter
     * changes after that callback returns; reset removes any pending run.
     */
    private final SHandler mCreateHandler = new SHandler();

    private SCalendarView mCalView;

    private SCalendarPagerAdapter mAdapter;

    /**
     * Month-begin value of the visible month; clamped into the range by setRange and
     * mCreateRunnable and moved by page changes and returnToday.
     */
    private int mDepochBegin;

    /**
     * Bounds as passed to setRange; 0 or less means unbounded on that side, and both start at 0.
     */
    private int mMinDepoch;
    private int mMaxDepoch;

    private boolean mHandlingPages;
    /**
     * True from tryCreatePage until the posted run starts or scrolling goes idle; while true,
     * further preload requests are dropped.
     */
    private boolean mFetching = false;

    private EventHandler mEventHandler;

    public SCalendarViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SCalendarViewPager(Context context) {
        this(context, null);
    }

    private void init() {
        mHandlingPages = false;
        mFetching = false;

        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
                if (mHandlingPages) {
                    return;
                }
                pageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // Idle also clears the flag, so a request dropped during a fling can be made
                    // again on the next page change.
                    mFetching = false;
                }
                if (mEventHandler != null) {
                    // Dragging and settling are both above idle, so both report scrolling as true.
                    mEventHandler.onScrollStatusChanged(state > ViewPager.SCROLL_STATE_IDLE);
                }
            }
        });
    }

    void init(EventHandler eventHandler) {
        log("init");
        mEventHandler = eventHandler;
        // Each adapter callback forwards to mEventHandler and falls back to 0 or false when there
        // is none.
        mAdapter = new SCalendarPagerAdapter(new SCalendarPage.EventHandler() {
            @Override
            public int getItemLayout() {
                if (mEventHandler != null) {
                    return mEventHandler.getItemLayout();
                }
                return 0;
            }

            @Override
            public boolean itemUpdate(ViewGroup item, int monthBeginDepoch, int depoch, int row, int col, int monthRefDepoch) {
                if (mEventHandler != null) {
                    return mEventHandler.itemUpdate(item, monthBeginDepoch, depoch, row, col, monthRefDepoch);
                }
                return false;
            }

            @Override
            public boolean onSelected(int depoch, int row, int col) {
                if (mEventHandler != null) {
                    return mEventHandler.onSelected(depoch, row, col);
                }
                return false;
            }

            @Override
            public void onBlankClicked(int depoch, int row, int col) {
                if (mEventHandler != null) {
                    mEventHandler.onBlankClicked(depoch, row, col);
                }
            }
        });
        doInit();
    }

    private void doInit() {
        mFetching = false;

        // The current month's page is put before setAdapter so pageChanged finds a key at position
        // 0; pageChanged then reports that month and, being at an edge, queues the first preload.
        mDepochBegin = getMonthBegin(SDateTime.getDepoch(0));
        // Bounds of 0 skip the range check for this first page.
        createPage(mDepochBegin, 0, 0);
        setAdapter(mAdapter);
        pageChanged();
    }

    /**
     * Detaches the adapter before clearing it and cancels any queued preload before rebuilding;
     * does nothing before init(EventHandler).
     */
    void reset() {
        if (mAdapter == null) {
            return;
        }
        setAdapter(null);
        mCreateHandler.removeCallbacks(mCreateRunnable);
        mFetching = false;
        mAdapter.clear();
        doInit();
    }

    private final Runnable mCreateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAdapter == null) {
                return;
            }
            log("==========================");

            log("mMinDepoch " + mMinDepoch);
            log("mMaxDepoch " + mMaxDepoch);

            // Cleared first, so a page change after this point may queue another run.
            mFetching = false;
            boolean changed = false;
            int minBegin = 0;
            int maxBegin = 0;
            // Clamp the visible month into the stored range before preloading around it.
            if (mMinDepoch > 0) {
                minBegin = getMonthBegin(mMinDepoch);
                if (mDepochBegin < minBegin) {
                    mDepochBegin = minBegin;
                    changed = true;
                }
            }
            if (mMaxDepoch > 0) {
                maxBegin = getMonthBegin(mMaxDepoch);
                if (mDepochBegin > maxBegin) {
                    mDepochBegin = maxBegin;
                    changed = true;
                }
            }

            log("minBegin " + minBegin);
            log("maxBegin " + maxBegin);
            log("getPageCount " + getPageCount());

            // Add the centre month if absent; clamping above can move mDepochBegin to a month with
            // no page yet.
            if (mAdapter.indexOfKey(mDepochBegin) < 0) {
                changed |= createPage(mDepochBegin, minBegin, maxBegin);
            }
            log("changed 1 " + changed);

            // Preload months on both sides of the current one
            int nextBegin = mDepochBegin;
            int prevBegin = nextBegin;
            // Adding 31 days to a month's first day always lands inside the next month (a 28-day
            // month gives the 4th), so getMonthBegin yields the next month's start. prevBegin is
            // checked before stepping back one day to the previous month's start, so pass 0 checks
            // the centre month and one run covers 6 later and 5 earlier months.
            for (int i = 0; i < PAGE_PRELOAD_SPAN; i++) {
                nextBegin += 31;
                nextBegin = getMonthBegin(nextBegin);
                log("[i] " + i);
                log("nextBegin " + nextBegin);

                if (mAdapter.indexOfKey(prevBegin) < 0) {
                    changed |= createPage(prevBegin, minBegin, maxBegin);
                }
                log("changed 2 " + changed);
                prevBegin--;
                prevBegin = getMonthBegin(prevBegin);

                if (mAdapter.indexOfKey(nextBegin) < 0) {
                    changed |= createPage(nextBegin, minBegin, maxBegin);
                }
                log("changed 3 " + changed);
            }

            log("mCreateRunnable " + changed);
            log("==========================");
            // The adapter is notified once per run, only when a page was added or the centre month
            // moved.
            if (changed) {
                log("notifyDataSetChanged 1");
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * removeCallbacks before post keeps at most one run queued.
     */
    private void tryCreatePage() {
        if (mFetching == true) {
            return;
        }
        mFetching = true;

        mCreateHandler.removeCallbacks(mCreateRunnable);
        mCreateHandler.post(mCreateRunnable);
    }

    /**
     * Returns whether a page was added; a month outside a positive bound is refused.
     */
    private boolean createPage(int depoch, int minBegin, int maxBegin) {
        log("createPage => " + minBegin + " ~ " + maxBegin);

        if (beginDayNotInRange(depoch, minBegin, maxBegin)) {
            log("createPage FAILED " + depoch);
            return false;
        }

        log("createPage " + depoch);
        mAdapter.put(depoch);
        return true;
    }

    private int getPageCount() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            return adapter.getCount();
        }
        return 0;
    }

    /**
     * Positions outside the adapter, such as the current item of an empty adapter, are ignored.
     */
    private void update(int position) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            if ((position >= 0) && (position < adapter.getCount())) {
                log("update: " + position);
                adapter.updatePage(position);
            }
        }
    }

    void updateCurPage() {
        log("updateCurPage");
        update(getCurrentItem());
    }

    /**
     * Reads the month from the adapter key at the current item, stores and reports it, then queues
     * a preload when fewer than PAGE_PRELOAD_EDGE pages lie before or after it.
     */
    private void pageChanged() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            int position = getCurrentItem();
            int depoch = adapter.keyAt(position);
            mDepochBegin = depoch;
            if (mEventHandler != null) {
                mEventHandler.onMonthChanged(depoch);
            }

            if ((position < PAGE_PRELOAD_EDGE) || ((getPageCount() - position - 1) < PAGE_PRELOAD_EDGE)) {
                tryCreatePage();
            }
        }
    }

    /**
     * Returns 0 before the adapter exists.
     */
    int getCurMonthBegin() {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            return adapter.keyAt(getCurrentItem());
        }
        return 0;
    }

    /**
     * Uses mAdapter directly, so init(EventHandler) must have run; getItemIndex maps the
     * month-begin value to its page position.
     */
    void returnToday() {
        mDepochBegin = getMonthBegin(SDateTime.getDepoch(0));
        setCurrentItem(mAdapter.getItemIndex(mDepochBegin));
    }

    private static int getMonthBegin(int depoch) {
        int epoch = SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(depoch));
        log("epoch " + epoch);
        return SDateTime.getDepoch(epoch);
    }

    void setRange(int depochBegin, int depochEnd) {
        if (mAdapter == null) {
            return;
        }

        int today = SDateTime.getDepoch(0);
        // A range that excludes today is ignored entirely, keeping the earlier bounds and pages;
        // e.g. a begin value after today returns here.
        if ((depochBegin > 0) && (depochBegin > today)) {
            return;
        }
        if ((depochEnd > 0) && (today > depochEnd)) {
            return;
        }

        mMinDepoch = depochBegin;
        mMaxDepoch = depochEnd;

        int minBegin = 0;
        int maxBegin = 0;
        boolean changed = false;
        if (depochBegin > 0) {
            minBegin = getMonthBegin(depochBegin);
            if (mDepochBegin < minBegin) {
                mDepochBegin = minBegin;
                changed = true;
            }
        }
        if (depochEnd > 0) {
            maxBegin = getMonthBegin(depochEnd);
            if (mDepochBegin > maxBegin) {
                mDepochBegin = maxBegin;
                changed = true;
            }
        }

        // Walks from the last index down so a removal does not shift the indices still to be
        // visited.
        for (int i = getPageCount() - 1; i >= 0; i--) {
            int begin = mAdapter.keyAt(i);
            if (beginDayNotInRange(begin, minBegin, maxBegin)) {
                mAdapter.remove(begin);
                changed = true;
            } else {
                log("begin: " + begin);
            }
        }

        // One notification covers the clamp and all removals; the current item is not moved here.
        if (changed) {
            log("notifyDataSetChanged 2");
            mAdapter.notifyDataSetChanged();
        }
    }

    PointF getCenterPoint(int row, int col) {
        SCalendarPagerAdapter adapter = (SCalendarPagerAdapter) getAdapter();
        if (adapter != null) {
            return adapter.getCenterPoint(getCurrentItem(), row, col);
        }
        return null;
    }

    private boolean beginDayNotInRange(int depoch, int minBegin, int maxBegin) {
        // A bound of 0 or less is skipped; e.g. with minBegin 0 and maxBegin 100, the value 120 is
        // out of range and 5 is in range.
        return ((minBegin > 0) && (depoch < minBegin)) || ((maxBegin > 0) && (depoch > maxBegin));
    }

    private static void log(String txt) {
        if (DEBUG) {
            Log.d(TAG, txt);
        }
    }

    /**
     * Implemented by SCalendarView; the cell and tap methods are reached through the adapter
     * callbacks set up in init(EventHandler).
     */
    public interface EventHandler {
        void onMonthChanged(int depoch);
        void onScrollStatusChanged(boolean scrolling);
        int getItemLayout();
        boolean itemUpdate(ViewGroup item, int monthBeginDepoch, int depoch, int row, int col, int monthRefDepoch);
        boolean onSelected(int depoch, int row, int col);
        void onBlankClicked(int depoch, int row, int col);
    }
}
