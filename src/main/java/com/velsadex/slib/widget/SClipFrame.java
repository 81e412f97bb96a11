/*
 * Shows a bitmap behind a dimmed mask with a see-through rect, rounded rect or circle window, lets
 * the user pan, pinch, double-tap zoom and rotate it, and crops out whatever lies under the
 * window. Three rects carry the shared state: mImageRect is the source window in bitmap pixels,
 * mViewRect is where that window is drawn on screen, and mClipRect is the crop window in view
 * coordinates. initImageRect, initViewRect and initClipRect derive them from mScale, in that
 * order. setup stores the bitmap and shape, and the first layout with a nonzero width runs
 * setupViews, which fits the bitmap and animates to the resting zoom. Touches are refused until
 * that layout and swallowed while an animation runs; getBitmap maps mClipRect back through the
 * rects into bitmap pixels.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.graphics.SCanvas;
import com.velsadex.slib.utils.SScreen;

public class SClipFrame extends View {
    static final boolean DEBUG = false;
    private static final String TAG = "SClipFrame";

    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_ROUND_RECT = 1;
    public static final int SHAPE_CIRCLE = 2;

    /**
     * Clip height divided by clip width; 16/9 makes the window taller than it is wide.
     */
    private static final float DEF_HEIGHT_WIDTH_RATIO = 16f / 9f;
    /**
     * SCALE_PRESENT, SCALE_MIN and SCALE_MAX are multiples of mInitScale: the resting zoom after
     * setup, and the bounds a pinch may reach.
     */
    private static final float SCALE_PRESENT = .8f;
    private static final float SCALE_MIN = .6f;
    private static final float SCALE_MAX = 3f;

    /**
     * Least gap kept between the clip window and each edge of the view, in pixels converted from
     * dp.
     */
    private static final float CLIP_MARGIN = SScreen.dpToPx(30);
    private static final float STROKE_LINE_WIDTH = SScreen.dpToPx(1);

    private float mHeightWidthRatio = DEF_HEIGHT_WIDTH_RATIO;
    private int mShape;
    /**
     * Corner radius for SHAPE_ROUND_RECT; for SHAPE_CIRCLE getBitmap uses it as the output side
     * length instead.
     */
    private float mRadius;

    /**
     * Crop window in view coordinates, centred in the view and no larger than mViewRect or the
     * view less its margins.
     */
    private final RectF mClipRect = new RectF();
    /**
     * Screen rect the source window is drawn into, centred and never larger than the view.
     */
    private final RectF mViewRect = new RectF();
    /**
     * Source window in bitmap pixels; panning a large bitmap moves this rect, and it may pass the
     * bitmap's edges so the clip can reach them.
     */
    private final Rect mImageRect = new Rect();

    private final Paint mPaint = new Paint();
    /**
     * Opaque white with DST_OUT, so painting a shape with it erases the mask layer there and
     * leaves a hole.
     */
    private Paint mMaskPaint;
    private int mMaskColor;
    private final Paint mStrokePaint = new Paint();

    private Bitmap mBmpBackground;

    /**
     * Screen pixels per bitmap pixel.
     */
    private float mScale = 1;
    /**
     * Scale at which the bitmap just covers the whole view.
     */
    private float mInitScale = 1;
    /**
     * End value of the running scale animation; both end and cancel snap mScale to it.
     */
    private float mTargetScale = 1;
    private ValueAnimator mValueAnimator;
    private SGestureDetector mGestureDetector;

    /**
     * Last touch position, so each move pans by the delta since the previous event.
     */
    private float mMoveX, mMoveY;

    /**
     * True when the source window is narrower or shorter than the bitmap; moveImage then pans the
     * source window instead of the screen rect.
     */
    private boolean mImageOutBounds = false;

    /**
     * Scale at the start of the current pinch; pinch factors multiply this, not the live scale.
     */
    private float mStartScale = 1f;

    /**
     * Angle drawn during a rotate animation; the bitmap itself is rotated only once the animation
     * stops.
     */
    private float mDegree;
    private float mTargetDegree;
    private boolean mRotating = false;
    /**
     * Copy of the bitmap taken before rotating, so the final turn is applied once to unrotated
     * pixels.
     */
    private Bitmap mRotateInitBitmap;

    /**
     * True until a layout gives the view a nonzero width; drawing, touches and setupViews wait on
     * it.
     */
    private boolean mLayoutPending;
    private boolean mAnimPlaying = false;
    private OnClickListener mOnClickListener;

    public SClipFrame(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SClipFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SClipFrame(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SClipFrame(Context context) {
        this(context, null);
    }

    /**
     * Builds the paints, then defers fitting the bitmap to the first layout with a width, since
     * the view usually has none while it is being constructed.
     */
    private void init() {
        mMaskPaint = new Paint(Paint.DITHER_FLAG);
        mMaskPaint.setColor(Color.WHITE);
        mMaskPaint.setStyle(Paint.Style.FILL);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mMaskColor = ContextCompat.getColor(getContext(), R.color.colorClipFrameMask);

        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(STROKE_LINE_WIDTH);
        int colorClipFrameStroke = ContextCompat.getColor(getContext(), R.color.colorClipFrameStroke);
        mStrokePaint.setColor(colorClipFrameStroke);

        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // Clicks, double taps and pinches come from the detector; onTouchEvent handles drags only
        // for events it declines.
        mGestureDetector = new SGestureDetector();
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            // performClick fires the no-op listener registered with View in setOnClickListener,
            // and the stored listener is then called directly.
            @Override
            public void onClicked(float x, float y) {
                log("onClicked " + x + ", " + y);
                performClick();
                if (mOnClickListener != null)
                    mOnClickListener.onClick(SClipFrame.this);
            }

            @Override
            public void onDoubleClicked(float x, float y) {
                log("onDoubleClicked " + x + ", " + y);
                float target;
                // The exact float compare works because a finished or cancelled scale animation
                // sets mScale to its target exactly; from rest a double tap goes to 3x mInitScale,
                // and from any other zoom it returns to 0.8x.
                if (mScale != mInitScale * SCALE_PRESENT)
                    target = mInitScale * SCALE_PRESENT;
                else
                    target = mInitScale * SCALE_MAX;
                scaleEffect(target);
            }

            @Override
            public void onPinched(float scaleFactor, float x, float y, float sx, float sy) {
                log("onPinched " + scaleFactor);
                // A factor of exactly 1 is taken as a new pinch, so the current scale becomes its
                // base.
                if (scaleFactor == 1) mStartScale = mScale;
                float cur = mStartScale * scaleFactor;
                // Out-of-range scales are dropped rather than clamped, so the zoom stays at its
                // last valid value; with mInitScale 2 the pinch stays between 1.2 and 6.
                if (cur < mInitScale * SCALE_MIN ||
                        cur > mInitScale * SCALE_MAX) return;
                mScale = cur;
                // Unlike the scale animation, a pinch rebuilds the clip rect at once, since the
                // view rect it is fitted to has changed size.
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onSwipe(SGestureDetector.SwipeDirection dirX, SGestureDetector.SwipeDirection dirY) {
                log("onSwipe");
            }
        });

        // Runs setupViews once, on the first layout change that gives the view a width; later
        // layouts leave the rects as they are.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending) {
                if (getWidth() > 0) {
                    mLayoutPending = false;

                    setupViews();
                    invalidate();
                }
            }
        });
    }

    /**
     * Each rect is built from the one before; the clip is fitted at the cover scale here and
     * refitted when the zoom animation ends.
     */
    private void setupViews() {
        initScale();

        initImageRect();
        initViewRect();
        initClipRect();

        scaleEffect(mInitScale * SCALE_PRESENT);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mLayoutPending) return;

        canvas.drawColor(Color.BLACK);

        // During a rotate animation the canvas turns about the view centre, so the bitmap and the
        // mask with its window turn together.
        if (mRotating) {
            canvas.rotate(mDegree, getWidth() / 2f, getHeight() / 2f);
        }
        drawBackgroundBitmap(canvas);

        drawClip(canvas);
    }

    private void drawBackgroundBitmap(Canvas canvas) {
        if (mBmpBackground == null)
            return;

        if (mImageRect.isEmpty())
            return;

        Rect src = new Rect(mImageRect);
        canvas.drawBitmap(mBmpBackground, src, mViewRect, mPaint);
    }

    private void drawClip(Canvas canvas) {
        if (mClipRect.isEmpty()) return;
        // The mask gets its own layer so DST_OUT erases only the mask colour, not the bitmap drawn
        // below it.
        int cnt = SCanvas.saveLayer(canvas, 0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(mMaskColor);
        switch (mShape) {
            case SHAPE_RECT:
            // Any unknown shape value is drawn as a plain rect.
            default:
                canvas.drawRect(mClipRect, mMaskPaint);
                break;
            case SHAPE_ROUND_RECT:
                canvas.drawRoundRect(mClipRect, mRadius, mRadius, mMaskPaint);
                break;
            case SHAPE_CIRCLE:
                canvas.drawOval(mClipRect, mMaskPaint);
                break;
        }
        canvas.restoreToCount(cnt);

        // The outline is drawn after the layer is restored, so the erase does not touch it.
        switch (mShape) {
            case SHAPE_RECT:
            default:
                canvas.drawRect(mClipRect, mStrokePaint);
                break;
            case SHAPE_ROUND_RECT:
                canvas.drawRoundRect(mClipRect, mRadius, mRadius, mStrokePaint);
                break;
            case SHAPE_CIRCLE:
                canvas.drawOval(mClipRect, mStrokePaint);
                break;
        }
    }

    /**
     * Takes the larger of the two ratios so the bitmap covers the view on both axes; a 1080x1920
     * view and a 2000x1000 bitmap give max(0.54, 1.92) = 1.92. Without a bitmap or a size the
     * scale is 1.
     */
    private void initScale() {
        float w = getWidth();
        float h = getHeight();
        if (mBmpBackground != null && w > 0 && h > 0)
            mInitScale = Math.max(w / mBmpBackground.getWidth(), h / mBmpBackground.getHeight());
        else
            mInitScale = 1;
        mScale = mInitScale;
    }

    /**
     * Sizes the source window to what the view shows at mScale, shrunk where the bitmap is
     * smaller, then centres it. For the 1080x1920 view at scale 1.536: w = 703, h = 1250, th =
     * 1250 capped to bh 1000, so h becomes 1000; x = (2000 - 703) / 2 = 648, giving (648, 0, 1351,
     * 1000) with mImageOutBounds true.
     */
    private void initImageRect() {
        if (mBmpBackground == null) return;

        mImageOutBounds = false;
        int tmpW = getWidth();
        int tmpH = getHeight();
        int w = (int) (tmpW / mScale + 0.5f);
        int h = (int) (tmpH / mScale + 0.5f);
        int bw = mBmpBackground.getWidth();
        int bh = mBmpBackground.getHeight();
        // The view's height over width in bitmap pixels, used to keep the window's shape when one
        // side is cut.
        float ratio = h / (float) w;
        int th;
        if (bw > w) {
            th = (int) (w * ratio + 0.5f);
            if (th > bh) th = bh;
        } else {
            w = bw;
            th = bh;
        }
        // If the height still exceeds the view height, the width is narrowed to keep the view's
        // shape, but only when that width fits the bitmap.
        if (th > h) {
            int tw = (int) (h / ratio + 0.5f);
            if (tw <= bw) w = tw;
        } else {
            h = th;
        }

        // Recentring here discards any earlier pan of the source window.
        int x = 0;
        int y = 0;
        if (bw > w) {
            mImageOutBounds = true;
            x = (bw - w) / 2;
        }
        if (bh > h) {
            mImageOutBounds = true;
            y = (bh - h) / 2;
        }

        mImageRect.set(x, y, x + w, y + h);
    }

    /**
     * Scales the source window back to screen size, capped to the view, and centres it; in the
     * example 703 x 1.536 = 1079.8 and 1000 x 1.536 = 1536, placed at (0.1, 192).
     */
    private void initViewRect() {
        int w = getWidth();
        int h = getHeight();

        float tmpW = mImageRect.width() * mScale;
        float tmpH = mImageRect.height() * mScale;

        if (tmpW > w) tmpW = w;
        if (tmpH > h) tmpH = h;

        float cx = (w - tmpW) / 2f;
        float cy = (h - tmpH) / 2f;

        mViewRect.set(cx, cy, cx + tmpW, cy + tmpH);
    }

    /**
     * Fits the largest window of the height/width ratio inside the view rect and the margins,
     * centred in the view. A 900x1536 limit with ratio 16/9 needs 1600 px at full width, so height
     * binds: tw = 1536 / 1.778 = 864, th = 1536. An empty view rect keeps the previous clip.
     */
    private void initClipRect() {
        float w = mViewRect.width();
        float h = mViewRect.height();

        if (w <= 0 || h <= 0) return;

        float maxW = getWidth() - CLIP_MARGIN * 2;
        float maxH = getHeight() - CLIP_MARGIN * 2;

        if (w > maxW) w = maxW;
        if (h > maxH) h = maxH;

        float th = w * mHeightWidthRatio;
        float tw;
        if (h < w * mHeightWidthRatio) {
            tw = h / mHeightWidthRatio;
            th = h;
        } else {
            tw = w;
            th = w * mHeightWidthRatio;
        }

        float tx = (getWidth() - tw) / 2f;
        float ty = (getHeight() - th) / 2f;
        mClipRect.set(tx, ty, tx + tw, ty + th);
    }

    /**
     * Animates mScale to target over 500 ms; each frame moves the source and screen rects but
     * keeps the clip window, which is refitted when the animation ends or is cancelled.
     */
    private void scaleEffect(float target) {
        // Cancelling runs the old animator's cancel callback first; for a scale animation that
        // snaps mScale to its old target, since mTargetScale is replaced only afterwards, and the
        // new animation starts from there.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }

        mTargetScale = target;
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(mScale, mTargetScale);
        mValueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        mValueAnimator.setDuration(500);
        mValueAnimator.addUpdateListener(animation -> {
            mScale = (float) animation.getAnimatedValue();
            initImageRect();
            initViewRect();
            invalidate();
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            // Disabling the view makes onTouchEvent swallow input until the animation stops.
            @Override
            public void onAnimationStart(Animator animation) {
                mAnimPlaying = true;
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimPlaying = false;
                setEnabled(true);
                mScale = mTargetScale;
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimPlaying = false;
                setEnabled(true);
                mScale = mTargetScale;
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        mValueAnimator.start();
    }

    /**
     * Replaces the bitmap with a new one built from the pre-rotation copy turned by degree; a 90
     * degree turn swaps its width and height.
     */
    private void rotateDegree(float degree) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        mBmpBackground = Bitmap.createBitmap(mRotateInitBitmap, 0, 0, mRotateInitBitmap.getWidth(), mRotateInitBitmap.getHeight(), matrix, false);
    }

    /**
     * Animates only the drawing angle from 0 to target; the pixels are turned once at the end and
     * the rects rebuilt for the new bitmap size, keeping mScale.
     */
    private void rotateEffect(float target) {
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
            mValueAnimator = null;
        }

        mRotateInitBitmap = mBmpBackground.copy(Bitmap.Config.ARGB_8888, true);

        mTargetDegree = target;
        mValueAnimator = new ValueAnimator();
        mValueAnimator.setFloatValues(0, mTargetDegree);
        mValueAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        mValueAnimator.setDuration(500);
        mValueAnimator.addUpdateListener(animation -> {
            mDegree = (float) animation.getAnimatedValue();
            invalidate();
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mRotating = true;
                setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setEnabled(true);
                mRotating = false;
                rotateDegree(mTargetDegree);
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setEnabled(true);
                mRotating = false;
                rotateDegree(mTargetDegree);
                initImageRect();
                initViewRect();
                initClipRect();
                invalidate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        mValueAnimator.start();
    }

    /**
     * Stores the listener and registers a no-op one with View so the view counts as clickable; the
     * stored listener is called from the detector's click callback.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
        if (l == null)
            super.setOnClickListener(null);
        else
            super.setOnClickListener(view -> {});
    }

    /**
     * Returning false while layout is pending declines the gesture; while disabled or animating,
     * events are consumed and ignored.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLayoutPending) return false;

        if (!isEnabled()) return true;

        if (mAnimPlaying) return true;
        if (mRotating) return true;

        float x = event.getX();
        float y = event.getY();

        log("onTouchEvent " + x + ", " + y);

        // Events the detector claims never reach the drag handling below.
        boolean ret = mGestureDetector.onTouchEvent(event);
        log("mGestureDetector " + ret);
        if (ret) return true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mMoveX = x;
                mMoveY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move pans by the distance since the previous event, then that position
                // becomes the next base.
                moveImage(x - mMoveX, y - mMoveY);
                invalidate();

                mMoveX = x;
                mMoveY = y;
                break;
            case MotionEvent.ACTION_UP:
                log("ACTION_UP");
                break;
        }

        return true;
    }

    /**
     * Pans the picture by a finger delta in screen pixels while keeping it under the clip window.
     */
    private void moveImage(float dx, float dy) {
        // When the bitmap overflows the view, the source window slides opposite to the finger, in
        // bitmap pixels; otherwise the whole bitmap is on screen and the screen rect itself moves.
        if (mImageOutBounds && mScale > 0) {
            int bw = mBmpBackground.getWidth();
            int bh = mBmpBackground.getHeight();

            mImageRect.offset(-(int) (dx / mScale + 0.5f), -(int) (dy / mScale + 0.5f));

            initViewRect();

            // The window may pass the bitmap's left edge by the gap between screen rect and clip,
            // so column 0 can reach the clip's left side; view left 0, clip left 108, scale 1.5
            // give -72 + 0.5, truncated to -71.
            int left = (int) ((mViewRect.left - mClipRect.left) / mScale + 0.5f);
            if (mImageRect.left < left) {
                mImageRect.offset(left - mImageRect.left, 0);
            }

            int top = (int) ((mViewRect.top - mClipRect.top) / mScale + 0.5f);
            log("top " + top);
            if (mImageRect.top < top) {
                mImageRect.offset(0, top - mImageRect.top);
            }

            log("mImageRect " + mImageRect);

            // Right and bottom bounds mirror this from the bitmap's far edge, so its last column
            // or row can reach the clip's right or bottom side.
            int right = (int) (bw + (mViewRect.right - mClipRect.right) / mScale + 0.5f);
            if (mImageRect.right > right) {
                mImageRect.offset(right - mImageRect.right, 0);
            }

            int bottom = (int) (bh + (mViewRect.bottom - mClipRect.bottom) / mScale + 0.5f);
            if (mImageRect.bottom > bottom) {
                mImageRect.offset(0, bottom - mImageRect.bottom);
            }
        } else {
            // Each edge is pulled back so the screen rect keeps covering the clip window on that
            // side.
            mViewRect.offset(dx, dy);

            if (mViewRect.left > mClipRect.left) {
                mViewRect.offset(mClipRect.left - mViewRect.left, 0);
            }
            if (mViewRect.right < mClipRect.right) {
                mViewRect.offset(mClipRect.right - mViewRect.right, 0);
            }
            if (mViewRect.top > mClipRect.top) {
                mViewRect.offset(0, mClipRect.top - mViewRect.top);
            }
            if (mViewRect.bottom < mClipRect.bottom) {
                mViewRect.offset(0, mClipRect.bottom - mViewRect.bottom);
            }
        }

    }

    /**
     * Stores the bitmap and shape and, once laid out, refits everything and replays the zoom
     * animation; before layout the layout listener does it. A circle forces a ratio of 1, ignoring
     * ratio.
     */
    public void setup(Bitmap bitmap, int shape, float ratio, float radius) {
        mBmpBackground = bitmap;
        mShape = shape;
        if (mShape == SHAPE_CIRCLE)
            mHeightWidthRatio = 1;
        else
            mHeightWidthRatio = ratio;
        mRadius = radius;
        if (!mLayoutPending) {
            setupViews();
        }
    }

    /**
     * Refits only the clip window; the shape is not checked, so a circle takes this ratio as
     * given.
     */
    public void setHeightWidthRatio(float ratio) {
        mHeightWidthRatio = ratio;
        initClipRect();
        invalidate();
    }

    /**
     * Recentres the source and screen rects, dropping any pan, before the rotation snapshot is
     * taken.
     */
    public void rotate(float target) {
        initViewRect();
        initImageRect();
        rotateEffect(target);
    }

    /**
     * Returns the part of the bitmap under the clip window as a new bitmap, or null with no bitmap
     * set; with an empty rect or a nonpositive scale the whole bitmap is used.
     */
    public Bitmap getBitmap() {
        if (mBmpBackground == null) return null;

        log("========================");
        Bitmap bmp;
        int x, y, w, h;
        if (mImageRect.isEmpty() || mClipRect.isEmpty() || mScale <= 0) {
            log("empty!!!");
            x = y = 0;
            w = mBmpBackground.getWidth();
            h = mBmpBackground.getHeight();
        } else {
            log("mClipRect " + mClipRect);
            log("mViewRect " + mViewRect);
            log("mImageRect " + mImageRect);
            // Maps the clip window back to bitmap pixels: its offset from the view rect divided by
            // mScale, plus the source window's origin. Results below 0 are clamped to 0, and width
            // and height are clamped to the bitmap edge.
            int tmpX = (int) ((mClipRect.left - mViewRect.left) / mScale + 0.5f);
            log("left " + tmpX);
            x = mImageRect.left + tmpX;
            if (x < 0) x = 0;
            w = (int) (mClipRect.width() / mScale + 0.5f);
            if (x + w > mBmpBackground.getWidth()) w = mBmpBackground.getWidth() - x;
            int tmpY = (int) ((mClipRect.top - mViewRect.top) / mScale + 0.5f);
            log("top " + tmpY);
            y = mImageRect.top + tmpY;
            if (y < 0) y = 0;
            h = (int) (mClipRect.height() / mScale + 0.5f);
            if (y + h > mBmpBackground.getHeight()) h = mBmpBackground.getHeight() - y;
        }
        log("x " + x);
        log("y " + y);
        log("w " + w);
        log("h " + h);
        log("========================");

        // Rounded shapes draw an opaque antialiased shape first, then the crop with SRC_IN, so
        // only pixels inside the shape keep colour and the rest stay transparent.
        if (mShape == SHAPE_CIRCLE || mShape == SHAPE_ROUND_RECT) {
            Rect rectSrc = new Rect(x, y, x + w, y + h);

            // For a circle with a positive radius the output is radius pixels square and the crop
            // is scaled into it, as rectSrc was taken before w and h change; an 800x800 crop with
            // radius 200 yields a 200x200 circle.
            if (mShape == SHAPE_CIRCLE && mRadius > 0) {
                w = (int) (mRadius + 0.5f);
                h = w;
            }

            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            RectF rect = new RectF(0,0,w,h);
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setColor(Color.BLACK);

            Canvas canvas = new Canvas(bmp);
            // 全透明
            canvas.drawARGB(0, 0, 0, 0);
            if (mShape == SHAPE_CIRCLE) {
                canvas.drawOval(rect, paint);
            } else {
                canvas.drawRoundRect(rect, mRadius, mRadius, paint);
            }
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            log("rectSrc " + rectSrc);
            canvas.drawBitmap(mBmpBackground, rectSrc, rect, paint);
        } else {
            // A plain rect is cut straight from the bitmap at crop size.
            bmp = Bitmap.createBitmap(mBmpBackground, x, y, w, h);
        }

        return bmp;
    }

    private static void log(String msg) {}
}
