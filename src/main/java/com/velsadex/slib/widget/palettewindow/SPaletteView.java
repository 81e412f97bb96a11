/*
 * Draws a colour picker: a background image, a hexagonal white frame and a honeycomb of coloured
 * hexagon cells. The honeycomb is rendered once into an offscreen bitmap sized to the view, and
 * touches read the pixel under the finger from that bitmap to pick a colour. Setup is deferred
 * until the view has a width, and both drawing and touch handling do nothing until then. While a
 * finger is on a cell, a round preview swatch in that cell's colour is drawn to the left of the
 * finger, and the listener hears each change of colour.
 */
package com.velsadex.slib.widget.palettewindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.graphics.SColors;
import com.velsadex.slib.utils.SScreen;

public class SPaletteView extends View {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPaletteView";

    /**
     * Together these orient the frame and the cells, and whether they match changes how many gaps
     * the cell size formula allows for.
     */
    private static final boolean FRAME_HEXAGON_VERTICAL = true;
    private static final boolean HONEYCOMB_HORIZONTAL = false;

    /**
     * Number of rings in the honeycomb, which gives (9 - 1) * 2 + 1 = 17 cells along the widest
     * line.
     */
    private static final int HONEYCOMB_LEVEL = 9;
    private static final float FRAME_HEXAGON_MARGIN = SScreen.dpToPx(10.f);
    private static final float FRAME_HEXAGON_LINE_WIDTH = SScreen.dpToPx(1.f);
    private static final float HONEYCOMB_TOP_MARGIN = SScreen.dpToPx(2.5f);
    private static final float HONEYCOMB_MARGIN = SScreen.dpToPx(0.5f);
    private static final float TIP_PAD_SIZE = SScreen.dpToPx(15.f);
    private static final float TIP_PAD_STROKE = SScreen.dpToPx(4.f);
    private static final float TIP_PAD_OUTER_STROKE = SScreen.dpToPx(1.f);
    private static final float TIP_PAD_AWAY_W = SScreen.dpToPx(42.f);
    private static final float TIP_PAD_AWAY_H = 0;

    private Bitmap mBmpBackground;
    private Bitmap mBmpHoneycomb;
    private Paint mPaint;
    private Paint mPaintTip;
    private Paint mPaintTipStroke;
    private Paint mPaintTipOuterStroke;
    /**
     * Starts at the first palette colour, so getColor has a value before any touch.
     */
    private int mCurColor = SColors.COLOR_LIST[0];
    private RectF mTipRect;
    private RectF mTipOuterRect;

    /**
     * True until setupView has run with a non-zero width; it is cleared once, so later layout
     * changes do not rebuild the bitmaps.
     */
    private boolean mLayoutPending = true;

    private float mFrameHexagonR = 0;
    private float mCenterX = 0;
    private float mCenterY = 0;

    public SPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SPaletteView(Context context, AttributeSet attrs, int defStyleAttr, int styles) {
        super(context, attrs, defStyleAttr, styles);
        init();
    }

    public SPaletteView(Context context) {
        this(context, null, 0);
    }

    public SPaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * If the view already has a width, setup runs at once; otherwise the layout listener runs it
     * at the first layout with a width.
     */
    private void init() {
        mLayoutPending = true;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(FRAME_HEXAGON_LINE_WIDTH);

        mPaintTip = new Paint();
        mPaintTip.setAntiAlias(true);
        mPaintTip.setStyle(Paint.Style.FILL);

        mPaintTipStroke = new Paint();
        mPaintTipStroke.setAntiAlias(true);
        mPaintTipStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTipStroke.setStrokeJoin(Paint.Join.ROUND);
        mPaintTipStroke.setStrokeCap(Paint.Cap.ROUND);
        mPaintTipStroke.setColor(0xffdcdcdc);
        mPaintTipStroke.setStrokeWidth(TIP_PAD_STROKE);

        mPaintTipOuterStroke = new Paint();
        mPaintTipOuterStroke.setAntiAlias(true);
        mPaintTipOuterStroke.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintTipOuterStroke.setStrokeJoin(Paint.Join.ROUND);
        mPaintTipOuterStroke.setStrokeCap(Paint.Cap.ROUND);
        mPaintTipOuterStroke.setColor(0xff3a3a3a);
        mPaintTipOuterStroke.setStrokeWidth(TIP_PAD_OUTER_STROKE);

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupView();
            invalidate();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener((view, i, i1, i2, i3, i4, i5, i6, i7) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupView();
                invalidate();
            }
        });
    }

    private void setupView() {
        mBmpBackground = BitmapFactory.decodeResource(getResources(), R.drawable.img_palette_bg);
        if (mBmpBackground != null) {
            // The view's height is set to the background image's height, and the centre and the
            // honeycomb bitmap are both based on that height.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = mBmpBackground.getHeight();
            setLayoutParams(params);

            float w = getWidth();
            float h = mBmpBackground.getHeight();

            mCenterX = w / 2;
            mCenterY = h / 2;

            // The frame radius leaves FRAME_HEXAGON_MARGIN between the frame and the top and
            // bottom of the view.
            mFrameHexagonR = mCenterY - FRAME_HEXAGON_MARGIN;

            float a = mFrameHexagonR - HONEYCOMB_TOP_MARGIN;

            int lineCount = (HONEYCOMB_LEVEL - 1) * 2 + 1;
            // With the current flags the frame and cells are not the same orientation, so the gap
            // count is 17 - 1 = 16 with no extra gaps at the ends.
            int lineMarginCount = (lineCount - 1) + (2 * (FRAME_HEXAGON_VERTICAL == HONEYCOMB_HORIZONTAL ? 1 : 0));

            // Splits the usable span 2a minus all gaps among 17 cells and divides by the square
            // root of 3; for example a = 100 px with 1 px gaps gives (200 - 16) / 17 / 1.732 ≈
            // 6.25 px. A non-positive result leaves no honeycomb bitmap, so touches never pick a
            // colour.
            float honeycombR = (a * 2 - lineMarginCount * HONEYCOMB_MARGIN) / lineCount / ((float)Math.sqrt(3.0));
            if (honeycombR > 0) {
                mBmpHoneycomb = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.FILL);
                Canvas canvas = new Canvas(mBmpHoneycomb);
                // Colour indices outside the palette give 0, which is fully transparent and so is
                // treated as no cell when touched.
                SCanvas.drawHoneycomb(canvas, honeycombR, mCenterX, mCenterY, HONEYCOMB_HORIZONTAL, HONEYCOMB_MARGIN, HONEYCOMB_LEVEL, paint, (value) -> (value >= 0 && value < SColors.COLOR_LIST.length) ? SColors.COLOR_LIST[value] : 0);
                canvas.save();
            }
        }
    }

    /**
     * Draws from back to front: background, frame, honeycomb, then the outer ring, grey stroke and
     * colour fill of the swatch.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (mLayoutPending) return;

        if (mBmpBackground != null) {
            float offX = (getWidth() - mBmpBackground.getWidth()) / 2.f;
            canvas.drawBitmap(mBmpBackground, offX, 0, mPaint);
        }

        if (mFrameHexagonR > 0) {
            SCanvas.drawHexagon(canvas, mFrameHexagonR, mCenterX, mCenterY, FRAME_HEXAGON_VERTICAL, mPaint);
        }

        if (mBmpHoneycomb != null) {
            float offX = (getWidth() - mBmpHoneycomb.getWidth()) / 2.f;
            canvas.drawBitmap(mBmpHoneycomb, offX, 0, mPaint);
        }

        if (mTipOuterRect != null) {
            canvas.drawOval(mTipOuterRect, mPaintTipOuterStroke);
        }

        if (mTipRect != null) {
            canvas.drawOval(mTipRect, mPaintTipStroke);
            canvas.drawOval(mTipRect, mPaintTip);
        }
    }

    /**
     * Consumes every event once set up, so the view keeps receiving the move and up events for the
     * gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLayoutPending) return false;

        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTipOuterRect = new RectF();
                update(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                update(x, y);
                invalidate();
                break;
            // Lifting the finger always hides the swatch, but the last picked colour stays in
            // mCurColor.
            case MotionEvent.ACTION_UP:
                mTipRect = null;
                mTipOuterRect = null;
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The touch point is checked against the bitmap bounds before getPixel, which would throw
     * outside them. A zero pixel means a gap or the area outside the honeycomb and hides the
     * swatch without changing the colour.
     */
    private void update(float x, float y) {
        int color = 0;
        int pixel = 0;
        if (mBmpHoneycomb != null && x >= 0 && x < mBmpHoneycomb.getWidth() && y >= 0 && y < mBmpHoneycomb.getHeight()) {
            pixel = mBmpHoneycomb.getPixel((int) x, (int) y);
        }
        if (pixel != 0) {
            color = pixel;
            // The listener is told only when the colour really changes, so moving within one cell
            // does not repeat the call.
            if (color != mCurColor && mOnColorChangedListener != null) {
                mOnColorChangedListener.colorChanged(color);
            }
            mCurColor = color;
            mPaintTip.setColor(pixel);

            float r = TIP_PAD_SIZE;

            if (mTipRect == null) mTipRect = new RectF();
            // The swatch is a circle of radius TIP_PAD_SIZE whose centre sits TIP_PAD_AWAY_W to
            // the left of the finger and at the same height.
            mTipRect.set(x - TIP_PAD_AWAY_W - r, y - TIP_PAD_AWAY_H - r, x - TIP_PAD_AWAY_W + r, y - TIP_PAD_AWAY_H + r);

            // The outer ring is wider by half the grey stroke width, so it shows just outside the
            // stroke: 15 + 4 / 2 = 17 dp.
            float outerR = r + TIP_PAD_STROKE / 2;

            if (mTipOuterRect == null) mTipOuterRect = new RectF();
            mTipOuterRect.set(x - TIP_PAD_AWAY_W - outerR, y - TIP_PAD_AWAY_H - outerR, x - TIP_PAD_AWAY_W + outerR, y - TIP_PAD_AWAY_H + outerR);
        } else {
            mTipRect = null;
            mTipOuterRect = null;
        }
    }

    public int getColor() {
        return mCurColor;
    }

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener mOnColorChangedListener;
    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }

    private static void log(String s) {
    }
}
