/*
 * One weekday cell of a calendar: it draws a single centered bold label and, in week mode, reports
 * taps with its position and day number. The owner calls update(sundayDepoch, pos). That sets the
 * day number to Sunday's number plus the position, picks a short or full weekday name, and works
 * out selection from the value given to setDepochSel. It then calls the update(pos) hook for
 * subclasses and attaches or removes the click handler. onDraw runs drawBg, drawTxt and drawFg in
 * that order, and subclasses fill the empty hooks.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SCalendarWeekView extends View {
    private static final String TAG = "SCalendarWeekView";

    private static final boolean DEBUG = false;

    private static void log(String s) {
        if (!DEBUG) return;
        Log.d(TAG, s);
    }

    public interface EventHandler {
        void onSelected(int pos, int depoch);
    }

    protected TextPaint textPaint;
    /**
     * True while the view has no width yet, so setupViews still has to run once layout gives it
     * one.
     */
    private boolean mLayoutPending;

    private EventHandler mEventHandler;

    public SCalendarWeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCalendarWeekView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SCalendarWeekView(Context context) {
        this(context, null, 0);
    }

    public SCalendarWeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        initPaints();

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // setupViews runs only the first time a layout change finds a positive width, because the
        // flag is cleared right away.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    protected void initPaints() {
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(SScreen.dpToPx(12));
        int textColor = ContextCompat.getColor(getContext(), R.color.colorCalendarWeek);
        textPaint.setColor(textColor);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    protected void drawBg(Canvas canvas, float viewWidth, float viewHeight) {
    }

    protected void drawTxt(Canvas canvas, float viewWidth, float viewHeight) {
        if (mTxt != null && !mTxt.isEmpty()) {
            float padding = SScreen.dpToPx(4);
            float top = padding;
            float fullHeight = viewHeight - padding;
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            // Centers the text box between padding and the bottom. With a height of 40, padding of
            // 4, ascent of -11 and descent of 3, the center is 4 + 18 = 22 and the baseline is 22
            // + 7 - 3 = 26.
            float y = top + fullHeight / 2f + (fontMetrics.descent - fontMetrics.ascent) / 2f - fontMetrics.descent;
            canvas.drawText(mTxt, viewWidth / 2f, y, textPaint);
        }
    }

    protected void drawFg(Canvas canvas, float viewWidth, float viewHeight) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        drawBg(canvas, viewWidth, viewHeight);
        drawTxt(canvas, viewWidth, viewHeight);
        drawFg(canvas, viewWidth, viewHeight);
    }

    private void setupViews() {
    }

    private String mTxt = "";
    /**
     * A null argument is ignored and the previous label stays.
     */
    protected void setText(String text) {
        if (text != null) {
            mTxt = text;
        }
    }

    protected String getText() {
        return mTxt;
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    protected final Rect rect = new Rect();

    /**
     * Defaults to week mode; update uses this to decide whether taps are reported, and subclasses
     * can override it.
     */
    protected boolean selectable() {
        return mWeekMode;
    }

    protected String getWeekString(int pos) {
        if (pos < 0 || pos >= 7) return "";
        SimpleDateFormat formatter = new SimpleDateFormat("EEE", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        // Only the day fields change. This fixed date is one where pos 0 falls on a Sunday, so pos
        // 0 to 6 run Sunday to Saturday.
        c.set(2020, Calendar.MARCH, pos + 1);
        return formatter.format(c.getTimeInMillis());
    }

    protected String getShortWeekString(int pos) {
        if (pos < 0 || pos >= 7) return "";
        String lang = SAppInfo.getLang();
        // The two Chinese languages use the bundled one-character names; every other language uses
        // the locale's short "EE" weekday form.
        if (lang.equals("zh-cn") || lang.equals("zh-tw")) {
            switch (pos) {
                case 0: return getContext().getString(R.string.slib_w0);
                case 1: return getContext().getString(R.string.slib_w1);
                case 2: return getContext().getString(R.string.slib_w2);
                case 3: return getContext().getString(R.string.slib_w3);
                case 4: return getContext().getString(R.string.slib_w4);
                case 5: return getContext().getString(R.string.slib_w5);
                case 6: return getContext().getString(R.string.slib_w6);
                default: return "";
            }
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("EE", Locale.getDefault());
            Calendar c = Calendar.getInstance();
            c.set(2020, Calendar.MARCH, pos + 1);
            return formatter.format(c.getTimeInMillis());
        }
    }

    protected void update(int pos) {
    }

    protected int depoch;
    protected boolean selected = false;

    void update(int sundayDepoch, int pos) {
        // With a sundayDepoch of 1000 and pos 3, this cell's day number is 1003.
        depoch = sundayDepoch + pos;

        String weekString;
        if (mWeekMode) {
            weekString = getShortWeekString(pos);
            // Selection is decided here, not at draw time, so setDepochSel must be called before
            // update for a change to show.
            selected = isSelected(depoch);
        } else {
            weekString = getWeekString(pos);
            selected = false;
        }
        setText(weekString);

        // The subclass hook runs after the text and the selected state are set, so it can read
        // both.
        update(pos);

        if (selectable()) {
            setOnClickListener(v -> {
                if (mEventHandler != null) {
                    // The lambda reads the depoch field when tapped, so it reports the value from
                    // the latest update call.
                    mEventHandler.onSelected(pos, depoch);
                }
            });
        } else {
            setOnClickListener(null);
        }

        invalidate();
    }

    private boolean mWeekMode = false;
    protected boolean isWeekMode() {
        return mWeekMode;
    }

    /**
     * Changes only the flag; the label and the click handler change when update is next called.
     */
    void setWeekMode(boolean weekMode) {
        mWeekMode = weekMode;
        invalidate();
    }

    /**
     * -1 means no day is selected, unless a day number of -1 is ever passed to update.
     */
    private int mDepochSel = -1;
    void setDepochSel(int depochSel) {
        mDepochSel = depochSel;
    }

    protected boolean isSelected(int depoch) {
        return mDepochSel == depoch;
    }

    protected boolean isToday(int depoch) {
        // All three checks compare with SDateTime.getDepoch(0), so for a given value of it exactly
        // one of isToday, inFuture and inPast is true.
        return SDateTime.getDepoch(0) == depoch;
    }

    protected boolean inFuture(int depoch) {
        return SDateTime.getDepoch(0) < depoch;
    }

    protected boolean inPast(int depoch) {
        return SDateTime.getDepoch(0) > depoch;
    }
}
