/*
 * Shows one month of a paged calendar as a grid of day cells and forwards cell taps to the owning
 * SCalendarViewBase. newInstance stores the month's first day in the fragment arguments, and
 * onCreateView reads it back into mDepochBegin. Each update() call posts mUpdateRunnable on a
 * Handler. The runnable first inflates the item layout into every cell through setupViews, then
 * has the calendar view bind each cell and attaches a click listener. setCalView must be called
 * before any cell can be filled, because both setupViews and the runnable do nothing while
 * mCalView is null.
 */
package com.velsadex.slib.widget.calendarview;

import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

public class SCalendarFragment extends Fragment {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarFragment";

    private static final String ARG_BEGIN = "arg_begin";

    private static final int ROW_TOTAL = 6;
    private static final int COL_TOTAL = 7;

    /**
     * Row containers from top to bottom; the index into this array becomes the row number passed
     * to itemUpdate and the click callbacks.
     */
    private static final int[] ROW_LAY_ID = new int[]{
            R.id.slib_cv_lay_row1,
            R.id.slib_cv_lay_row2,
            R.id.slib_cv_lay_row3,
            R.id.slib_cv_lay_row4,
            R.id.slib_cv_lay_row5,
            R.id.slib_cv_lay_row6,
    };

    /**
     * Becomes true in onViewCreated, so visibility and resume callbacks that arrive before the
     * view exists do not schedule updates.
     */
    private boolean mInitialized = false;

    private boolean mInitUpdated = false;
    private boolean mLayItemsAttached = false;

    /**
     * update() removes any pending runnable before posting it, so several requests made in one
     * pass collapse into one grid rebuild.
     */
    private Handler mUpdateHandler = new Handler();

    private SCalendarViewBase mCalView;
    private int mDepochBegin;

    private boolean mIsRtl;
    private boolean mLayoutPending;

    /**
     * Rebuilds the whole grid; it only logs and returns while the view or the calendar view is
     * missing, and a later update() call retries.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            final View view = getView();
            if (!mLayoutPending && view != null && mCalView != null) {
                setupViews();
                // When mDepochBegin is a month's first day, adding 31 always lands in the
                // following month, because no month is longer, so this yields the next month's
                // first day; mDepochBegin - 1 likewise falls in the previous month.
                final int nextMonthBegin = getMonthBegin(mDepochBegin + 31);
                final int prevMonthBegin = getMonthBegin(mDepochBegin - 1);
                log("update " + mDepochBegin + " " + "p" + prevMonthBegin + " " + "n" + nextMonthBegin);
                for (int i = 0; i < ROW_LAY_ID.length; i++) {
                    final ViewGroup lay = (ViewGroup) view.findViewById(ROW_LAY_ID[i]);
                    final int num = lay.getChildCount();
                    for (int j = 0; j < num; j++) {
                        final ViewGroup cell = (ViewGroup) lay.getChildAt(j);
                        final int w = SDateTime.getDepochWeekday(mDepochBegin);
                        // Cells are numbered row by row and shifted back by the first day's
                        // weekday offset; with 7 cells per row and w = 3, cell (0,0) is
                        // mDepochBegin - 3, cell (0,3) is mDepochBegin and cell (1,0) is
                        // mDepochBegin + 4.
                        final int depoch = mDepochBegin + (i * num) + j - w;
                        // Month the cell's day belongs to: previous, next or the current page's month
                        final int curMonthBegin = (depoch < mDepochBegin) ? prevMonthBegin : (
                                (depoch >= nextMonthBegin) ? nextMonthBegin : mDepochBegin);
                        final int finalI = i;
                        final int finalJ = j;
                        log("(" + i + "," + j + ") " + "depoch " + depoch);
                        // The subclass binds the cell and reports whether it counts as part of
                        // this month; that answer decides which callback a tap reaches.
                        final boolean inCurMon = mCalView.itemUpdate(cell, mDepochBegin, depoch, finalI, finalJ, curMonthBegin);
                        log("==== inCurMon? " + inCurMon);
                        if (inCurMon) {
                            cell.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    log("select (depoch, row, col) " + depoch + ", " + finalI + ", " + finalJ);
                                    if (mCalView != null)
                                        mCalView.onSelected(depoch, finalI, finalJ);
                                }
                            });
                        } else {
                            cell.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mCalView != null)
                                        mCalView.onBlankClicked(depoch, finalI, finalJ);
                                }
                            });
                        }
                    }
                }
            } else {
                log("===== update delayed " + mLayoutPending + " " + (view == null) + " " + (mCalView == null));
            }
        }
    };

    public SCalendarFragment() {
    }

    /**
     * Fragment arguments are kept when the system recreates the fragment, so the page's month
     * survives recreation.
     */
    public static SCalendarFragment newInstance(int epoch) {
        SCalendarFragment f = new SCalendarFragment();
        f.setArguments(newArguments(epoch));
        return f;
    }

    private static Bundle newArguments(int epoch) {
        log("newArguments");
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_BEGIN, epoch);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        // Read once per view creation and used by getCenterPoint to mirror columns.
        mIsRtl = SScreen.isRTL();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, mDepochBegin stays 0.
            mDepochBegin = bundle.getInt(ARG_BEGIN);
        }
        return inflater.inflate(R.layout.slib_fragment_calendar_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        log("onViewCreated");
        mInitialized = true;
        // init already calls update() because mInitialized was set just above, so mInitUpdated is
        // true and the branch below is skipped.
        init(view);
        if (!mInitUpdated) {
            mInitUpdated = true;
            update();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            resumeHandling();
        } else {
            log("onPause @ isVisibleToUser");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeHandling();
    }

    private void resumeHandling() {
        if (mInitialized) {
            log("onResume @ isVisibleToUser");
            mInitUpdated = true;
            update();
        }
    }

    private void init(View view) {
        setupViews();
        if (mInitialized) {
            mInitUpdated = true;
            update();
        }
    }

    /**
     * Inflates the calendar view's item layout into every cell. mLayItemsAttached stops a second
     * inflation while the cells stay attached. It is called from init and from each update run, so
     * a calendar view set after view creation still gets its cells filled on the next run.
     */
    private void setupViews() {
        if (!mLayItemsAttached && mCalView != null) {
            final View view = getView();
            if (view == null) return;
            log("setupViews");
            for (final int id : ROW_LAY_ID) {
                final ViewGroup lay = (ViewGroup) view.findViewById(id);
                final int num = lay.getChildCount();
                for (int i = 0; i < num; i++) {
                    final ViewGroup cell = (ViewGroup) lay.getChildAt(i);
                    View.inflate(getContext(), mCalView.getItemLayout(), cell);
                    mLayItemsAttached = true;
                    // Keeps mLayItemsAttached in step with window attachment; after a detach the
                    // flag is false, and the next setupViews call inflates the item layout into
                    // the cells again.
                    cell.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            log("onViewAttachedToWindow " + id);
                            mLayItemsAttached = true;
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {
                            log("onViewDetachedFromWindow " + id);
                            mLayItemsAttached = false;
                        }
                    });
                }
            }
        }
    }

    void update() {
        mUpdateHandler.removeCallbacks(mUpdateRunnable);
        mUpdateHandler.post(mUpdateRunnable);
    }

    void setCalView(SCalendarViewBase calView) {
        mCalView = calView;
    }

    int getBeginDepoch() {
        return mDepochBegin;
    }

    private static void log(String content) {
    }

    /**
     * Goes from a day value to an epoch, takes that epoch's month start and converts back, so any
     * day of a month maps to that month's first day.
     */
    private int getMonthBegin(int depoch) {
        int epoch = SDateTime.getDayBeginEpoch(depoch);
        epoch = SDateTime.getMonthBegin(epoch);
        log("epoch " + epoch);
        return SDateTime.getDepoch(epoch);
    }

    protected boolean isMonthBeginDay(int depoch) {
        return mDepochBegin == depoch;
    }

    /**
     * Returns null until the view exists. The x value is not shifted by the row padding; for
     * example, width 720 with padding 16 gives cw = 688 / 7 ≈ 98.3, so col 2 gives x ≈ 245.7, and
     * row height 40 with row 1 gives y = 60.
     */
    PointF getCenterPoint(int row, int col) {
        final View view = getView();
        if (mLayoutPending || view == null) return null;
        if (mIsRtl) {
            col = COL_TOTAL - 1 - col;
        }

        float w = view.getWidth();
        log("getCenterPoint w " + w);
        float padding = view.getContext().getResources().getDimension(R.dimen.calendar_row_padding);
        log("getCenterPoint padding " + padding);
        // The width is clamped to 0 when the padding on both sides consumes it, so the cell width
        // never goes negative.
        w = (w > 2 * padding) ? (w - 2 * padding) : 0;
        float cw = w / (float) COL_TOTAL;
        log("getCenterPoint cw " + cw);
        float rh = view.getContext().getResources().getDimension(R.dimen.calendar_row_height);
        log("getCenterPoint rh " + rh);
        float x = cw * col + cw / 2f;
        log("getCenterPoint x " + x);
        float y = rh * row + rh / 2f;
        log("getCenterPoint y " + y);

        return new PointF(x, y);
    }
}
