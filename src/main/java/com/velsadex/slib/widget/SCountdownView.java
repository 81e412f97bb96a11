/*
 * Draws a ring progress indicator: a full background circle, a thinner-than-pad foreground arc
 * from the minimum to the current value, and a thick short stroke marking the current value. The
 * arc starts at the top and grows counter-clockwise. Geometry depends on the view width, so paint
 * colors and the drawing square are set up only once the width is positive. Until then
 * mLayoutPending blocks drawing and the setters only store values; a layout-change listener
 * finishes setup the first time a width appears. update() sets the value and range, then redraws.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.utils.SScreen;

public class SCountdownView extends View {
    private static final String TAG = "SCountdownView";
    private static final boolean DEBUG = false;

    private static final int BG_LINE_STROKE_WIDTH_DP = 3;
    private static final int FG_LINE_STROKE_WIDTH_DP = 5;
    private static final int PAD_STROKE_WIDTH_DP = 10;

    /**
     * Canvas angles grow clockwise from three o'clock, so -90 is twelve o'clock.
     */
    private static final float START_ANGLE = -90; //0 is right side center
    private static final float TOTAL_ANGLE = 360;

    private static final float DEF_MIN_VALUE = 0;
    private static final float DEF_MAX_VALUE = 100;

    private RectF mViewRect = new RectF();
    private Paint mPaintBg;
    private Paint mPaintFg;
    private Paint mPaintPad;

    private int mBgColor = 0xFFB7A79F;
    private int mFgColor = 0xFFFF5555;
    /**
     * Margins are read in initViewRect: a width margin strictly between 0 and 0.5, or a top margin
     * strictly between 0 and 1, is a fraction of the view size; any other value is in dp.
     */
    private float mMarginW = 30;
    private float mMarginTop = 30;

    private float mValue = 30;
    private float mValueMin = DEF_MIN_VALUE;
    private float mValueMax = DEF_MAX_VALUE;

    /**
     * True until setupViews has run with a positive width; while set, onDraw draws nothing.
     */
    private boolean mLayoutPending;

    public SCountdownView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SCountdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SCountdownView(Context context) {
        this(context, null);
    }

    public SCountdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.STROKE);
        mPaintBg.setStrokeJoin(Paint.Join.ROUND);
        mPaintBg.setStrokeCap(Paint.Cap.ROUND);
        mPaintBg.setStrokeWidth(SScreen.dp2Px(BG_LINE_STROKE_WIDTH_DP));

        mPaintFg = new Paint();
        mPaintFg.setAntiAlias(true);
        mPaintFg.setStyle(Paint.Style.STROKE);
        mPaintFg.setStrokeJoin(Paint.Join.ROUND);
        mPaintFg.setStrokeCap(Paint.Cap.ROUND);
        mPaintFg.setStrokeWidth(SScreen.dp2Px(FG_LINE_STROKE_WIDTH_DP));

        mPaintPad = new Paint();
        mPaintPad.setAntiAlias(true);
        mPaintPad.setStyle(Paint.Style.STROKE);
        mPaintPad.setStrokeJoin(Paint.Join.ROUND);
        mPaintPad.setStrokeCap(Paint.Cap.ROUND);
        mPaintPad.setStrokeWidth(SScreen.dp2Px(PAD_STROKE_WIDTH_DP));

        // A view being constructed normally has no size yet, so the pending branch is the usual
        // path.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // Fires on every layout, but setup runs only once: the first time the width is positive
        // while setup is still pending.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                -> {
            if (mLayoutPending) {
                if (getWidth() > 0) {
                    mLayoutPending = false;
                    setupViews();
                    invalidate();
                }
            }
        });
    }

    private void setupViews() {
        mPaintBg.setColor(mBgColor);
        mPaintFg.setColor(mFgColor);
        mPaintPad.setColor(mFgColor);

        initViewRect();
    }

    private void initViewRect() {
        int width = getWidth();
        int height = getHeight();
        float mw, mtop;
        if (mMarginW > 0 && mMarginW < 0.5f)
            mw = width * mMarginW;
        else
            mw = SScreen.dpToPx(mMarginW);
        if (mMarginTop > 0 && mMarginTop < 1)
            mtop = height * mMarginTop;
        else
            mtop = SScreen.dpToPx(mMarginTop);
        // The circle's box is a square whose side is the width minus both side margins; the height
        // only feeds a fractional top margin. For example, width 300 and mw 30 give a 240 px side,
        // spanning x 30 to 270.
        float w = width - 2 * mw;
        mViewRect = new RectF(mw, mtop, mw + w, mtop + w);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mLayoutPending)
            return;

        // A fully transparent color, so this leaves the canvas unchanged.
        canvas.drawColor(0x00FFFFFF);

        drawBgCircle(canvas);

        // With an empty or inverted range, only the background circle is drawn.
        if (mValueMax > mValueMin) {
            drawFgArc(canvas);
            drawPad(canvas);
        }
    }

    private void drawBgCircle(Canvas canvas) {
        canvas.drawOval(mViewRect, mPaintBg);
    }

    private void drawFgArc(Canvas canvas) {
        drawValueArc(canvas, mValueMin, mValue, mPaintFg);
    }

    private void drawPad(Canvas canvas) {
        // Start equals end, so the sweep is 0.1 degree; with the 10 dp round cap this shows as a
        // dot at the current value.
        drawValueArc(canvas, mValue, mValue, mPaintPad);
    }

    private void drawValueArc(Canvas canvas, float start, float end, Paint paint) {
        float startAngle = getArcStart(start, end);
        float sweepAngle = getArcSweep(start, end);
        // The sweep is negated so the arc runs counter-clockwise from its start angle, matching
        // getArcStart, which subtracts angles as values grow.
        canvas.drawArc(mViewRect, startAngle, -sweepAngle, false, paint);
    }

    private float getArcStart(float start, float end) {
        float total = mValueMax - mValueMin;
        float angleRate = total > 0 ? TOTAL_ANGLE / total : 0;
        // Example: range 0..100 gives a rate of 3.6 degrees per unit, so a start of 25 maps to -90
        // - 90 = -180, nine o'clock.
        return START_ANGLE - (start - mValueMin) * angleRate;
    }

    private float getArcSweep(float start, float end) {
        float total = mValueMax - mValueMin;
        float angleRate = total > 0 ? TOTAL_ANGLE / total : 0;
        // A zero rate or a value above the maximum draws the full circle; an end not past the
        // start yields 0.1 degree rather than 0. Example: 0..100 with end 40 gives 144 degrees.
        if (angleRate == 0 || end > mValueMax)
            return TOTAL_ANGLE;
        if (end <= start)
            return 0.1f;
        return (end - start) * angleRate;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Null clears the click handler; any other listener is swapped for an empty one, so the
        // view takes clicks but the listener passed in is never called.
        if (l == null) {
            super.setOnClickListener(null);
        } else {
            super.setOnClickListener(v -> {});
        }
    }

    public void setColors(int bgColor, int fgColor) {
        mBgColor = bgColor;
        mFgColor = fgColor;

        // Before the first layout the new values are only stored; the pending setup picks them up.
        // No invalidate is issued here.
        if (!mLayoutPending)
            setupViews();
    }

    public void setupMargins(float marginW, float marginTop) {
        mMarginW = marginW;
        mMarginTop = marginTop;

        if (!mLayoutPending)
            setupViews();
    }

    /**
     * The int arguments are stored as floats; the range is not checked here, and onDraw skips the
     * arcs when max is not above min.
     */
    public void update(int value, int valueMin, int valueMax) {
        mValue = value;
        mValueMin = valueMin;
        mValueMax = valueMax;

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
