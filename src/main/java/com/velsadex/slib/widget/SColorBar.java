/*
 * Draws a strip of 6 to 16 coloured columns along one axis, vertical unless the style says
 * otherwise. An optional handle bitmap, tinted with the chosen colour, marks the selected column,
 * and an optional palette button sits past the last column. Layout waits until the view has a
 * nonzero length along its axis, and calcSize then derives the column length and handle centre
 * from that length and the paddings set by setupHandle. Touches go through SGestureDetector.
 * Clicks and holds on the columns move the handle and report the colour to OnColorChangedListener,
 * while the palette button opens SPaletteWindow, whose closing replaces the whole colour set and
 * reports it to OnColorSetChangedListener.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.graphics.SColors;
import com.velsadex.slib.graphics.SPaintHelper;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.palettewindow.SPaletteWindow;

/**
 * Side-panel show, hide and effect callbacks are all forwarded to helper, which is built from this
 * view.
 */
public class SColorBar extends View implements SSidePanelInterface {
    private static final String TAG = "SColorBar";
    private static final boolean DEBUG = false;
    SSidePanelInterface.Helper helper;

    /**
     * COLUMN_MAX fixes the size of the colour array, so setColors keeps at most 16 colours. Arrays
     * shorter than COLUMN_MIN are rejected outright.
     */
    private static final int COLUMN_MAX = 16;
    private static final int COLUMN_MIN = 6;

    /**
     * Trailing gap used in place of mPaddingLT when a palette bitmap exists, separating the last
     * column from the button.
     */
    private static final int PADDING_BR_WITH_PALETTE = SScreen.dp2Px(5);
    /**
     * Length of the palette hit zone along the axis, measured from the end of the last column
     * whatever the bitmap's real size.
     */
    private static final int PALETTE_SIZE_MAX = SScreen.dp2Px(35);
    private static final int PADDING_DEFAULT = SScreen.dp2Px(3);
    /**
     * Caps the per-column length so that a long view leaves spare space instead of stretching the
     * columns.
     */
    private static final int COLUMN_LEN_MAX = SScreen.dp2Px(25);
    /**
     * The outline drawn when there is no handle uses twice this as its stroke width and 0.8 times
     * it as its outset.
     */
    private static final float SIMPLE_SEL_SIZE = SScreen.dpToPx(0.75f);
    private static final int SIMPLE_SEL_COLOR = 0xd0333333;

    private SGestureDetector mGestureDetector;
    /**
     * Stays true until the view has a nonzero length along its axis. While it is true, touches are
     * refused and setColors and setColIndex skip the handle and size updates.
     */
    private boolean mLayoutPending;
    /**
     * Set only when a hold starts on the columns and cleared when the hold ends. Hold moves drag
     * the handle only while it is set.
     */
    private boolean mHandleDragging;

    private int mHandleResId;
    private int mHandleBgResId;
    /**
     * Tinted handle image from setupHandle. setHandlePos clears it and repaints it in place
     * through mCanvas, so its size stays fixed between rebuilds.
     */
    private Bitmap mBmpHandle;
    private int mPaletteResId;
    private Bitmap mBmpPalette;
    private SPaintHelper mPaintHelper;
    /**
     * Reused canvas pointed at mBmpHandle each time the handle colour changes.
     */
    private Canvas mCanvas;
    private Paint mClearPaint;
    private Paint mPaint;
    private Paint mSelPaint;

    /**
     * mColSize is the column thickness across the axis and mColLength the length of one column
     * along it. Only calcSize sets mColLength.
     */
    private int mColSize;
    private int mColLength;
    private int mColumnNum;
    /**
     * Only the first mColumnNum entries are meaningful; the rest keep older values.
     */
    private final int[] mColumnColorArr;
    private int mColumnIndex;

    private boolean mHandleOn;
    private boolean mPaletteButtonOn;

    private NinePatchDrawable mNpDrawableShadow;
    private int mShadowSize;

    private OnColorChangedListener mOnColorChangedListener;
    private OnColorSetChangedListener mOnColorSetChangedListener;

    private boolean mVertical;

    /**
     * Extent of the handle bitmap along the axis, or 0 when there is no handle. It sets the handle
     * hit span and mPaddingLT.
     */
    private int mHandleSize;
    private final RectF mRectF;

    /**
     * mPaddingLT is the offset of the first column and mPaddingBR the gap after the last one.
     * mHandleCenterPos is the handle centre in pixels along the axis.
     */
    private int mPaddingLT;
    private int mPaddingBR;
    private int mHandleCenterPos;

    /**
     * Default colour sets chosen by the initBgColorSet attribute. Each has 10 entries, inside the
     * 6 to 16 range that setColors accepts.
     */
    private static final int DEF_FG_COLORS[] = {
            SColors.COLOR_LIST[175],
            SColors.COLOR_LIST[169],
            SColors.COLOR_LIST[126],
            SColors.COLOR_LIST[120],
            SColors.COLOR_LIST[114],
            SColors.COLOR_LIST[192],
            SColors.COLOR_LIST[184],
            SColors.COLOR_LIST[6],
            SColors.COLOR_LIST[0],
            SColors.COLOR_LIST[2],
    };
    private static final int DEF_BG_COLORS[] = {
            SColors.COLOR_LIST[9],
            SColors.COLOR_LIST[21],
            SColors.COLOR_LIST[128],
            SColors.COLOR_LIST[35],
            SColors.COLOR_LIST[27],
            SColors.COLOR_LIST[12],
            SColors.COLOR_LIST[2],
            SColors.COLOR_LIST[13],
            SColors.COLOR_LIST[148],
            SColors.COLOR_LIST[0],
    };
    /**
     * Column selected at start for the foreground and background default sets.
     */
    private static final int DEF_FG_INIT_INDEX = 4;
    private static final int DEF_BG_INIT_INDEX = 1;

    /**
     * The fields are set before initStyleable because its setColors and setColIndex calls read
     * mColumnNum, mColumnIndex, the colour array and mLayoutPending. With mLayoutPending true
     * those calls skip setupHandle, which needs mPaintHelper, and init creates that later.
     */
    public SColorBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        helper = new SSidePanelInterface.Helper(this);

        mLayoutPending = true;
        mPaddingLT = 0;
        mPaddingBR = 0;
        mHandleCenterPos = 0;
        mHandleDragging = false;

        mColumnNum = 0;
        mColumnColorArr = new int[COLUMN_MAX];
        mColumnIndex = 0;

        mShadowSize = 0;

        mRectF = new RectF();
        mHandleSize = 0;

        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    public SColorBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        helper = new SSidePanelInterface.Helper(this);

        mLayoutPending = true;
        mPaddingLT = 0;
        mPaddingBR = 0;
        mHandleCenterPos = 0;
        mHandleDragging = false;

        mColumnNum = 0;
        mColumnColorArr = new int[COLUMN_MAX];
        mColumnIndex = 0;

        mShadowSize = 0;

        mRectF = new RectF();
        mHandleSize = 0;

        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Both short constructors chain into the three-argument one with a null attribute set and zero
     * default style.
     */
    public SColorBar(Context context) {
        this(context, null);
    }

    public SColorBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads resource ids, column size, the on and off switches and the starting set from the
     * SColorBar styleable, and the orientation from a separate Orientation styleable that defaults
     * to vertical.
     */
    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SColorBar, defStyleAttr, defStyleRes);

        mHandleResId = ta.getResourceId(R.styleable.SColorBar_srcHandle, R.drawable.img_color_bar);
        mHandleBgResId = ta.getResourceId(R.styleable.SColorBar_srcHandleBg, R.drawable.img_color_bar_sw);
        mPaletteResId = ta.getResourceId(R.styleable.SColorBar_srcPalette, R.drawable.img_add_color);
        mColSize = (int)ta.getDimension(R.styleable.SColorBar_colSize, getResources().getDimension(R.dimen.slib_def_col_size));
        mHandleOn = ta.getBoolean(R.styleable.SColorBar_handleOn, true);
        mPaletteButtonOn = ta.getBoolean(R.styleable.SColorBar_paletteButtonOn, true);
        boolean forBackground = ta.getBoolean(R.styleable.SColorBar_initBgColorSet, false);

        ta.recycle();

        final TypedArray taO = context.obtainStyledAttributes(attrs, R.styleable.Orientation, defStyleAttr, defStyleRes);

        mVertical = taO.getBoolean(R.styleable.Orientation_vertical, true);

        taO.recycle();

        // Layout is still pending here, so these calls only store the colours and clamp the index.
        if (forBackground) {
            setColors(DEF_BG_COLORS);
            setColIndex(DEF_BG_INIT_INDEX);
        } else {
            setColors(DEF_FG_COLORS);
            setColIndex(DEF_FG_INIT_INDEX);
        }
    }

    private void init() {
        mCanvas = new Canvas();
        mClearPaint = new Paint();
        // CLEAR transfer mode wipes the handle bitmap to transparent before it is repainted with a
        // new colour.
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(0xffffffff);
        mPaint.setStyle(Paint.Style.FILL);
        mSelPaint = new Paint();
        mSelPaint.setAntiAlias(true);
        mSelPaint.setStyle(Paint.Style.STROKE);
        mSelPaint.setColor(SIMPLE_SEL_COLOR);
        mSelPaint.setStrokeJoin(Paint.Join.ROUND);
        mSelPaint.setStrokeWidth(SIMPLE_SEL_SIZE * 2);

        mPaintHelper = new SPaintHelper(getContext());
        mNpDrawableShadow = (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.img_color_bar_shadow);
        mShadowSize = (int)getResources().getDimension(R.dimen.slib_color_bar_shadow_size);

        // The palette must be loaded first because setupHandle picks mPaddingBR from whether
        // mBmpPalette exists.
        setupPalette();
        setupHandle();

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setDoubleClickEnabled(false);
        mGestureDetector.setHoldCheckDelay(0);
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onClicked(float startX, float startY) {
                // A click on the handle does nothing. Palette is tested before columns because the
                // column zone reaches mPaddingBR past the last column and overlaps the start of
                // the palette zone.
                if (isNotOnTopOfHandle(startX, startY)) {
                    if (onTopOfPalette(startX, startY)) {
                        onPaletteClicked();
                    } else if (onTopOfColumns(startX, startY)) {
                        setHandlePos(startX, startY);
                    }
                }
            }
            @Override
            public void onSwipe(SGestureDetector.SwipeDirection dirX, SGestureDetector.SwipeDirection dirY) {}
            @Override
            public void onPinched(float scale, float x1, float y1, float x2, float y2) {}
            @Override
            public void onDoubleClicked(float startX, float startY) {
            }
        });
        mGestureDetector.setOnExtGestureListener(new SGestureDetector.OnExtGestureListener() {
            @Override
            public void onHoldStart(float startX, float startY) {
                // The condition is true when the hold is on the handle or off the palette; the
                // else branch runs only for a hold on the palette away from the handle. For
                // example, a hold on the handle always starts a drag if it is inside the column
                // zone.
                if (!isNotOnTopOfHandle(startX, startY) || !onTopOfPalette(startX, startY)) {
                    if (onTopOfColumns(startX, startY)) {
                        mHandleDragging = true;
                        setHandlePos(startX, startY);
                    }
                } else {
                    onPaletteClicked();
                }
            }

            @Override
            public boolean onHoldMove(float touchX, float touchY) {
                // Returns true only while a drag that began on the columns is in progress.
                if (mHandleDragging) {
                    setHandlePos(touchX, touchY);
                    return true;
                }
                return false;
            }

            @Override
            public void onHoldEnd() {
                mHandleDragging = false;
            }

            @Override
            public void onPinchStart() {
            }

            @Override
            public void onPinchEnd() {
            }
        });

        // When the view is already sized, layout happens now. Otherwise the listener below does it
        // once, on the first layout with a usable length.
        if ((mVertical && getHeight() > 0) || (!mVertical && getWidth() > 0)) {
            mLayoutPending = false;
            setupViews();
            calcSize();
        }
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    // Clearing mLayoutPending makes this block run only once, so later resizes do
                    // not call calcSize again.
                    if (mLayoutPending && ((mVertical && getHeight() > 0) || (!mVertical && getWidth() > 0))) {
                        mLayoutPending = false;
                        setupViews();
                        calcSize();
                        invalidate();
                    }
        }
        );
    }

    private void setupViews() {
    }

    /**
     * The palette bitmap exists only when the button is enabled and a resource id is set; every
     * layout and hit test checks it for null.
     */
    private void setupPalette() {
        if (mPaletteButtonOn && mPaletteResId != 0) {
            mBmpPalette = BitmapFactory.decodeResource(getResources(), mPaletteResId);
        } else {
            mBmpPalette = null;
        }
    }

    /**
     * Tints the handle with the selected colour, or -1 when the index is out of range. Leading
     * padding becomes half the handle length so the handle fits over the first column's centre.
     * For example, a vertical 40 px handle gives mPaddingLT 20, and mPaddingBR also 20 unless a
     * palette is present.
     */
    private void setupHandle() {
        if (mHandleOn && mHandleResId != 0) {
            int color = -1;
            if (mColumnIndex >= 0 && mColumnIndex < mColumnNum) {
                color = mColumnColorArr[mColumnIndex];
            }
            mBmpHandle = mPaintHelper.replaceColor(mHandleResId, color, mHandleBgResId);
        } else {
            mBmpHandle = null;
        }
        if (mBmpHandle != null) {
            if (mVertical) {
                mHandleSize = mBmpHandle.getHeight();
            } else {
                mHandleSize = mBmpHandle.getWidth();
            }
            mPaddingLT = mHandleSize / 2;
        } else {
            mHandleSize = 0;
            mPaddingLT = Math.max(mShadowSize, PADDING_DEFAULT);
        }
        if (mBmpPalette == null) {
            mPaddingBR = mPaddingLT;
        } else {
            mPaddingBR = PADDING_BR_WITH_PALETTE;
        }
    }

    private static void log(String log) {
    }

    static public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    static public interface OnColorSetChangedListener {
        void colorSetChanged(int[] colors);
    }

    /**
     * Splits what remains of the axis length after the palette and both paddings. For example,
     * height 400, palette 60, mPaddingLT 20 and mPaddingBR 10 leave 310; with 10 columns that
     * gives 31 px each. Selecting index 4 then puts the handle centre at 20 + 124 + 15 = 159.
     */
    private void calcSize() {
        if (mColumnNum <= 0) {
            return;
        }
        int len;
        if (mVertical) {
            len = getHeight();
            if (mBmpPalette != null) {
                len -= mBmpPalette.getHeight();
            }
        } else {
            len = getWidth();
            if (mBmpPalette != null) {
                len -= mBmpPalette.getWidth();
            }
        }
        len -= mPaddingLT;
        len -= mPaddingBR;
        mColLength = len / mColumnNum;
        if (mColLength > COLUMN_LEN_MAX) {
            mColLength = COLUMN_LEN_MAX;
        }
        if (mBmpHandle != null) {
            mHandleCenterPos = mPaddingLT + mColumnIndex * mColLength + (mColLength / 2);
        } else {
            mHandleCenterPos = 0;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawColumns(canvas);
        drawPalette(canvas);
        drawHandle(canvas);
    }

    /**
     * Columns are centred across the axis and laid end to end from mPaddingLT. The nine-patch
     * shadow is drawn first, enlarged by mShadowSize on every side, so the columns paint over its
     * middle.
     */
    private void drawColumns(Canvas canvas) {
        float left, top;
        final float width, height;
        if (mVertical) {
            left = (getWidth() - mColSize) / 2f;
            top = mPaddingLT;
            width = mColSize;
            height = mColLength * mColumnNum;
        } else {
            left = mPaddingLT;
            top = (getHeight() - mColSize) / 2f;
            width = mColLength * mColumnNum;
            height = mColSize;
        }
        if (mNpDrawableShadow != null) {
            mNpDrawableShadow.setBounds((int)(left - mShadowSize + 0.5f),
                    (int)(top - mShadowSize + 0.5f),
                    (int)(left + width + mShadowSize + 0.5f),
                    (int)(top + height + mShadowSize + 0.5f));
            mNpDrawableShadow.draw(canvas);
        }
        for (int i = 0; i < mColumnNum; i++) {
            if (mVertical) {
                mRectF.set(left, top + i * mColLength, left + mColSize, top + (i+1) * mColLength);
            } else {
                mRectF.set(left + i * mColLength, top, left + (i+1) * mColLength, top + mColSize);
            }
            int c = mColumnColorArr[i];
            mPaint.setColor(c);
            canvas.drawRect(mRectF, mPaint);
        }
    }

    /**
     * The palette starts mPaddingBR after the last column and is centred across the axis.
     */
    private void drawPalette(Canvas canvas) {
        if (mBmpPalette != null) {
            float left, top;
            if (mVertical) {
                left = (getWidth() - mBmpPalette.getWidth()) / 2f;
                top = mPaddingLT + mColLength * mColumnNum + mPaddingBR;
            } else {
                left = mPaddingLT + mColLength * mColumnNum + mPaddingBR;
                top = (getHeight() - mBmpPalette.getHeight()) / 2f;
            }
            canvas.drawBitmap(mBmpPalette, left, top, null);
        }
    }

    /**
     * The handle bitmap is centred on mHandleCenterPos, not snapped to a column, so while dragging
     * it follows the finger. Without a handle, a stroked rectangle marks the selected column
     * instead.
     */
    private void drawHandle(Canvas canvas) {
        if (mBmpHandle != null) {
            float left, top;
            if (mVertical) {
                left = (getWidth() - mBmpHandle.getWidth()) / 2f;
                top = mHandleCenterPos - (mBmpHandle.getHeight() / 2f);
            } else {
                left = mHandleCenterPos - (mBmpHandle.getWidth() / 2f);
                top = (getHeight() - mBmpHandle.getHeight()) / 2f;
            }
            canvas.drawBitmap(mBmpHandle, left, top, null);
        } else {
            // 试验：若没有Handle，显示一个简单选框
            float d = SIMPLE_SEL_SIZE * 0.8f;
            if (mVertical) {
                float left = (getWidth() - mColSize) / 2f;
                float top = mPaddingLT + (mColumnIndex * mColLength);
                mRectF.set(left - d, top - d,
                        left + mColSize + d * 2, top + mColLength + d * 2);
            } else {
                float left = mPaddingLT + (mColumnIndex * mColLength);
                float top = (getHeight() - mColSize) / 2f;
                mRectF.set(left, top, left + mColLength, top + mColSize);
            }
            canvas.drawRect(mRectF, mSelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before layout lets the touch pass to other views. A disabled bar still
        // consumes the touch but does nothing with it.
        if (mLayoutPending) {
            return false;
        }
        if (!isEnabled()) {
            return true;
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * 点击不在Handle图标上
     */
    private boolean isNotOnTopOfHandle(float x, float y) {
        // Uses y for vertical bars. With centre 159 and handle size 40, positions 139 to 179 count
        // as on the handle.
        boolean ret = true;
        if (mBmpHandle != null) {
            if (mVertical) {
                x = y;
            }
            if (!(x < mHandleCenterPos - mHandleSize / 2f) &&
                    !(x > mHandleCenterPos + mHandleSize / 2f)) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Rounds the position to the nearest pixel and clamps it to the span from mPaddingLT up to one
     * pixel before the end of the last column. The column index is then taken from the raw
     * coordinates. The handle is retinted and the listener called on each call, including moves
     * that stay in the same column.
     */
    private void setHandlePos(float x, float y) {
        int len;
        if (mVertical) {
            len = (int)(0.5f + y);
        } else {
            len = (int)(0.5f + x);
        }
        if (len < mPaddingLT) {
            len = mPaddingLT;
        }
        if (len >= mPaddingLT + mColLength * mColumnNum) {
            len = mPaddingLT + mColLength * mColumnNum - 1;
        }
        mHandleCenterPos = len;
        int index = calcColIndex(x, y);
        if (mColumnNum != index) {
            mColumnIndex = index;
            int c = mColumnColorArr[index];
            mCanvas.setBitmap(mBmpHandle);
            mCanvas.drawPaint(mClearPaint);
            mPaintHelper.replaceColor(mCanvas, mHandleResId, c, mHandleBgResId);

            if (mOnColorChangedListener != null) {
                mOnColorChangedListener.colorChanged(c);
            }
        }
        invalidate();
    }

    /**
     * The zone runs PALETTE_SIZE_MAX pixels from the end of the last column, so it includes the
     * mPaddingBR gap before the drawn bitmap.
     */
    private boolean onTopOfPalette(float x, float y) {
        boolean ret = false;
        if (mBmpPalette != null) {
            if (mVertical) {
                x = y;
            }
            if (x >= mPaddingLT + mColLength * mColumnNum &&
                    x <= mPaddingLT + mColLength * mColumnNum + PALETTE_SIZE_MAX) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Covers the leading padding, every column and the trailing padding. Positions in the paddings
     * are clamped later by setHandlePos and calcColIndex.
     */
    private boolean onTopOfColumns(float x, float y) {
        if (mVertical) {
            x = y;
        }
        if (x >= 0 && x < mPaddingLT + mColLength * mColumnNum + mPaddingBR) {
            return true;
        }
        return false;
    }

    /**
     * The window is anchored on the parent view and starts from a copy of the current colours. On
     * close the returned set is applied whatever the close reason. setColors ignores sets shorter
     * than COLUMN_MIN, but the set listener still receives them.
     */
    private void onPaletteClicked() {
        SPaletteWindow window = new SPaletteWindow((View)getParent(), getColors());
        window.setOnWindowClosed(which -> {
            int[] colors = window.getColorSet();
            setColors(colors);
            if (mOnColorSetChangedListener != null) {
                mOnColorSetChangedListener.colorSetChanged(colors);
            }
        });
        window.open();
    }

    /**
     * Positions before the first column map to 0 and positions past the last map to the last
     * index. For example, x 100 with padding 20 and column length 31 gives 80 / 31 = 2.
     */
    private int calcColIndex(float x, float y) {
        if (mVertical) {
            x = y;
        }
        if (x < mPaddingLT) {
            return 0;
        } else {
            int index = ((int) (x - mPaddingLT)) / mColLength;
            if (index >= mColumnNum) {
                index = mColumnNum - 1;
            }
            return index;
        }
    }

    /**
     * Rebuilding the handle can change mHandleSize and both paddings, so sizes are recomputed
     * before the redraw.
     */
    public void setSrcHandle(int handleResId, int handleBgResId) {
        mHandleResId = handleResId;
        mHandleBgResId = handleBgResId;
        setupHandle();
        calcSize();
        invalidate();
    }

    /**
     * A palette added or removed changes the space left for columns. setupHandle is not called, so
     * mPaddingBR keeps the value from the last handle setup.
     */
    public void setSrcPaletteButton(int paletteResId) {
        mPaletteResId = paletteResId;
        setupPalette();
        calcSize();
        invalidate();
    }

    /**
     * The old colour is captured before validation; with no valid index it is 0. After copying,
     * the index is clamped to the new count, so with 10 colours and index 9, a 6-colour set moves
     * the selection to 5. The handle is retinted and the listener notified only when the selected
     * colour actually changes and layout is done.
     */
    public void setColors(int[] colors) {
        int oldC = 0;
        int oldNum = mColumnNum;
        if (mColumnIndex >= 0 && mColumnIndex < mColumnNum) {
            oldC = mColumnColorArr[mColumnIndex];
        }
        if (colors == null || colors.length < COLUMN_MIN) {
            return;
        }
        int i;
        for (i = 0; i < colors.length && i < COLUMN_MAX; i++) {
            mColumnColorArr[i] = colors[i];
        }
        mColumnNum = i;
        if (mColumnIndex >= mColumnNum) {
            mColumnIndex = mColumnNum - 1;
        }
        if (mColumnIndex < 0) {
            mColumnIndex = 0;
        }
        int c = mColumnColorArr[mColumnIndex];
        if (oldC != c && !mLayoutPending) {
            setupHandle();
            if (mOnColorChangedListener != null) {
                mOnColorChangedListener.colorChanged(c);
            }
        }
        if (oldNum != mColumnNum && !mLayoutPending) {
            calcSize();
        }
        invalidate();
    }

    /**
     * Does nothing until colours exist. Out-of-range indexes are clamped to the first or last
     * column rather than rejected.
     */
    public void setColIndex(int index) {
        if (mColumnNum <= 0) {
            return;
        }
        mColumnIndex = index;
        if (mColumnIndex >= mColumnNum) {
            mColumnIndex = mColumnNum - 1;
        } else if (mColumnIndex < 0) {
            mColumnIndex = 0;
        }
        if (!mLayoutPending) {
            setupHandle();
            calcSize();
            invalidate();
        }
    }

    /**
     * Selects the first column whose colour matches exactly. It returns that colour, or the
     * still-selected colour when nothing matches.
     */
    public int setColor(int color) {
        int ret = 0;
        for (int i = 0; i < mColumnNum; i++) {
            if (mColumnColorArr[i] == color) {
                setColIndex(i);
                ret = color;
                break;
            }
        }
        if (ret == 0) {
            ret = mColumnColorArr[mColumnIndex];
        }
        return ret;
    }

    /**
     * Returns a new array holding only the valid entries, so callers can change it without
     * affecting the bar.
     */
    public int[] getColors() {
        int num = mColumnNum;
        if (num > mColumnColorArr.length) {
            num = mColumnColorArr.length;
        } else if (num < 0) {
            num = 0;
        }
        int[] colors = new int[num];
        System.arraycopy(mColumnColorArr, 0, colors, 0, num);
        return colors;
    }

    /**
     * Clamps mColumnIndex in place before reading it. With no columns it returns opaque white.
     */
    public int getColor() {
        if (mColumnNum > 0) {
            if (mColumnIndex < 0) {
                mColumnIndex = 0;
            } else if (mColumnIndex >= mColumnNum) {
                mColumnIndex = mColumnNum - 1;
            }
            return mColumnColorArr[mColumnIndex];
        } else {
            return 0xffffffff;
        }
    }

    /**
     * Returns the stored index without the clamping that getColor applies.
     */
    public int getIndex() {
        return mColumnIndex;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }

    public void setOnColorSetChangedListener(OnColorSetChangedListener listener) {
        mOnColorSetChangedListener = listener;
    }

    /**
     * All three side-panel methods delegate to helper, which holds the panel effect state.
     */
    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        helper.setOnPanelEffectPlaying(onEffectPlaying);
    }

    @Override
    public void hide(HideDirection direction) {
        helper.hide(direction);
    }

    @Override
    public void show() {
        helper.show();
    }
}
