/*
 * Month calendar widget built from an inflated layout with a header, a weekday row and a
 * SCalendarViewPager of month pages. Subclasses supply the cell layout, fill each cell in
 * itemUpdate and decide in selectable which days may be picked. The pager only gets its adapter,
 * pages and callbacks when init(EventHandler) is called; after that, this class relays month
 * changes, scroll state, selections and blank clicks to its own EventHandler. Header and weekday
 * labels are filled once the view has a nonzero width, and the selected day is kept in mDepochSel.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class SCalendarView extends LinearLayout {
    static private final String TAG = "SCalendarView";
    static private final boolean DEBUG = false;

    /**
     * Month-begin value last reported by the pager's onMonthChanged; updateHeader formats it and
     * isMonthBeginDay compares against it. It stays 0 until the first report.
     */
    protected int depochBegin;

    /**
     * Read once at construction; nextMonth and prevMonth swap their scroll directions when it is
     * true.
     */
    private boolean mIsRtl;
    /**
     * Selected day, or -1 when nothing is selected; getSelectedMonthBegin and isSelected rely on
     * that sentinel.
     */
    private int mDepochSel = -1;

    /**
     * True until the view first has a nonzero width; while true, update() does nothing and
     * setupViews waits for the layout listener.
     */
    private boolean mLayoutPending;

    private SCalendarViewPager mCalendarViewPager;

    private EventHandler mEventHandler;

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SCalendarView(Context context) {
        this(context, null);
    }

    public SCalendarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mIsRtl = SScreen.isRTL();

        inflate(getContext(), R.layout.slib_lay_calendar_view, this);

        // During construction the view has normally not been laid out yet, so this usually defers.
        // The listener below then runs setupViews once, on the first layout with a width, and
        // clears the flag so later layouts skip it.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });

        // The methods that drive the pager check this for null, so a layout without this id leaves
        // month navigation inert.
        mCalendarViewPager = findViewById(R.id.slib_cv_cvp_pager);
        initHeader();
    }

    private void setupViews() {
        updateHeader();
        updateWeeks();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        log("onInterceptTouchEvent");
        if (getParentViewPager() != null) {
            requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }

    /**
     * Walks up the parent chain and returns the first ViewPager2 ancestor, or null once a parent
     * is not a View or there is no parent.
     */
    private ViewPager2 getParentViewPager() {
        log("getParentViewPager IN");

        View v = this;
        while (v.getParent() != null) {
            log("================> PARENT check");
            if (v.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return (ViewPager2) v.getParent();
            }
            if (v.getParent() instanceof View) {
                v = (View) v.getParent();
            } else {
                log("getParentViewPager FAIL1");
                return null;
            }
        }
        log("getParentViewPager FAIL2");
        return null;
    }

    /**
     * Each header button is optional and skipped when its id is missing; subclasses can override
     * onPrevBtnClicked and onNextBtnClicked to change what the arrows do.
     */
    protected void initHeader() {
        View sibPrev = findViewById(R.id.slib_cv_sib_prev);
        if (sibPrev != null) {
            sibPrev.setOnClickListener(v -> {
                log("onPrevBtnClicked");
                onPrevBtnClicked();
            });
        }
        View sibNext = findViewById(R.id.slib_cv_sib_next);
        if (sibNext != null) {
            sibNext.setOnClickListener(v -> {
                log("onNextBtnClicked");
                onNextBtnClicked();
            });
        }
        View sibBackToday = findViewById(R.id.slib_cv_sib_back_today);
        if (sibBackToday != null) {
            sibBackToday.setOnClickListener(v -> {
                returnToday();
            });
        }
    }

    protected void updateHeader() {
        TextView tvMonth = findViewById(R.id.slib_cv_tv_month);
        if (tvMonth != null) {
            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getInstance();
            sdf.applyPattern(getContext().getString(R.string.slib_yyyymm_format));
            // depochBegin is used as a whole-day count: multiplying by 86400 seconds and 1000 ms
            // gives epoch milliseconds, e.g. 2 becomes 172,800,000. The long literals keep the
            // product from overflowing int.
            String monthStr = sdf.format(depochBegin * 86400L * 1000L);
            tvMonth.setText(monthStr);
        }
    }

    private void updateWeeks() {
        // Labels the weekday row from the fixed date set below, one day per child, so child i
        // shows the short weekday name i days after it. Every child must be a TextView, and names
        // follow the default locale.
        SimpleDateFormat weekFmt = new SimpleDateFormat("EEE", Locale.getDefault());
        ViewGroup weekView = findViewById(R.id.slib_cv_lay_weeks);
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, Calendar.MARCH, 1);
        for (int i = 0; i < weekView.getChildCount(); i++) {
            TextView textView = (TextView) weekView.getChildAt(i);
            textView.setText(weekFmt.format(calendar.getTimeInMillis()));
            calendar.add(Calendar.DATE, 1);
        }
    }

    /**
     * Passes the pager its callbacks, which makes it build its adapter and first pages; month and
     * selection events only arrive after this call.
     */
    public void init(EventHandler eventHandler) {
        mEventHandler = eventHandler;
        if (mCalendarViewPager != null) {
            mCalendarViewPager.init(new SCalendarViewPager.EventHandler() {
                @Override
                public void onMonthChanged(int depoch) {
                    // Stored before updateHeader so the header formats the new month.
                    depochBegin = depoch;
                    updateHeader();
                    if (mEventHandler != null) {
                        mEventHandler.onMonthChanged(depoch);
                    }
                }

                @Override
                public void onScrollStatusChanged(boolean scrolling) {
                    if (mEventHandler != null) {
                        mEventHandler.onScrollStatusChanged(scrolling);
                    }
                }

                @Override
                public int getItemLayout() {
                    return SCalendarView.this.getItemLayout();
                }

                @Override
                public boolean itemUpdate(ViewGroup item, int monthBeginDepoch, int depoch, int row, int col, int monthRefDepoch) {
                    return SCalendarView.this.itemUpdate(item, monthBeginDepoch, depoch, row, col, monthRefDepoch);
                }

                @Override
                public boolean onSelected(int depoch, int row, int col) {
                    // Routed through select so the subclass's selectable check applies to taps as
                    // well.
                    return select(depoch, row, col);
                }

                @Override
                public void onBlankClicked(int depoch, int row, int col) {
                    if (mEventHandler != null) {
                        mEventHandler.onBlankClicked(depoch, row, col);
                    }
                }
            });
        }
    }

    /**
     * Day value to day-start epoch, to month start, and back to a day value.
     */
    private static int getMonthBegin(int depoch) {
        int epoch = SDateTime.getMonthBegin(SDateTime.getDayBeginEpoch(depoch));
        log("epoch " + epoch);
        return SDateTime.getDepoch(epoch);
    }

    public void returnToday() {
        if (mCalendarViewPager != null) {
            log("returnToday");
            // Moves the pager to today's month first, then tries to select today's value, which
            // selectable may refuse.
            mCalendarViewPager.returnToday();
            select(SDateTime.getDepoch(0));
        }
    }

    public void nextMonth() {
        if (mCalendarViewPager != null) {
            // When mIsRtl is set, the arrow directions are swapped so next and previous follow the
            // right-to-left reading direction.
            if (mIsRtl) {
                mCalendarViewPager.arrowScroll(FOCUS_LEFT);
            } else {
                mCalendarViewPager.arrowScroll(FOCUS_RIGHT);
            }
        }
    }

    public void prevMonth() {
        if (mCalendarViewPager != null) {
            if (mIsRtl) {
                mCalendarViewPager.arrowScroll(FOCUS_RIGHT);
            } else {
                mCalendarViewPager.arrowScroll(FOCUS_LEFT);
            }
        }
    }

    /**
     * Refreshes the header and the pager's current page; skipped while the first layout is
     * pending, because setupViews draws the header then.
     */
    public void update() {
        if (mLayoutPending) {
            return;
        }
        updateHeader();

        if (mCalendarViewPager != null) {
            mCalendarViewPager.updateCurPage();
        }
    }

    /**
     * A bound of 0 or below means no bound on that side; the pager ignores a range that excludes
     * today.
     */
    public void setRange(int depochBegin, int depochEnd) {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setRange(depochBegin, depochEnd);
        }
    }

    public void select(int depoch) {
        select(depoch, -1, -1);
    }

    /**
     * Stores the selection only when selectable accepts the day, and returns that verdict. The
     * redraw happens only when the handler returns true from onSelected, so without a handler a
     * new selection shows only after the next update(). row and col are -1 when no cell is
     * involved.
     */
    public boolean select(int depoch, int row, int col) {
        if (selectable(depoch)) {
            mDepochSel = depoch;
            if (mEventHandler != null) {
                if (mEventHandler.onSelected(depoch, row, col)) {
                    update();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Passing false lets callers batch changes and call update() once.
     */
    public void unSelect(boolean updateRightAway) {
        mDepochSel = -1;
        if (updateRightAway) {
            update();
        }
    }

    /**
     * Returns the first day of the selected day's month, -1 when nothing is selected.
     */
    public int getSelectedMonthBegin() {
        return mDepochSel == -1 ? -1 : getMonthBegin(mDepochSel);
    }

    /**
     * Converts the pager's cell center for the current page into this view's coordinates by adding
     * the pager's left and top offset; returns null when there is no pager.
     */
    public PointF getCenterPoint(int row, int col) {
        if (mCalendarViewPager != null) {
            PointF pointF = mCalendarViewPager.getCenterPoint(row, col);
            pointF.x += mCalendarViewPager.getLeft();
            pointF.y += mCalendarViewPager.getTop();
            return pointF;
        }
        return null;
    }

    /**
     * Returns 0 without a pager, the same answer the pager gives before it has an adapter.
     */
    public int getCurMonthBegin() {
        if (mCalendarViewPager == null) {
            return 0;
        }
        return mCalendarViewPager.getCurMonthBegin();
    }

    /**
     * Subclass contract: the layout inflated for each day cell, how each cell is filled (the
     * result goes back to the pager unchanged), and which days may become selected.
     */
    protected abstract int getItemLayout();
    protected abstract boolean itemUpdate(ViewGroup item, int monthBeginDepoch, int depoch, int row, int col, int monthRefDepoch);
    protected abstract boolean selectable(int depoch);

    protected void onPrevBtnClicked() {
        prevMonth();
    }

    protected void onNextBtnClicked() {
        nextMonth();
    }

    protected void onSelected(int depoch, int row, int col) {
        // A tap on a day that selectable rejects is reported as a blank click instead.
        if (!select(depoch, row, col)) {
            onBlankClicked(depoch, row, col);
        }
    }

    protected void onBlankClicked(int depoch, int row, int col) {
        if (mEventHandler != null) {
            mEventHandler.onBlankClicked(depoch, row, col);
        }
    }

    protected boolean isSelected(int depoch) {
        return (mDepochSel == depoch);
    }
    /**
     * True only for the month-begin value last reported by the pager, not for the first day of
     * every month.
     */
    protected boolean isMonthBeginDay(int depoch) {
        return (depochBegin == depoch);
    }
    /**
     * These compare against SDateTime.getDepoch(0), the same value returnToday selects, read
     * afresh on each call.
     */
    protected boolean isToday(int depoch) {
        return (SDateTime.getDepoch(0) == depoch);
    }

    protected boolean inFuture(int depoch) {
        return (SDateTime.getDepoch(0) < depoch);
    }

    protected boolean inPast(int depoch) {
        return (SDateTime.getDepoch(0) > depoch);
    }

    private static void log(String txt) {
        // With DEBUG false no message is written.
        if (DEBUG) {
            Log.d(TAG, txt);
        }
    }

    /**
     * Callbacks for the widget's owner; onSelected returning true asks for a redraw of the header
     * and the current page.
     */
    public interface EventHandler {
        void onMonthChanged(int depoch);
        void onScrollStatusChanged(boolean scrolling);
        boolean onSelected(int depoch, int row, int col);
        void onBlankClicked(int depoch, int row, int col);
    }
}
