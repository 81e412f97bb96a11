/*
 * Draws up to ITEM_MAX values as vertical bars, each over a full-height background column, with a
 * horizontal base line and optional labels under the bars. update() copies the values into a fixed
 * array and setup() copies the labels. Both recompute the geometry through setupViews once the
 * view has a width; before that, the layout listener does it on the first layout. setupViews
 * derives the bar thickness, the drawable height, the base line position and the largest value,
 * and onDraw reads these to scale every bar against that maximum.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SBarChart extends View {
    private static final String TAG = "SBarChart";
    private static final boolean DEBUG = false;
    private static void log(String s) {if (DEBUG) Log.v(TAG, s);}

    /**
     * Capacity of both arrays; longer inputs are cut to their first 60 entries.
     */
    public static final int ITEM_MAX = 60;

    private static final int W_MARGIN_DP = 3;
    private static final int DECIMAL_NUMBER_MAX = 4;
    private static final int TEXT_SIZE_DP = 10;
    private static final int TEXT_MARGIN_DP = 5;
    private static final int INNER_MARGIN_DP = 4;
    private static final int TEXT_AREA_DP = 14;

    private Paint mPaint, mPaintBase, mPaintLine, mPaintText;
    private float mLineY, mMarginW, mUnitWidth, mUnitHeight, mValueMax;
    /**
     * Fixed-size buffer; mArrItemSize counts how many leading entries are valid, as mArrAxisSize
     * does for the labels.
     */
    private final float[] mArrItem = new float[ITEM_MAX];
    private int mArrItemSize = 0;
    private final String[] mArrAxis = new String[ITEM_MAX];
    private int mArrAxisSize = 0;

    private boolean mLayoutPending;

    public SBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SBarChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SBarChart(Context context) {
        this(context, null);
    }

    public SBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        // mPaint and mPaintBase draw bars as thick lines, so setupViews sets their stroke width to
        // the bar width, and the round caps add half that width at each end.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        int color = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(SScreen.dp2Px(1));

        mPaintBase = new Paint();
        mPaintBase.setAntiAlias(true);
        mPaintBase.setStyle(Paint.Style.STROKE);
        mPaintBase.setStrokeJoin(Paint.Join.ROUND);
        mPaintBase.setStrokeCap(Paint.Cap.ROUND);
        color = ContextCompat.getColor(getContext(), R.color.colorChartBase);
        mPaintBase.setColor(color);

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        // BUTT caps keep the base line ending exactly at its given coordinates.
        mPaintLine.setStrokeCap(Paint.Cap.BUTT);
        color = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaintLine.setColor(color);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(1));

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.LEFT);
        mPaintText.setTextSize(SScreen.dpToPx(TEXT_SIZE_DP));
        color = ContextCompat.getColor(getContext(), R.color.colorChartText);
        mPaintText.setColor(color);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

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
    }

    private void setupViews() {
        // A zero unit width is what drawBarChart checks, so with no items only the base line is
        // drawn.
        mUnitWidth = mUnitHeight = 0;
        if (mArrItemSize <= 0) return;
        int w = getWidth();
        int h = getHeight();
        mMarginW = SScreen.dpToPx(W_MARGIN_DP);
        float fTextArea = SScreen.dpToPx(24);
        // Each item gets two units of the width between the margins, one for the bar and one for
        // the gap. With 3 px margins, a 366 px view with 10 items gives (366 - 6) / 2 / 10 = 18 px
        // bars.
        mUnitWidth = (w - mMarginW * 2) / 2 / mArrItemSize;
        mPaint.setStrokeWidth(mUnitWidth);
        mPaintBase.setStrokeWidth(mUnitWidth);
        // The bar area starts one bar width below the top and leaves the text area plus another
        // bar width at the bottom; with h 200 and a 24 px text area, 200 - 24 - 36 = 140 px.
        mUnitHeight = h - fTextArea - mUnitWidth * 2;
        // The base line sits 20 dp above the bottom edge, and the labels are drawn below it.
        mLineY = h - SScreen.dpToPx(20);
        // The maximum is taken over the valid items only; mArrItem[0] is just the starting value,
        // which the loop checks again.
        mValueMax = mArrItem[0];
        for (int i = 0; i < mArrItemSize; i++) {
            if (mArrItem[i] > mValueMax) {
                mValueMax = mArrItem[i];
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawBaseLine(canvas);
        drawBarChart(canvas);
    }

    private void drawBaseLine(Canvas canvas) {
        int w = getWidth();
        float fMarginW = SScreen.dpToPx(W_MARGIN_DP);
        // Drawn on every onDraw, even before any values are set.
        canvas.drawLine(fMarginW, mLineY, w - fMarginW * 2, mLineY, mPaintLine);
    }

    private void drawBarChart(Canvas canvas) {
        if (mUnitWidth <= 0) return;
        for (int i = 0; i < mArrItemSize; i++) {
            // Bar centres are two units apart, starting one unit past the margin; in the example
            // they run 21, 57 and so on, up to 345 for the tenth bar.
            float x = mMarginW + mUnitWidth + 2 * i * mUnitWidth;
            canvas.drawLine(x, mUnitWidth, x, mUnitWidth + mUnitHeight, mPaintBase);
            // Scales against the largest value: that value reaches the top at mUnitWidth, and 0
            // reaches the bottom at mUnitWidth + mUnitHeight. In the example, half the maximum
            // starts at 18 + 70 = 88.
            float y = mUnitWidth + (mValueMax - mArrItem[i]) / mValueMax * mUnitHeight;
            canvas.drawLine(x, y, x, mUnitWidth + mUnitHeight, mPaint);
            String axis = (i < mArrAxisSize) ? mArrAxis[i] : "";
            if (!axis.isEmpty()) {
                // The end labels are aligned inward so they stay inside the view: the last is
                // right-aligned at x + margin + unit (345 + 3 + 18 = 366, the right edge), and the
                // first is left-aligned at 0. The others are centred under their bar, and the
                // alignment is reset for each label because mPaintText is shared.
                if (i == mArrItemSize - 1) {
                    mPaintText.setTextAlign(Paint.Align.RIGHT);
                    x += mMarginW + mUnitWidth;
                } else if (i == 0) {
                    mPaintText.setTextAlign(Paint.Align.LEFT);
                    x -= mMarginW + mUnitWidth;
                } else {
                    mPaintText.setTextAlign(Paint.Align.CENTER);
                }
                canvas.drawText(axis, x, mLineY + SScreen.dpToPx(15), mPaintText);
            }
        }
    }

    /**
     * Copies up to ITEM_MAX labels; a null array keeps the previous labels, and labels beyond the
     * item count are not drawn.
     */
    public void setup(String[] arrAxis, String unit, int valueMax) {
        if (arrAxis != null) {
            for (mArrAxisSize = 0; mArrAxisSize < arrAxis.length && mArrAxisSize < ITEM_MAX; mArrAxisSize++) {
                mArrAxis[mArrAxisSize] = arrAxis[mArrAxisSize];
            }
        }
        // Before the first layout the listener will run setupViews, so only a view that is already
        // laid out recomputes here.
        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    /**
     * Copies up to ITEM_MAX values and sets the count to the new length; a null array keeps the
     * previous values.
     */
    public void update(float[] arrItem) {
        if (arrItem != null) {
            for (mArrItemSize = 0; mArrItemSize < arrItem.length && mArrItemSize < ITEM_MAX; mArrItemSize++) {
                mArrItem[mArrItemSize] = arrItem[mArrItemSize];
            }
        }
        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }
}
