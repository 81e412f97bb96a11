/*
 * Paints the whole view in a background colour and cuts a transparent window into it, shaped as a
 * circle, rounded rectangle or rectangle, and passes clicks that land inside the window to the
 * registered click listener. The window rectangle is worked out from the view width and two
 * margins once the view has a nonzero width, either at construction or on the first layout change;
 * until then drawing and touch handling are skipped. setup replaces colour, shape and margins, and
 * recomputes the rectangle at once only if layout has already happened. Touch events go to
 * SGestureDetector, whose click callback does the hit test.
 */
package com.velsadex.slib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

public class SWindowView extends View {
    static final boolean DEBUG = false;
    private static final String TAG = "SWindowView";

    /**
     * Shape codes stored in mShape; onDraw draws any value other than circle or rounded rectangle
     * as a plain rectangle, and insideWindow uses the rectangle test for every value except
     * SHAPE_CIRCLE.
     */
    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_CIRCLE = 2;

    private SGestureDetector mGestureDetector;
    private View.OnClickListener mOnClickListener;

    private RectF mWindowRect = new RectF();
    private int mBgColor = Color.WHITE;
    private int mShape = SHAPE_CIRCLE;
    /**
     * Both margins default to 30 dp; initViewRect reads small positive values as fractions of the
     * view size instead.
     */
    private float mMarginW = 30f;
    private float mMarginTop = 30f;
    private Paint mMaskPaint;
    /**
     * Half the side of the square window, used as the circle radius and as the corner radius of
     * the rounded rectangle.
     */
    private float mRadius;

    /**
     * Stays true until the view has a width; onDraw and onTouchEvent return early while it is set.
     */
    private boolean mLayoutPending;

    public SWindowView(Context context) {
        this(context, null, 0);
    }

    public SWindowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SWindowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SWindowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mMaskPaint = new Paint(Paint.DITHER_FLAG);
        mMaskPaint.setColor(Color.WHITE);
        mMaskPaint.setStyle(Paint.Style.FILL);
        // DST_OUT keeps the destination scaled by one minus the source alpha, so the opaque mask
        // shape erases the background colour beneath it and leaves a hole.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        // Checked here in case the view already has a size; otherwise the rectangle is computed by
        // the layout listener below.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onSwipe(SGestureDetector.SwipeDirection dirX, SGestureDetector.SwipeDirection dirY) {
                log("onSwipe");
            }

            @Override
            public void onClicked(float x, float y) {
                log("onClicked " + x + ", " + y);
                // performClick triggers the no-op listener that setOnClickListener gives to the
                // superclass, plus the click accessibility event; the real listener is then called
                // directly, and only for clicks inside the window.
                if (insideWindow(x, y)) {
                    performClick();
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(SWindowView.this);
                    }
                }
            }

            @Override
            public void onDoubleClicked(float x, float y) {
                log("onDoubleClicked "  + x + ", " + y);
            }

            @Override
            public void onPinched(float scale, float x1, float y1, float x2, float y2) {
                log("onPinched " + scale);
            }
        });

        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The flag makes this run only once, so later size changes do not recompute the window
            // rectangle.
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;

                setupViews();
                invalidate();
            }
        });
    }

    private void setupViews() {
        initViewRect();
    }

    private void initViewRect() {
        final int vw = getWidth();
        final int vh = getHeight();
        // Margins below 0.5 (width) or 1 (top) are fractions of the view size, otherwise dp
        final float mw;
        // With mMarginW 0.1 and a width of 1000 px the margin is 100 px, while 30 goes through
        // dpToPx; zero also takes the dp branch.
        if (mMarginW > 0 && mMarginW < 0.5f) {
            mw = mMarginW * vw;
        } else {
            mw = SScreen.dpToPx(mMarginW);
        }
        final float mh;
        if (mMarginTop > 0 && mMarginTop < 1f) {
            mh = mMarginTop * vh;
        } else {
            mh = SScreen.dpToPx(mMarginTop);
        }
        // The window is a square whose side depends only on the width: for a width of 1000 and a
        // margin of 100 the side is 800, the radius 400, and the rectangle spans 100 to 900
        // horizontally, starting mh from the top.
        final float wh = vw - mw * 2;
        mRadius = wh / 2f;
        mWindowRect = new RectF(mw, mh, mw + wh, mh + wh);
    }

    private boolean insideWindow(float x, float y) {
        if (mShape == SHAPE_CIRCLE) {
            // Distance from the square's centre must be below the radius, so points exactly on the
            // edge count as outside.
            return Math.hypot(x - (mWindowRect.left + mRadius), y - (mWindowRect.top + mRadius)) < mRadius;
        } else {
            return mWindowRect.contains(x, y);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mLayoutPending) {
            return;
        }

        canvas.drawColor(Color.WHITE & 0xffffff);

        // The background and mask are drawn into an offscreen layer the size of the view, so
        // DST_OUT erases only this layer and not what lies under the view; restoreToCount
        // composites the result back.
        int saveCount = SCanvas.saveLayer(canvas, 0, 0, getWidth(), getHeight(), null);
        {
            canvas.drawColor(mBgColor);
            switch (mShape) {
                case SHAPE_CIRCLE:
                    canvas.drawOval(mWindowRect, mMaskPaint);
                    break;
                case SHAPE_ROUND_RECT:
                    canvas.drawRoundRect(mWindowRect, mRadius, mRadius, mMaskPaint);
                    break;
                case SHAPE_RECT:
                default:
                    canvas.drawRect(mWindowRect, mMaskPaint);
                    break;
            }
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener listener) {
        mOnClickListener = listener;
        if (listener == null) {
            super.setOnClickListener(null);
        } else {
            super.setOnClickListener(v -> {
                //nothing, leave it to the gestureDetector
            });
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before layout lets the events reach other views; a disabled view
        // swallows them without acting.
        if (mLayoutPending) {
            return false;
        }
        if (!isEnabled()) {
            return true;
        }

        log("onTouchEvent " + event.getX() + ", " + event.getY());
        boolean ret = mGestureDetector.onTouchEvent(event);
        log("mGestureDetector " + ret);
        // Always true regardless of the detector's result, so the view keeps receiving the rest of
        // each gesture.
        return true;
    }

    /**
     * Margins follow the rules in initViewRect and shape takes one of the SHAPE_ values; before
     * layout only the fields are stored, and the layout listener computes the rectangle later.
     */
    public void setup(int bgColor, int shape, float marginW, float marginTop) {
        mBgColor = bgColor;
        mShape = shape;
        mMarginW = marginW;
        mMarginTop = marginTop;

        if (!mLayoutPending) {
            setupViews();
        }
    }

    private static void log(String s) {
    }
}
