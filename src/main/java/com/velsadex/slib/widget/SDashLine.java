/*
 * Draws a row of filled rectangles, each the full view height and of a fixed segment width, spread
 * evenly so the first starts at the left edge and the last ends at the right edge. An optional
 * shadow is applied through the paint's shadow layer. Setters change the color, segment width or
 * shadow and then invalidate.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SDashLine extends View {
    private static final String TAG = "SDashLine";
    private static final boolean DEBUG = false;

    private static final float DEF_SEGMENT_WIDTH_DP = 5;

    private Paint mPaint;
    private float mSegmentWidth;
    private float mShadowRadius;

    private int mShadowColor;

    public SDashLine(Context context) {
        this(context, null);
    }

    public SDashLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SDashLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SDashLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mSegmentWidth = SScreen.dpToPx(DEF_SEGMENT_WIDTH_DP);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        int color = ContextCompat.getColor(getContext(), R.color.slib_colorLine);
        mPaint.setColor(color);

        // Shadow layers on shapes are only drawn with software rendering, so hardware acceleration
        // is turned off for this view.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        float h = getWidth();
        float v = getHeight();
        if (h <= 0 || v <= 0)
            return;

        mPaint.setShadowLayer(mShadowRadius, 0, 0, mShadowColor);
        float startX = 0, startY = 0;
        float segmentWidth = mSegmentWidth;
        // Picks roughly as many segments as fit with gaps about one segment wide. Example: width
        // 100 and segment 10 give (10 + 1) / 2 + 0.5 = 6 segments.
        int count = (int)((h / segmentWidth + 1) / 2 + 0.5f);
        // With zero or one segment, a single solid bar fills the whole view.
        if (count <= 1)
            canvas.drawRect(startX, startY, startX + h, startY + v, mPaint);
        else {
            // h is reused as the space left for gaps. In the example, 100 - 60 = 40 spread over 5
            // gaps gives 8 px each, so the last segment ends at 100.
            h -= segmentWidth * count;
            float gap = h / (count - 1);
            for (int i = 0; i < count; i++) {
                if (i > 0)
                    startX += gap;
                canvas.drawRect(startX, startY, startX + mSegmentWidth, startY + v, mPaint);
                startX += mSegmentWidth;
            }
        }
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setSegmentWidthDp(float segmentWidthDp) {
        // Non-positive widths are ignored, which keeps the division in onDraw valid.
        if (segmentWidthDp > 0) {
            mSegmentWidth = SScreen.dpToPx(segmentWidthDp);
            invalidate();
        }
    }

    public void setShadow(float radiusDp, int color) {
        mShadowRadius = SScreen.dpToPx(radiusDp);
        mShadowColor = color;

        // A zero color also zeroes the radius; setShadowLayer with radius 0 removes the shadow.
        if (mShadowColor == 0)
            mShadowRadius = 0;

        invalidate();
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
