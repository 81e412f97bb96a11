/*
 * Shows one month as a grid of six row layouts, asking an EventHandler to fill each cell and
 * sending cell clicks back to it. After construction, init(beginDepoch, handler) must be called:
 * it stores the month's first depoch, inflates the handler's item layout into every cell and runs
 * update. update works out the depoch shown in each cell from the first day and its weekday, tags
 * it with the first depoch of the month it falls in, and installs a click listener chosen by the
 * handler's result. getCenterPoint turns a row and column into pixel coordinates, mirrored for
 * right-to-left layouts.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

public class SCalendarPage extends LinearLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarPage";

    /**
     * Used only by getCenterPoint; update takes the column count from each row's child count
     * instead.
     */
    private static final int COL_TOTAL = 7;
    private static final int ROW_TOTAL = 6;
    /**
     * Row layouts in top-to-bottom order; a row's index in this array is the row number passed to
     * the handler.
     */
    private static final int[] ROW_LAY_ID = {
            R.id.slib_cp_lay_row1,
            R.id.slib_cp_lay_row2,
            R.id.slib_cp_lay_row3,
            R.id.slib_cp_lay_row4,
            R.id.slib_cp_lay_row5,
            R.id.slib_cp_lay_row6
    };

    private int mBeginDepoch;
    private EventHandler mEventHandler;

    private boolean mIsRtl;
    private boolean mLayoutPending;

    /**
     * itemUpdate binds one cell and returns whether it belongs to the displayed month, which
     * decides whether a click goes to onSelected or to onBlankClicked; getItemLayout is inflated
     * into every cell.
     */
    interface EventHandler {
        int getItemLayout();

        boolean itemUpdate(ViewGroup itemView, int monthBeginDepoch, int depoch, int row, int col, int monthRefDepoch);
        void onBlankClicked(int depoch, int row, int col);
        boolean onSelected(int depoch, int row, int col);
    }

    public SCalendarPage(Context context) {
        this(context, null, 0);
    }

    public SCalendarPage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCalendarPage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarPage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.slib_lay_calendar_page, this);
        mIsRtl = SScreen.isRTL();

        if (getWidth() > 0 && getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        this.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0 && getHeight() > 0) {
                mLayoutPending = false;

                setupViews();
            }
        });
    }

    /**
     * Each call inflates the item layout into every cell again; the adapter calls it once, right
     * after creating the page.
     */
    void init(int beginDepoch, EventHandler handler) {
        mBeginDepoch = beginDepoch;
        mEventHandler = handler;
        for (int rowLayId : ROW_LAY_ID) {
            ViewGroup rowLay = findViewById(rowLayId);
            for (int i = 0; i < rowLay.getChildCount(); i++) {
                ViewGroup item = (ViewGroup) rowLay.getChildAt(i);
                inflate(getContext(), mEventHandler.getItemLayout(), item);
            }
        }

        update();
    }

    private void setupViews() {
    }

    void update() {
        log("update");
        if (mEventHandler == null) {
            log("===== update delayed mEventHandler == null");
            return;
        }
        // mBeginDepoch is the first of a month and no month exceeds 31 days, so begin + 31 always
        // lies in the next month and begin - 1 in the previous one; their month starts bound the
        // current month.
        int nextBegin = getMonthBegin(mBeginDepoch + 31);
        int prevBegin = getMonthBegin(mBeginDepoch - 1);
        log("SCalendarPage update " + mBeginDepoch + " p" + prevBegin + " n" + nextBegin);
        for (int rowIdx = 0; rowIdx < ROW_LAY_ID.length; rowIdx++) {
            ViewGroup rowLay = findViewById(ROW_LAY_ID[rowIdx]);
            int colTotal = rowLay.getChildCount();
            for (int colIdx = 0; colIdx < colTotal; colIdx++) {
                ViewGroup item = (ViewGroup) rowLay.getChildAt(colIdx);
                // Cells are numbered row by row and shifted back by the first day's weekday: if
                // that weekday is 3, cell (0,0) is begin - 3, cell (0,3) is begin and cell (1,0)
                // is begin + 4.
                int depoch = mBeginDepoch
                        + rowIdx * colTotal
                        + colIdx - SDateTime.getDepochWeekday(mBeginDepoch);
                int monthRef = mBeginDepoch;
                // Days before the first fall in the previous month, days from nextBegin onward in
                // the next one, and the rest in the current one.
                if (depoch < mBeginDepoch) {
                    monthRef = prevBegin;
                } else if (depoch >= nextBegin) {
                    monthRef = nextBegin;
                }
                log("(" + rowIdx + "," + colIdx + ") depoch " + depoch);
                boolean inCurMon = this.mEventHandler.itemUpdate(item, mBeginDepoch, depoch, rowIdx, colIdx, monthRef);
                log("==== inCurMon? " + inCurMon);
                final int row = rowIdx;
                final int col = colIdx;
                // Listeners are replaced on every update, so a cell that moves between
                // current-month and blank gets the matching action.
                if (inCurMon) {
                    item.setOnClickListener(v -> {
                        log("select (depoch, row, col) " + depoch + ", " + row + ", " + col);
                        log("===>select4 " + depoch + ": " + row + "," + col);
                        if (mEventHandler != null) {
                            // The returned flag is only logged; refreshing is left to the caller,
                            // for example through the adapter's updatePage.
                            boolean needUpdate = mEventHandler.onSelected(depoch, row, col);
                            log("OnSelected needUpdate: " + needUpdate);
                        }
                    });
                } else {
                    item.setOnClickListener(v -> {
                        if (mEventHandler != null) {
                            mEventHandler.onBlankClicked(depoch, row, col);
                        }
                    });
                }
            }
        }
    }

    int getBeginDepoch() {
        return mBeginDepoch;
    }

    /**
     * Converts the depoch to the epoch of that day's start, moves it to its month's start, and
     * converts it back to a depoch.
     */
    private int getMonthBegin(int depoch) {
        int epoch = SDateTime.getDayBeginEpoch(depoch);
        int mepoch = SDateTime.getMonthBegin(epoch);
        log("epoch " + mepoch);
        return SDateTime.getDepoch(mepoch);
    }

    /**
     * With width 740 and padding 20 the cell width is 100, so column 2 gives x 250, or 450 in
     * right-to-left where it becomes column 4. x is measured from the page edge without adding the
     * padding, and the cell width is 0 when the width does not exceed twice the padding.
     */
    PointF getCenterPoint(int row, int col) {
        int c = col;
        if (mIsRtl) {
            c = COL_TOTAL - 1 - col;
        }
        float w = getWidth();
        log("getCenterPoint w " + w);
        float p = getContext().getResources().getDimension(R.dimen.calendar_row_padding);
        log("getCenterPoint padding " + p);
        float cw = w > 2 * p ? (w - 2 * p) / COL_TOTAL : 0;
        log("getCenterPoint cw " + cw);
        float rh = getContext().getResources().getDimension(R.dimen.calendar_row_height);
        log("getCenterPoint rh " + rh);
        float x = c * cw + 0.5f * cw;
        log("getCenterPoint x " + x);
        float y = row * rh + 0.5f * rh;
        log("getCenterPoint y " + y);
        return new PointF(x, y);
    }

    private static void log(String s) {
    }
}
