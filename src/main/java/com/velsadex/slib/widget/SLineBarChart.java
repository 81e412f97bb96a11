/*
 * Draws up to ITEM_MAX values as a line chart: a filled shape under the line, a base line,
 * segments between points, a ringed dot at each point and an optional label under each dot. update
 * copies the values and setup copies the labels. Each of them then rebuilds the geometry through
 * setupViews and redraws, unless the view has not been laid out yet; in that case a layout-change
 * listener does the first rebuild once the width is positive. setupViews turns the values into
 * mArrPoints and mPath, and onDraw only reads them.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

//SLineBarChart represent a chart containing two elements: line and bar
public class SLineBarChart extends View {
    private static final String TAG = "SLineBarChart";
    private static final boolean DEBUG = false;
    private static void log(String text) {
        if (DEBUG) {
            Log.i(TAG, text);
        }
    }

    /**
     * Capacity of the fixed value and label arrays; extra input beyond it is dropped, e.g. 25
     * values keep the first 20.
     */
    public static final int ITEM_MAX = 20;

    private static final int TEXT_SIZE_DP = 10;
    private static final int TEXT_MARGIN_DP = 5;
    private static final int TEXT_AREA_DP = 14;
    private static final float PAD_RADIUS_DP = 3f;
    private static final float LINE_STROKE_DP = 1.5f;

    private static final int W_MARGIN_DP = 3;

    private static final int DECIMAL_NUMBER_MAX = 4;

    private final float[] mArrItem = new float[ITEM_MAX];
    private int mArrItemSize = 0;
    private final String[] mArrAxis = new String[ITEM_MAX];
    private int mArrAxisSize = 0;

    /**
     * Built by setupViews; they stay null until a build with at least two values.
     */
    private PointF[] mArrPoints;
    private Path mPath;

    /**
     * Horizontal spacing between points. A value of 0 marks that there is nothing to plot, and
     * drawBarChart checks it.
     */
    private float mUnitWidth;
    private float mMarginW;
    /**
     * y of the base line; the lowest plotted value lands exactly on it.
     */
    private float mLineY;

    private Paint mPaint;
    private Paint mPaintBase;
    private Paint mPaintPad;
    private Paint mPaintLine;
    private Paint mPaintBg;
    private Paint mPaintText;

    /**
     * True until the first rebuild with a positive width; setup and update skip rebuilding while
     * it is set.
     */
    private boolean mLayoutPending;

    public SLineBarChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    public SLineBarChart(Context context) {
        this(context, null);
    }

    public SLineBarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineBarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        int color = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaint.setColor(color);

        mPaintPad = new Paint();
        mPaintPad.setAntiAlias(true);
        mPaintPad.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintPad.setStrokeJoin(Paint.Join.ROUND);
        mPaintPad.setStrokeCap(Paint.Cap.ROUND);
        color = ContextCompat.getColor(getContext(), R.color.colorChartLine);
        mPaintPad.setColor(color);
        mPaintPad.setStrokeWidth(SScreen.dp2Px(PAD_RADIUS_DP));

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.ROUND);
        color = ContextCompat.getColor(getContext(), R.color.colorChartLine);
        mPaintLine.setColor(color);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(LINE_STROKE_DP));

        mPaintBg = new Paint();
        mPaintBg.setAntiAlias(true);
        mPaintBg.setStyle(Paint.Style.FILL);
        color = ContextCompat.getColor(getContext(), R.color.colorChartBg);
        mPaintBg.setColor(color);
        mPaintBg.setStrokeWidth(0);

        mPaintBase = new Paint();
        mPaintBase.setAntiAlias(true);
        mPaintBase.setStyle(Paint.Style.STROKE);
        mPaintBase.setStrokeJoin(Paint.Join.ROUND);
        mPaintBase.setStrokeCap(Paint.Cap.BUTT);
        color = ContextCompat.getColor(getContext(), R.color.colorChartPrimary);
        mPaintBase.setColor(color);
        mPaintBase.setStrokeWidth(SScreen.dp2Px(1));

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.LEFT);
        mPaintText.setTextSize(SScreen.dpToPx(TEXT_SIZE_DP));
        color = ContextCompat.getColor(getContext(), R.color.colorChartText);
        mPaintText.setColor(color);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        // A view that has just been constructed has not been laid out, so its width is 0 here and
        // the first rebuild is deferred to the listener.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // The listener rebuilds only once, when it clears the pending flag; later size changes do
        // not rebuild, and only setup or update do.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        // Reset first so that with fewer than two values drawBarChart skips; a single point has no
        // spacing to divide by.
        mUnitWidth = 0;

        if (mArrItemSize <= 1) {
            return;
        }

        int w = getWidth();
        int h = getHeight();

        float padWidth = SScreen.dpToPx(PAD_RADIUS_DP);
        mMarginW = SScreen.dpToPx(W_MARGIN_DP + PAD_RADIUS_DP + LINE_STROKE_DP);
        float textAreaHeight = SScreen.dpToPx(20);
        // Points span the width minus a margin on each side. For example, a 300 px view with a 15
        // px margin and 5 values gives (300 - 30) / 4 = 67.5 px between points.
        mUnitWidth = (w - mMarginW * 2) / (mArrItemSize - 1);

        float totalHeight = h - textAreaHeight;
        // lineHeight subtracts the same dp amount used as r below, so the lowest y, r +
        // lineHeight, equals totalHeight, which is the base line.
        float lineHeight = totalHeight - SScreen.dpToPx(PAD_RADIUS_DP + LINE_STROKE_DP);

        mLineY = totalHeight;
        // Only the maximum is searched; values are scaled from zero, so 0 lands on the base line.
        float maxPoint = mArrItem[0];
        for (int i = 0; i < mArrItemSize; i++) {
            if (mArrItem[i] > maxPoint) {
                maxPoint = mArrItem[i];
            }
        }
        mPath = new Path();
        mArrPoints = new PointF[mArrItemSize];
        for (int i = 0; i < mArrItemSize; i++) {
            float x = mMarginW + i * mUnitWidth;
            float r = SScreen.dpToPx(PAD_RADIUS_DP + LINE_STROKE_DP);
            log("r is " + r);
            // The largest value sits at the top, offset by r; each point drops in proportion to
            // its shortfall, e.g. max 10 and value 5 put it halfway down lineHeight. A max of 0
            // or less puts every point at the bottom.
            float y = maxPoint > 0 ? r + ((maxPoint - mArrItem[i]) / maxPoint) * lineHeight : r + lineHeight;
            mArrPoints[i] = new PointF(x, y);

            if (i == 0) {
                // The path starts at the left edge at the first point's height, so the fill runs
                // flat out to the first point.
                mPath.moveTo(padWidth, y);
            }

            mPath.lineTo(x, y);

            if (i == (mArrItemSize - 1)) {
                // The path likewise runs flat from the last point to the right edge.
                mPath.lineTo(w - padWidth, y);
            }
        }

        // These steps drop to the base line, run back to the left and rise to the start, closing
        // the area under the line for the fill paint.
        mPath.lineTo(w - padWidth, mLineY);
        mPath.lineTo(padWidth, mLineY);
        mPath.lineTo(padWidth, mArrPoints[0].y);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The background and base line are drawn first, so the line and dots are painted over
        // them.
        drawBaseLine(canvas);

        drawBarChart(canvas);
    }

    private void drawBaseLine(Canvas canvas) {
        int w = getWidth();
        float padWidth = SScreen.dpToPx(PAD_RADIUS_DP);

        if (mPath != null) {
            canvas.drawPath(mPath, mPaintBg);
        }
        canvas.drawLine(padWidth, mLineY, w - padWidth * 2, mLineY, mPaintBase);
    }

    private void drawBarChart(Canvas canvas) {
        if (mUnitWidth <= 0) {
            return;
        }

        // Draws n - 1 segments, one between each pair of neighbouring points.
        for (int i = 1; i < mArrItemSize; i++) {
            canvas.drawLine(mArrPoints[i - 1].x, mArrPoints[i - 1].y,
                            mArrPoints[i].x, mArrPoints[i].y,
                            mPaintLine);
        }

        for (int i = 0; i < mArrItemSize; i++) {
            float x = mArrPoints[i].x;
            float y = mArrPoints[i].y;
            float r = SScreen.dpToPx(PAD_RADIUS_DP);
            // The pad paint fills and strokes the circle in the line color, so it reaches past r
            // by half its stroke width. The primary fill drawn on top at radius r leaves that
            // excess as a ring.
            canvas.drawCircle(x, y, r, mPaintPad);
            canvas.drawCircle(x, y, r, mPaint);

            // Labels and values are counted separately; a missing or empty label is skipped.
            String axisText = i < mArrAxisSize ? mArrAxis[i] : "";
            if (!axisText.isEmpty()) {
                //select text align
                if (i == (mArrItemSize - 1)) {
                    mPaintText.setTextAlign(Paint.Align.RIGHT);
                    x += mMarginW;
                } else if (i == 0) {
                    mPaintText.setTextAlign(Paint.Align.LEFT);
                    x -= mMarginW;
                } else {
                    mPaintText.setTextAlign(Paint.Align.CENTER);
                }
                // The alignment persists on mPaintText, which is why every branch sets it again.
                // The baseline sits 15 dp below the base line, inside the 20 dp text area.
                canvas.drawText(axisText, x, mLineY + SScreen.dpToPx(15), mPaintText);
            }
        }
    }

    /**
     * A null array keeps the previous labels; otherwise the label count is replaced, capped at
     * ITEM_MAX.
     */
    public void setup(String[] arrAxis, String unit, int decimalDigitNum) {
        if (arrAxis != null) {
            for (mArrAxisSize = 0; mArrAxisSize < arrAxis.length && mArrAxisSize < ITEM_MAX; mArrAxisSize++) {
                mArrAxis[mArrAxisSize] = arrAxis[mArrAxisSize];
            }
        }

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }

    /**
     * A null array keeps the previous values; otherwise the values and their count are replaced,
     * capped at ITEM_MAX.
     */
    public void update(float[] arrPoints) {
        if (arrPoints != null) {
            for (mArrItemSize = 0; mArrItemSize < arrPoints.length && mArrItemSize < ITEM_MAX; mArrItemSize++) {
                mArrItem[mArrItemSize] = arrPoints[mArrItemSize];
            }
        }

        if (!mLayoutPending) {
            setupViews();
            invalidate();
        }
    }
}
