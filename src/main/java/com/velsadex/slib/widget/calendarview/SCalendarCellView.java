/*
 * Draws one day cell of a calendar grid and sends its clicks to an EventHandler. The owner calls
 * setEventHandler and setDepochSel, then update for each grid position. update decides whether the
 * cell belongs to the visible month, sets the day label and the selected flag, runs the protected
 * update hook and installs a click listener bound to that state. onDraw paints the centered label
 * between the drawBg and drawFg hooks, which subclasses fill in along with initPaints and
 * selectable.
 */
package com.velsadex.slib.widget.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SScreen;

import java.util.Locale;

public class SCalendarCellView extends View {
    public interface EventHandler {
        void onBlankClicked(int depoch, int row, int col);
        void onSelected(int depoch, int row, int col);
    }

    private static final String TAG = "SCalendarCellView";
    private static final boolean DEBUG = false;

    protected Paint textPaint;

    private EventHandler mEventHandler;
    protected boolean selected = false;
    private String mTxt = "";
    private int mDepochSel = -1;

    public SCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public SCalendarCellView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public SCalendarCellView(Context context) {
        this(context, null, 0/*defStyleAttr*/);
    }

    public SCalendarCellView(Context context, AttributeSet attrs) {
        this(context, attrs, 0/*defStyleAttr*/);
    }

    /**
     * Set while the view has no width yet. The layout listener clears it on the first layout with
     * a nonzero width, so setupViews runs once and later layout changes skip it.
     */
    private boolean mLayoutPending;
    private void init() {
        initPaints();
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending) {
                if (getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }
    private void setupViews() {
    }

    /**
     * Runs from init inside the constructor, so an override executes before the subclass's own
     * field initializers have run.
     */
    protected void initPaints() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(SScreen.dpToPx(14.0f));
        textPaint.setColor(0xFF4A4A4A);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();

        drawBg(canvas, width, height);
        drawTxt(canvas, width, height);
        drawFg(canvas, width, height);
    }

    protected void drawBg(Canvas canvas, float width, float height) {
    }
    protected void drawFg(Canvas canvas, float width, float height) {
    }

    /**
     * Reused by every drawTxt call, so drawing allocates no bounds object.
     */
    private final Rect mRect = new Rect();
    protected void drawTxt(Canvas canvas, float width, float height) {
        textPaint.getTextBounds(mTxt, 0, mTxt.length(), mRect);

        // Adds half the text's measured height to the vertical center. For example, a height of 48
        // and a bounds height of 10 give 24 + 5 = 29, which centers the glyphs vertically.
        float baseline = height / 2 + (mRect.height() / 2.0f);
        canvas.drawText(mTxt, width / 2, baseline, textPaint);
    }

    /**
     * A null argument is ignored and the previous label stays.
     */
    protected void setText(String txt) {
        if (txt != null) {
            mTxt = txt;
        }
    }

    void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * The cell is active only when monthIndex equals visibleMonthDepoch. Its label is the offset
     * from visibleMonthDepoch plus one, so visibleMonthDepoch 100 with depoch 104 shows "5".
     * Inactive cells are blank and never count as selected.
     */
    void update(int monthIndex, int depoch, int row, int col, int visibleMonthDepoch) {
        log("mDepochSel: " + mDepochSel);
        final boolean active = monthIndex == visibleMonthDepoch;
        // Reads mDepochSel, so setDepochSel must come before this call for the flag to reflect the
        // new selection.
        selected = active && isSelected(depoch);
        if (active) {
            setText(String.format(Locale.getDefault(), "%d", depoch - visibleMonthDepoch + 1));
        } else {
            setText("");
        }
        update(depoch, monthIndex, visibleMonthDepoch);
        // Replaces any earlier listener and captures this call's values. An active, selectable
        // cell reports onSelected, and an inactive cell reports onBlankClicked. An active cell
        // that is not selectable does nothing.
        setOnClickListener(view -> {
            if (active) {
                if (selectable(depoch)) {
                    if (mEventHandler != null) {
                        mEventHandler.onSelected(depoch, row, col);
                    }
                }
            } else {
                if (mEventHandler != null) {
                    mEventHandler.onBlankClicked(depoch, row, col);
                }
            }
        });
        invalidate();
    }

    protected void update(int depoch, int monthIndex, int visibleMonthDepoch) {
    }

    protected boolean selectable(int depoch) {
        return true;
    }

    /**
     * These three helpers compare against SDateTime.getDepoch(0), computed again on each call.
     */
    protected boolean isToday(int depoch) {
        return SDateTime.getDepoch(0) == depoch;
    }

    protected boolean inFuture(int depoch) {
        return SDateTime.getDepoch(0) < depoch;
    }

    protected boolean inPast(int depoch) {
        return SDateTime.getDepoch(0) > depoch;
    }

    /**
     * Only stores the value. The selected flag changes at the next update call.
     */
    void setDepochSel(int depochSel) {
        mDepochSel = depochSel;
    }

    protected boolean isSelected(int depoch) {
        return mDepochSel == depoch;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
