/*
 * Calendar widget that inflates a header (month title, previous, next and today buttons), a row of
 * weekday labels and an SCalendarViewPager of month pages. Subclasses supply the cell layout, the
 * rule for which days are selectable and the per-cell binding. init(activity, fragment) must be
 * called to connect the pager. The pager then reports month changes, which update depochBegin and
 * the title before being forwarded to the EventHandler. Header and weekday labels are filled once
 * the view first gets a nonzero width, and mDepochSel holds the single selected day, with -1
 * meaning none.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.PointF;
import androidx.fragment.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class SCalendarViewBase extends LinearLayout {
    private static final boolean DEBUG = false;
    private static final String TAG = "SCalendarViewBase";

    /**
     * First day of the month currently shown; the pager callback replaces it, and updateHeader
     * formats it as the title.
     */
    protected int depochBegin;
    private int mDepochSel = -1;

    private boolean mIsRtl;

    private SCalendarViewPager mCalendarViewPager;

    /**
     * True until the view has a nonzero width; update() is skipped while it holds.
     */
    private boolean mLayoutPending;

    private EventHandler mEventHandler;

    public SCalendarViewBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarViewBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SCalendarViewBase(Context context) {
        this(context, null, 0);
    }

    public SCalendarViewBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mIsRtl = SScreen.isRTL();

        inflate(getContext(), R.layout.slib_lay_calendar_view, this);

        // A freshly inflated view normally has width 0 here, so header and week setup wait for the
        // layout listener below, which runs them once and clears the flag.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mLayoutPending && getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });

        // Left null if the layout lacks the pager; every pager call below checks for that.
        mCalendarViewPager = findViewById(R.id.slib_cv_cvp_pager);

        initHeader();
    }

    private void setupViews() {
        updateHeader();
        updateWeeks();
    }

    protected abstract int getItemLayout();

    protected void initHeader() {
        View v = findViewById(R.id.slib_cv_sib_prev);
        if (v != null) {
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("onPrevBtnClicked");
                    onPrevBtnClicked();
                }
            });
        }
        v = findViewById(R.id.slib_cv_sib_next);
        if (v != null) {
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    log("onNextBtnClicked");
                    onNextBtnClicked();
                }
            });
        }
        v = findViewById(R.id.slib_cv_sib_back_today);
        if (v != null) {
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    returnToday();
                }
            });
        }
    }

    protected void updateHeader() {
        final TextView tv = findViewById(R.id.slib_cv_tv_month);
        if (tv != null) {
            SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
            dateFormat.applyPattern(getContext().getString(R.string.slib_yyyymm_format));
            // The value is treated as a day count and converted to milliseconds; the L suffix
            // keeps the product in long, because in int anything above 24 days overflows (25 ×
            // 86,400,000 exceeds 2^31 − 1).
            tv.setText(dateFormat.format(depochBegin * 24L * 60 * 60 * 1000));
        }
    }

    private void updateWeeks() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        ViewGroup wl = findViewById(R.id.slib_cv_lay_weeks);
        Calendar c = Calendar.getInstance();
        // 2020-03-01 is a Sunday, so the labels start from Sunday
        c.set(2020, 2, 1);
        for (int i = 0; i < wl.getChildCount(); i++) {
            ((TextView) wl.getChildAt(i)).setText(dateFormat.format(c.getTimeInMillis()));
            c.add(Calendar.DATE, 1);
        }
    }

    /**
     * Must be called before paging works, because the pager's month and scroll events reach this
     * view only through the handler registered here.
     */
    public void init(SActivityBase activity, Fragment fragment) {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setEventHandler(new SCalendarViewPager.EventHandler() {
                @Override
                public void onMonthChanged(int monthBeginDepoch) {
                    depochBegin = monthBeginDepoch;
                    updateHeader();
                    if (mEventHandler != null)
                        mEventHandler.onMonthChanged(monthBeginDepoch);
                }

                @Override
                public void onScrollStatusChanged(boolean scrolling) {
                    if (mEventHandler != null)
                        mEventHandler.onScrollStatusChanged(scrolling);
                }
            });
            mCalendarViewPager.init(activity, fragment, this);
        }
    }

    private static void log(String content) {
    }

    private static int getMonthBegin(int depoch) {
        int epoch = SDateTime.getDayBeginEpoch(depoch);
        epoch = SDateTime.getMonthBegin(epoch);
        log("epoch " + epoch);
        return SDateTime.getDepoch(epoch);
    }

    public void returnToday() {
        if (mCalendarViewPager != null) {
            log("returnToday");
            mCalendarViewPager.returnToday();
        }
    }

    /**
     * In right-to-left layouts the pager's page order is mirrored, so the arrow direction is
     * swapped for next and previous.
     */
    public void nextMonth() {
        if (mCalendarViewPager != null) {
            if (mIsRtl) {
                mCalendarViewPager.arrowScroll(View.FOCUS_LEFT);
            } else {
                mCalendarViewPager.arrowScroll(View.FOCUS_RIGHT);
            }
        }
    }

    public void prevMonth() {
        if (mCalendarViewPager != null) {
            if (mIsRtl) {
                mCalendarViewPager.arrowScroll(View.FOCUS_RIGHT);
            } else {
                mCalendarViewPager.arrowScroll(View.FOCUS_LEFT);
            }
        }
    }

    public void update() {
        if (mLayoutPending) return;
        updateHeader();
        if (mCalendarViewPager != null)
            mCalendarViewPager.updateCurPage();
    }

    public void setRange(int min, int max) {
        if (mCalendarViewPager != null) {
            mCalendarViewPager.setRange(min, max);
        }
    }

    /**
     * Returns true whenever the day is selectable, even with no handler. A redraw happens only
     * when the handler returns true from onSelected.
     */
    public boolean select(int depoch, int row, int col) {
        if (selectable(depoch)) {
            mDepochSel = depoch;
            if (mEventHandler != null && mEventHandler.onSelected(depoch, row, col)) {
                update();
            }
            return true;
        }
        return false;
    }

    public void unSelect(boolean update) {
        mDepochSel = -1;
        if (update) {
            update();
        }
    }

    protected abstract boolean selectable(int depoch);

    public int getSelectedMonthBegin() {
        // Keeps -1 as the no-selection result instead of converting it.
        return mDepochSel == -1 ? -1 : getMonthBegin(mDepochSel);
    }

    public PointF getCenterPoint(int row, int col) {
        if (mCalendarViewPager != null) {
            PointF pt = mCalendarViewPager.getCenterPoint(row, col);
            // The pager reports positions relative to itself, so its offset within this view is
            // added.
            pt.x += mCalendarViewPager.getLeft();
            pt.y += mCalendarViewPager.getTop();
            return pt;
        }
        return null;
    }

    public int getCurMonthBegin() {
        // 0 is returned when no pager exists.
        if (mCalendarViewPager == null) return 0;
        return mCalendarViewPager.getCurMonthBegin();
    }

    protected abstract boolean itemUpdate(ViewGroup itemLay, int curDepochBegin, int itemDepoch, int row, int col, int monthBegin);


    protected void onPrevBtnClicked() {
        prevMonth();
    }

    protected void onNextBtnClicked() {
        nextMonth();
    }

    /**
     * A tap on a day that cannot be selected is reported as a blank click instead.
     */
    protected void onSelected(int depoch, int row, int col) {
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
        return mDepochSel == depoch;
    }

    protected boolean isMonthBeginDay(int depoch) {
        return depochBegin == depoch;
    }

    protected boolean isToday(int depoch) {
        int today = SDateTime.getDepoch(0);
        return today == depoch;
    }

    /**
     * Both comparisons are strict, so the day equal to getDepoch(0) counts as neither future nor
     * past.
     */
    protected boolean inFuture(int depoch) {
        int today = SDateTime.getDepoch(0);
        return today < depoch;
    }

    protected boolean inPast(int depoch) {
        int today = SDateTime.getDepoch(0);
        return today > depoch;
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public interface EventHandler {
        void onMonthChanged(int monthBeginDepoch);

        boolean onSelected(int depoch, int row, int col);

        void onBlankClicked(int depoch, int row, int col);

        void onScrollStatusChanged(boolean scrolling);
    }
}
