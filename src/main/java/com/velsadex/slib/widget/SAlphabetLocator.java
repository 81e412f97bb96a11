/*
 * Draws a vertical strip of index characters and reports which one a finger is on. The characters
 * come from mColumnArr, forty fixed slots: two top extras, ten digits, A to Z and two bottom
 * extras, where a 0 slot is hidden. The setters edit slots, and setupViews packs the nonzero ones
 * into mColumnStr and sizes one row per character from the view height. onDraw and onTouchEvent
 * centre the rows with the same formula, so a touch maps to the row drawn under it. mLastChar
 * links the two: it holds the character last reported to the listener, and onDraw highlights it.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velsadex.slib.utils.SScreen;

public class SAlphabetLocator extends View {
    private static final String TAG = "SAlphabetLocator";
    private static final boolean DEBUG = false;
    private static void log(String s) {if (DEBUG) {Log.v(TAG, s);}}

    public interface OnLocPointedListener {
        void onLocationPointed(char loc);
    }

    /**
     * Upper bound on a row's height; when there are few characters, rows stay at this size and the
     * block is centred instead of spread out.
     */
    private static final int COLUMN_HEIGHT_MAX = SScreen.dp2Px(18);

    /**
     * Keys for setPlusChar naming the extra slots: the two top ones map to array slots 0 and 1,
     * and the two bottom ones to the last two slots.
     */
    public static final int COLUMN_TOP_PLUS1 = -1;
    public static final int COLUMN_TOP_PLUS2 = -2;
    public static final int COLUMN_BOTTOM_PLUS1 = -3;
    public static final int COLUMN_BOTTOM_PLUS2 = -4;
    private static final int COLUMN_MAX = 40;

    private static final int DEFAULT_TEXT_COLOR = 0xff000000;

    private boolean mLayoutPending = true;

    private Paint mPaint;
    private OnLocPointedListener mOnLocPointedListener;
    private int mColumnHeight;
    /**
     * Character currently highlighted and last sent to the listener; 0 means none, which no shown
     * character can equal because 0 slots are skipped.
     */
    private char mLastChar = 0;
    private int mTextColor = DEFAULT_TEXT_COLOR;
    private String mColumnStr = "";

    private static final float FONT_SIZE_MIN = SScreen.dpToPx(9);
    private static final float FONT_SIZE_PERCENT = 0.7f;

    /**
     * Slot layout: 0-1 top extras, 2-11 digits '0' to '9', 12-37 'A' to 'Z', 38-39 bottom extras.
     * That fills exactly 40 slots, so adding slots here needs COLUMN_MAX raised.
     */
    private final char[] mColumnArr = new char[COLUMN_MAX];
    {
        int i = 0;
        mColumnArr[i++] = 0; // COLUMN_TOP_PLUS1
        mColumnArr[i++] = 0; // COLUMN_TOP_PLUS2
        for (char cNum = '0'; cNum <= '9'; cNum++) {
            // Digits start hidden; setAlphabetChar can switch them on.
            mColumnArr[i++] = 0;
        }
        for (char cAlph = 'A'; cAlph <= 'Z'; cAlph++) {
            mColumnArr[i++] = cAlph;
        }
        mColumnArr[i++] = 0; // COLUMN_BOTTOM_PLUS1
        mColumnArr[i++] = 0; // COLUMN_BOTTOM_PLUS2
    }

    public SAlphabetLocator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleable(context, attrs, defStyleAttr, 0);
        init();
    }

    public SAlphabetLocator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initStyleable(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SAlphabetLocator(Context context) {
        this(context, null);
    }

    public SAlphabetLocator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        int[] attrArray = new int[]{
                android.R.attr.textColor
        };
        // Only android:textColor is read; when the attribute is absent the colour stays opaque
        // black.
        TypedArray a = context.obtainStyledAttributes(attrs, attrArray);
        mTextColor = a.getColor(0, DEFAULT_TEXT_COLOR);
        a.recycle();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTypeface(Typeface.SANS_SERIF);

        // getHeight() is 0 during construction, so row sizes are normally computed by the listener
        // below on the first layout that has a height.
        if (getHeight() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getHeight() > 0) {
                mLayoutPending = false;
                setupViews();
                // The rows computed here are read only in onDraw, so a redraw is requested for
                // them to appear.
                invalidate();
            }
        });
    }

    private void setupViews() {
        mColumnStr = getColumnStr(mColumnArr);
        mColumnHeight = getColumnHeight(mColumnStr.length());
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Nothing is drawn until setupViews has filled mColumnStr and set a nonzero row height.
        if (mColumnStr.isEmpty()) return;
        if (mColumnHeight <= 0) return;
        // Example with an 18 px cap and a 9 px minimum font: a 400 px view with 26 letters has 15
        // px rows, so the font is 10.5 px, above the minimum.
        float fontSize = mColumnHeight * FONT_SIZE_PERCENT;
        if (fontSize < FONT_SIZE_MIN) fontSize = FONT_SIZE_MIN;
        mPaint.setTextSize(fontSize);

        // fY is the first baseline. The block of rows is centred, and the baseline is placed half
        // a row plus half the font below the block top; with the numbers above, (400 - 390) / 2 +
        // (15 + 10.5) / 2 = 17.75.
        float fY = (getHeight() - (float) mColumnHeight * mColumnStr.length()) / 2f + (mColumnHeight + fontSize) / 2f;

        for (int i = 0; i < mColumnStr.length(); i++) {
            if (mColumnStr.charAt(i) == mLastChar) {
                // Highlight colour: the 24-bit RGB value is halved as one integer, masked per
                // channel and given alpha 0xcc. Text colour 0xff808080 gives 0xcc404040, and black
                // gives 0xcc000000.
                mPaint.setColor(0xcc000000 | ((mTextColor & 0xffffff) / 2 & 0xff0000) | (((mTextColor & 0xffffff) / 2 & 0xff00)) | ((mTextColor & 0xffffff) / 2 & 0xff));
            } else {
                mPaint.setColor(mTextColor);
            }
            float fDrawWidth = mPaint.measureText(mColumnStr, i, i + 1);
            // Each character is centred horizontally on its own measured width.
            float fX = (getWidth() - fDrawWidth) / 2f;
            canvas.drawText(mColumnStr, i, i + 1, fX, fY, mPaint);
            fY += mColumnHeight;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed but ignored before setup and while disabled; with a zero row height,
        // returning false lets the parent receive the gesture.
        if (mLayoutPending) return true;
        if (!isEnabled()) return true;
        if (mColumnHeight <= 0) return false;

        // Lifting or cancelling clears the highlight without calling the listener.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mLastChar = 0;
            invalidate();
        } else {
            // Uses the same top offset as onDraw; with a 5 px offset and 15 px rows, a touch at y
            // 50 gives index 3, the fourth character shown.
            float fY = (getHeight() - (float) mColumnHeight * mColumnStr.length()) / 2f;
            int index = (int)((event.getY() - fY) / mColumnHeight);
            if (index >= 0 && index < mColumnStr.length()) {
                char cPoint = mColumnStr.charAt(index);
                // The listener fires only when the pointed character changes, so dragging within
                // one row reports it once.
                if (cPoint != mLastChar) {
                    if (mOnLocPointedListener != null) mOnLocPointedListener.onLocationPointed(cPoint);
                    mLastChar = cPoint;
                    invalidate();
                }
            } else if (mLastChar != 0) {
                // Sliding past either end of the strip drops the highlight but reports nothing.
                mLastChar = 0;
                invalidate();
            }
        }
        return true;
    }

    /**
     * Skips 0 slots and keeps slot order, so the strip reads top extras, enabled digits, enabled
     * letters, then bottom extras.
     */
    private String getColumnStr(char[] arr) {
        String str = "";
        for (char c : arr) {
            if (c == 0) continue;
            str += String.valueOf(c);
        }
        return str;
    }

    /**
     * Returns 0 when the view has no height or there is nothing to show; otherwise the height
     * divided by the count, rounded to the nearest pixel and capped. With an 18 px cap, 400 px
     * over 26 gives 15.38 and thus 15, while 400 px over 12 gives 33.3 and is capped to 18.
     */
    private int getColumnHeight(int count) {
        int height = 0;
        if (getHeight() > 0 && count > 0) {
            float fHeight = (float) getHeight() / (float)count;
            if (fHeight >= COLUMN_HEIGHT_MAX) {
                height = COLUMN_HEIGHT_MAX;
            } else {
                height = (int) (fHeight + 0.5f);
            }
        }
        return height;
    }

    public void setTextColor(int color) {
        mTextColor = color;
        invalidate();
    }

    public void setPlusChar(int columnIndex, char c) {
        // char is unsigned, so only '\0' is rejected; an extra slot can be replaced but not
        // emptied through this method.
        if (c <= 0) return;
        switch (columnIndex) {
            case COLUMN_TOP_PLUS1:
                mColumnArr[0] = c;
                break;
            case COLUMN_TOP_PLUS2:
                mColumnArr[1] = c;
                break;
            case COLUMN_BOTTOM_PLUS1:
                mColumnArr[mColumnArr.length - 2] = c;
                break;
            case COLUMN_BOTTOM_PLUS2:
                mColumnArr[mColumnArr.length - 1] = c;
                break;
            // Any other index is ignored without recomputing the rows.
            default:
                return;
        }
        // Filling a slot changes the row count and thus the row height, so sizes are recomputed
        // before redrawing.
        setupViews();
        invalidate();
    }

    public void setAlphabetChar(char[] charArr, boolean bAdd) {
        for (char c : charArr) {
            int index = -1;
            if (c >= '0' && c <= '9') {
                // Digits map from slot 2 and letters from slot 12: '7' lands in slot 9, and 'c'
                // becomes 'C' and lands in slot 14.
                index = (int)c - (int)'0' + 2;
            } else if (c >= 'a' && c <= 'z') {
                c = Character.toUpperCase(c);
                index = (int)c - (int)'A' + 12;
            } else if (c >= 'A' && c <= 'Z') {
                index = (int)c - (int)'A' + 12;
            }
            // Characters outside 0-9, a-z and A-Z are skipped; with bAdd false the slot is set to
            // 0, so the character leaves the strip.
            if (index >= 0) {
                if (bAdd) {
                    mColumnArr[index] = c;
                } else {
                    mColumnArr[index] = 0;
                }
            }
        }
        setupViews();
        invalidate();
    }

    public void setOnLocPointedListener(OnLocPointedListener listener) {
        mOnLocPointedListener = listener;
    }

}
