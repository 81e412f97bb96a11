/*
 * Draws one cell of the line chart: a thin line at mid-height marking the average, the segments
 * from this point toward its neighbours, a ring-shaped node and the formatted value. Each cell
 * extends its segments to where the neighbouring node lies, past its own edges, so adjacent cells
 * meet on the same straight line. setRange, setTextFormat and setValue store their values and
 * invalidate. onDraw derives every coordinate from the current size, the average and the max. In
 * right-to-left layouts the graph is mirrored while the text stays readable.
 */
package com.velsadex.slib.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

import java.text.DecimalFormat;

public class SLineChartUnitView extends View {
    private static final String TAG = "SLineChartUnitView";
    private static final boolean DEBUG = false;

    private static final int SHADOW_RADIUS = 4;
    private static final int SHADOW_OFFSET_X = 0;
    private static final int SHADOW_OFFSET_Y = 3;
    private static final float LINE_STROKE_WIDTH_DP = 3;
    private static final int NODE_RADIUS_DP = 3;
    private static final int NODE_STROKE_WIDTH_DP = 4;
    private static final int TEXT_SIZE_DP = 10;
    private static final int TEXT_MARGIN_DP = 5;//dp

    private boolean mLayoutPending;

    private float mValue;
    private float mPrev;
    private float mNext;
    private boolean mHasPrev;
    private boolean mHasNext;
    private float mMax;
    private float mAvg;

    private boolean mIsRtl;

    private Paint mPaint;
    private Paint mPaintLine;
    private Paint mPaintNode;
    private Paint mPaintInner;
    private Paint mPaintText;

    private float mLineStrokeWidth = LINE_STROKE_WIDTH_DP;//dp

    private int mTextSizeInDp = TEXT_SIZE_DP;
    private String mUnitName = "";
    private int mDecimalNumber = 1;

    private String mNodeText = "";

    public SLineChartUnitView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SLineChartUnitView(Context context) {
        this(context, null);
    }

    public SLineChartUnitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineChartUnitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mIsRtl = SScreen.isRTL();
        final int shadowColor = ContextCompat.getColor(getContext(), R.color.colorLineChartShadow);
        final float radius = SScreen.dpToPx(SLineChartUnitView.SHADOW_RADIUS);
        final float dx = SScreen.dpToPx(SLineChartUnitView.SHADOW_OFFSET_X);
        final float dy = SScreen.dpToPx(SLineChartUnitView.SHADOW_OFFSET_Y);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        final int lineColor = ContextCompat.getColor(getContext(), R.color.slib_colorLine);
        mPaint.setColor(lineColor);
        mPaint.setStrokeWidth(SScreen.dp2Px(1));

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.BUTT);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(mLineStrokeWidth));
        final int color = ContextCompat.getColor(getContext(), R.color.colorLineChart);
        mPaintLine.setColor(color);
        mPaintLine.setShadowLayer(radius, dx, dy, shadowColor);

        mPaintNode = new Paint();
        mPaintNode.setAntiAlias(true);
        // Filled and stroked, so the coloured disc reaches half the 4 dp stroke past the node
        // radius; mPaintInner then fills the radius with the background colour, leaving a ring.
        mPaintNode.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintNode.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintNode.setStrokeJoin(Paint.Join.ROUND);
        mPaintNode.setStrokeCap(Paint.Cap.ROUND);
        final int nodeColor = ContextCompat.getColor(getContext(), R.color.colorLineChart);
        mPaintNode.setColor(nodeColor);

        mPaintInner = new Paint();
        mPaintInner.setAntiAlias(true);
        mPaintInner.setStyle(Paint.Style.FILL);
        mPaintInner.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintInner.setStrokeJoin(Paint.Join.ROUND);
        mPaintInner.setStrokeCap(Paint.Cap.ROUND);
        final int innerColor = ContextCompat.getColor(getContext(), R.color.colorLineChartBg);
        mPaintInner.setColor(innerColor);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));
        final int textColor = ContextCompat.getColor(getContext(), R.color.colorLineChartText);
        mPaintText.setColor(textColor);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        // Hardware acceleration on older Android versions does not render shadow layers on lines,
        // so this view draws in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        // Redraws once, on the first layout with a positive width.
        this.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int save = SCanvas.saveLayer(canvas, 0, 0, getWidth(), getHeight(), null);
        if (mIsRtl) {
            canvas.scale(-1f,1f, getWidth()/2f, getHeight()/2f);
        }

        // Space kept free above and below the curve for the value text and the node: text size
        // plus margin, node radius and half the node stroke, in pixels. h is the farthest a point
        // may sit from the centre.
        float mirrorPadding = SScreen.dpToPx(mTextSizeInDp + TEXT_MARGIN_DP + NODE_RADIUS_DP + NODE_STROKE_WIDTH_DP / 2f);
        int w = getWidth();
        float hc = getHeight() / 2f;
        float h = hc - mirrorPadding;
        float startX = 0;
        float startY = hc;
        float alignX;
        float xi;
        // The node sits at alignX from the inner edge: the last cell puts it w/3 from its left,
        // the first cell w/3 from its right (x = 2w/3), and other cells at w/2. Example: a middle
        // cell with w 100 has its node at 50, its previous node at -50 and its next at 150. A
        // 150-wide last cell puts its node at 50, the same 50 px past the shared edge.
        if (mHasPrev && !mHasNext) {
            alignX = w / 3f;
            xi = alignX;
        } else {
            if (!mHasPrev && mHasNext) {
                alignX = w / 3f;
                xi = w * 2f / 3;
            } else {
                alignX = w / 2f;
                xi = alignX;
            }
        }
        float yi = calcY(mValue, hc, h);
        float endX = w;
        float endY = hc;
        // Without a neighbour, the segment runs to the cell edge at mid-height instead.
        if (mHasPrev) {
            startY = calcY(mPrev, hc, h);
            startX = -alignX;
        }
        if (mHasNext) {
            endY = calcY(mNext, hc, h);
            endX = w + alignX;
        }
        canvas.drawLine(0, hc, w, hc, mPaint);
        canvas.drawLine(startX, startY, xi, yi, mPaintLine);
        canvas.drawLine(xi, yi, endX, endY, mPaintLine);
        canvas.drawCircle(xi, yi, SScreen.dp2Px(NODE_RADIUS_DP), mPaintNode);
        canvas.drawCircle(xi, yi, SScreen.dp2Px(NODE_RADIUS_DP), mPaintInner);
        canvas.restoreToCount(save);

        // The text is drawn after restoring, so it is not mirrored; xi is flipped by hand to stay
        // over the mirrored node.
        if (mIsRtl) {
            xi = getWidth() - xi;
        }
        float baseY;
        // Nodes below the average get their text below, clearing the ring; other nodes get it
        // above, with the baseline one default text size up.
        if (yi > hc) {
            baseY = yi + SScreen.dpToPx(mTextSizeInDp + TEXT_MARGIN_DP / 2f + NODE_RADIUS_DP + NODE_STROKE_WIDTH_DP / 2f);
        } else {
            baseY = yi - SScreen.dpToPx(TEXT_SIZE_DP);
        }
        canvas.drawText(mNodeText, xi, baseY, mPaintText);
    }

    private float calcY(float val, float hc, float h) {
        // d, the distance from the average to max, maps to h, and values at or beyond avg ± d
        // clamp to the top or bottom. Example: avg 10, max 20, hc 150 and h 100 give y 100 for 15
        // and y 50 for 20, while -5 clamps to 250. When d is 0 or less, as when all values are
        // equal, every point sits at mid-height.
        float d = mMax - mAvg;
        if (d <= 0) {
            return hc;
        }
        float dv = val - mAvg;
        log("d - val : " + dv + " - " + val);
        if (dv >= d) {
            return hc - h;
        }
        if (dv <= -d) {
            return hc + h;
        }
        return hc - dv / d * h;
    }

    private void updateNodeText() {
        // The pattern is # plus a point and mDecimalNumber zeros: 2 gives #.00, so 3.14159 becomes
        // 3.14, and 0 or less gives a whole number. The unit name is appended directly.
        StringBuilder format = new StringBuilder("#");
        for (int i = 0; i < mDecimalNumber; i++) {
            if (i == 0) {
                format.append(".");
            }
            format.append("0");
        }
        DecimalFormat df = new DecimalFormat(format.toString());
        mNodeText = df.format(mValue) + mUnitName;
    }

    public void setRange(float avg, float max) {
        mAvg = avg;
        mMax = max;
        invalidate();
    }

    public void setTextFormat(int decimalNumber, int textSizeInDp, String unit) {
        mDecimalNumber = decimalNumber;
        // Sizes of 0 or less fall back to 10 dp; the text is reformatted because the decimals or
        // the unit may have changed.
        mTextSizeInDp = textSizeInDp > 0 ? textSizeInDp : TEXT_SIZE_DP;
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));
        mUnitName = unit;
        updateNodeText();

        invalidate();
    }

    public void setValue(float value, float prev, float next, boolean hasPrev, boolean hasNext) {
        mValue = value;
        mPrev = prev;
        mNext = next;
        mHasPrev = hasPrev;
        mHasNext = hasNext;

        updateNodeText();
        invalidate();
    }

    public void setLineStrokeWidth(float lineStrokeWidth) {
        // Widths of 0 or less fall back to 3 dp, so SLineChart's default of 0 gives the standard
        // line.
        if (lineStrokeWidth <= 0) {
            lineStrokeWidth = LINE_STROKE_WIDTH_DP;
        }
        mLineStrokeWidth = lineStrokeWidth;
        mPaintLine.setStrokeWidth(SScreen.dp2Px(mLineStrokeWidth));
    }

    private static void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
