/*
 * A chart view that plots up to twelve values as a shadowed polyline across a horizontal middle
 * line, with a hollow node and a formatted label at each point. update copies the data, unit
 * suffix and decimal count, then invalidates. onDraw draws the middle line and, if there is data,
 * scales the values between top and bottom margins that leave room for labels. Text size and line
 * stroke width can be changed after construction, each followed by a redraw.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

import java.text.DecimalFormat;

/**
 * Example:
 *         mLineChart = mView.findViewById(R.id.iaa_LC_history);
 *         switch (mDateType) {
 *             case 0:
 *                 value = NumberUtils.round(mHistoryData.getMonthListValue(mHistoryUnit, queryDate, 0), 1, BigDecimal.ROUND_HALF_UP);
 *                 unit = NumberUtils.getHistoryUnitName(mHistoryUnit);
 *                 mLineChart.update(mHistoryData.getlastDaysListValue(mHistoryUnit, queryDate, 16, false, false), "", 1);
 *                 break;
 *             case 1:
 *                 value = NumberUtils.round(mHistoryData.getMonthListValue(mHistoryUnit, queryDate, 0), 1, BigDecimal.ROUND_HALF_UP);
 *                 unit = NumberUtils.getHistoryUnitName(mHistoryUnit);
 *                 mLineChart.update(mHistoryData.getlastMonthsListValue(mHistoryUnit, queryDate, mLineChart.ITEM_MAX, false, false), unit, 1);
 *                 break;
 *             default:
 *                 value = NumberUtils.round(mHistoryData.getYearListValue(mHistoryUnit, queryDate, 0), 1, BigDecimal.ROUND_HALF_UP);
 *                 unit = NumberUtils.getHistoryUnitName(mHistoryUnit);
 *                 mLineChart.update(mHistoryData.getlastYearsListValue(mHistoryUnit, queryDate, mLineChart.ITEM_MAX, false, false), unit, 1);
 *                 break;
 *         }
 *
 *         <com.velsadex.slib.widget.SLineChart
 *             android:id="@+id/iaa_LC_history"
 *             android:layout_width="0dp"
 *             android:layout_height="120dp"
 *             app:layout_constraintEnd_toEndOf="parent"
 *             app:layout_constraintStart_toStartOf="parent"
 *             app:layout_constraintTop_toBottomOf="@id/iaa_TV_history" />
 */
public class SLineChart extends View {
    private static final String TAG = "SLineChart";
    private static final boolean DEBUG = false;

    private static final int SHADOW_RADIUS = 4;
    private static final int SHADOW_OFFSET_Y = 3;
    private static final int SHADOW_OFFSET_X = 0;
    private static final int TEXT_MARGIN_DP = 5;

    private static final int DECIMAL_NUMBER_MAX = 4;
    private static final float LINE_STROKE_WIDTH_DP = 3f;

    private static final int NODE_RADIUS_DP = 3;
    private static final int NODE_STROKE_WIDTH_DP = 4;
    private static final int TEXT_SIZE_DP = 10;

    /**
     * Capacity of the value buffer; update ignores values beyond this count.
     */
    public static final int ITEM_MAX = 12;

    /**
     * Fixed buffer; only the first mArrItemSize entries are valid and drawn.
     */
    private float[] mArrItem = new float[ITEM_MAX];
    private int mArrItemSize = 0;
    private String mUnitName = "";
    private int mDecimalNumber = 1;
    /**
     * Kept in dp and converted to pixels whenever it is applied to mPaintLine.
     */
    private float mLineStrokeWidth = LINE_STROKE_WIDTH_DP;
    private int mTextSizeInDp = TEXT_SIZE_DP;

    private Paint mPaint;
    private Paint mPaintLine;
    private Paint mPaintNode;
    private Paint mPaintInner;
    private Paint mPaintText;

    private boolean mLayoutPending;

    public SLineChart(Context context) {
        this(context, null);
    }

    public SLineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SLineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SLineChart(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        int colorShadow = ContextCompat.getColor(getContext(), R.color.colorLineChartShadow);
        float radiusShadow = SScreen.dpToPx(SHADOW_RADIUS);
        float offsetXShadow = SScreen.dpToPx(SHADOW_OFFSET_X);
        float offsetYShadow = SScreen.dpToPx(SHADOW_OFFSET_Y);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        int colorLine = ContextCompat.getColor(getContext(), R.color.slib_colorLine);
        mPaint.setColor(colorLine);
        mPaint.setStrokeWidth(SScreen.dp2Px(1));

        mPaintLine = new Paint();
        mPaintLine.setAntiAlias(true);
        mPaintLine.setStyle(Paint.Style.STROKE);
        mPaintLine.setStrokeJoin(Paint.Join.ROUND);
        mPaintLine.setStrokeCap(Paint.Cap.BUTT);
        mPaintLine.setStrokeWidth(SScreen.dp2Px(mLineStrokeWidth));
        colorLine = ContextCompat.getColor(getContext(), R.color.colorLineChart);
        mPaintLine.setColor(colorLine);
        mPaintLine.setShadowLayer(radiusShadow, offsetXShadow, offsetYShadow, colorShadow);

        mPaintNode = new Paint();
        mPaintNode.setAntiAlias(true);
        mPaintNode.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintNode.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintNode.setStrokeJoin(Paint.Join.ROUND);
        mPaintNode.setStrokeCap(Paint.Cap.ROUND);
        int colorNode = ContextCompat.getColor(getContext(), R.color.colorLineChart);
        mPaintNode.setColor(colorNode);

        mPaintInner = new Paint();
        mPaintInner.setAntiAlias(true);
        mPaintInner.setStyle(Paint.Style.FILL);
        mPaintInner.setStrokeWidth(SScreen.dp2Px(NODE_STROKE_WIDTH_DP));
        mPaintInner.setStrokeJoin(Paint.Join.ROUND);
        mPaintInner.setStrokeCap(Paint.Cap.ROUND);
        int colorNodeInner = ContextCompat.getColor(getContext(), R.color.colorLineChartBg);
        mPaintInner.setColor(colorNodeInner);

        mPaintText = new Paint();
        mPaintText.setAntiAlias(true);
        mPaintText.setStyle(Paint.Style.FILL);
        mPaintText.setTextAlign(Paint.Align.CENTER);
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));

        int textColor = ContextCompat.getColor(getContext(), R.color.colorLineChartText);
        mPaintText.setColor(textColor);
        mPaintText.setTypeface(Typeface.SANS_SERIF);

        // setShadowLayer on lines is not rendered by hardware acceleration on many Android
        // versions, so the view draws in a software layer to keep the line shadow.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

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
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawMiddleLine(canvas);
        drawLineChart(canvas);
    }

    private void drawMiddleLine(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float line = height/2f;
        canvas.drawLine(0, line, width, line, mPaint);
    }

    private void drawLineChart(Canvas canvas) {
        // With no data, only the middle line appears.
        if (mArrItemSize <= 0) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        // The minimum and maximum set the value range that is mapped onto the drawable height.
        float maxValue = mArrItem[0];
        float minValue = mArrItem[0];
        for (int i = 0; i < mArrItemSize; i++) {
            if (mArrItem[i] > maxValue) {
                maxValue = mArrItem[i];
            }
            if (mArrItem[i] < minValue) {
                minValue = mArrItem[i];
            }
        }

        // Splits the width into 2n + 2 equal parts and places point i at 2(i + 1) parts: width 700
        // with 6 values gives parts of 50 and points at 100, 200, … 600.
        float intervalWidth = width / (2f * mArrItemSize + 2);
        // Top and bottom margin for a label plus the node radius: (text size + 5 + 3 + 2) dp,
        // which is 20 dp at the default text size.
        float offsetHeight = SScreen.dpToPx(mTextSizeInDp + TEXT_MARGIN_DP + NODE_RADIUS_DP + 2f);
        // Pixels per value unit; maxValue maps to y = offsetHeight and minValue to height −
        // offsetHeight. Example: height 240, offset 40 and range 10..30 give 8 px per unit, so 20
        // lands at 120, on the middle line. Equal values give 0.
        float intervalHeight = maxValue == minValue ? 0 : (height - offsetHeight*2) / (maxValue - minValue);
        float middleHeight = height/2f;

        // Builds the DecimalFormat pattern: 1 decimal gives "#.0", 3 give "#.000", and 0 or less
        // leaves "#", which formats with no decimals.
        StringBuilder sbFormat = new StringBuilder("#");
        for (int i = 0; i < mDecimalNumber; i++) {
            if (i == 0) {
                sbFormat.append(".");
            }
            sbFormat.append("0");
        }

        float pointX;
        float pointY;
        float startX = 0;
        // The polyline starts at the left edge, on the middle line.
        float startY = middleHeight;
        float[] pointXArray = new float[mArrItemSize];
        float[] pointYArray = new float[mArrItemSize];
        for (int i = 0; i < mArrItemSize; i++) {
            pointX = intervalWidth * 2 * (i + 1);
            // A zero interval, from equal values, or a negative one, from a view shorter than both
            // margins, puts every point on the middle line.
            pointY = intervalHeight <= 0 ? middleHeight : offsetHeight + (maxValue - mArrItem[i]) * intervalHeight;
            // With a single value no segment is drawn, only its node and label.
            if (mArrItemSize > 1) {
                canvas.drawLine(startX, startY, pointX, pointY, mPaintLine);
                startX = pointX;
                startY = pointY;
            }
            pointXArray[i] = pointX;
            pointYArray[i] = pointY;
        }
        if (mArrItemSize > 1) {
            // Closes the polyline back to the middle line at the right edge.
            canvas.drawLine(startX, startY, width, middleHeight, mPaintLine);
        }

        // Nodes and labels are drawn in a second pass, so they sit on top of every segment.
        for (int i = 0; i < mArrItemSize; i++) {
            pointX = pointXArray[i];
            pointY = pointYArray[i];
            // Two circles of the same radius form a hollow node: the first is filled and stroked 4
            // dp wide, so it reaches 2 dp past the radius, and the second, fill only, covers its
            // centre in the background colour.
            canvas.drawCircle(pointX, pointY, SScreen.dp2Px(NODE_RADIUS_DP), mPaintNode);
            canvas.drawCircle(pointX, pointY, SScreen.dp2Px(NODE_RADIUS_DP), mPaintInner);
            // A point below the middle line gets its label under the node, any other gets it
            // TEXT_SIZE_DP above; the unit name is appended as a suffix.
            canvas.drawText(new DecimalFormat(sbFormat.toString()).format(mArrItem[i]) + mUnitName,
                    pointX, pointY > middleHeight ? pointY + SScreen.dpToPx(mTextSizeInDp + TEXT_MARGIN_DP / 2f + NODE_RADIUS_DP + 2f) : pointY - SScreen.dpToPx(TEXT_SIZE_DP), mPaintText);
        }
    }

    /**
     * Update data
     * @param data item of 12 max
     * @param unitName if null, the current unit name is kept
     * @param decimalNumber max 4
     */
    public void update(float[] data, String unitName, int decimalNumber) {
        // A null array keeps the previous values and count; otherwise mArrItemSize ends as
        // min(data.length, 12), so an empty array clears the chart.
        if (data != null) {
            for (mArrItemSize = 0;
                 mArrItemSize < data.length && mArrItemSize < ITEM_MAX;
                 mArrItemSize++) {
                mArrItem[mArrItemSize] = data[mArrItemSize];
            }
        }

        if (unitName != null) {
            mUnitName = unitName;
        }
        mDecimalNumber = decimalNumber;
        // Only the upper bound is clamped: a request for 6 decimals becomes 4.
        if (mDecimalNumber > DECIMAL_NUMBER_MAX) {
            mDecimalNumber = DECIMAL_NUMBER_MAX;
        }

        invalidate();
    }

    public void setTextSize(int textSizeDp) {
        // Zero or negative sizes fall back to 10 dp; drawLineChart also uses this size for its
        // vertical margins.
        if (textSizeDp <= 0) {
            textSizeDp = TEXT_SIZE_DP;
        }

        mTextSizeInDp = textSizeDp;
        mPaintText.setTextSize(SScreen.dpToPx(mTextSizeInDp));
        invalidate();
    }

    public void setLineStrokeWidth(float strokeWidth) {
        // The width is taken in dp and converted to pixels when it is applied.
        mLineStrokeWidth = strokeWidth;
        mPaintLine.setStrokeWidth(SScreen.dp2Px(mLineStrokeWidth));
        invalidate();
    }

    private void setupViews() {

    }

    private static void log(String msg) {
    }
}
