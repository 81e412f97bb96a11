/*
 * Draws a filled red circle after the first line of text, on top of what the text view draws.
 * setRedDot switches the dot and redraws only when the state changes. onDraw places the dot from
 * the text layout, the padding and the vertical gravity, and falls back to the top corner at the
 * end side when there is no layout yet.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

/**
 * Label with a small red dot drawn just after the end of its first line, shown by setRedDot.
 */
public class SRedDotTextView extends AppCompatTextView {
    /**
     * Both are in dp and are turned into pixels with the display density on every draw.
     */
    private static final float DOT_RADIUS_DP = 3.5f;
    private static final float DOT_GAP_DP = 3f;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mRedDot;

    public SRedDotTextView(Context context) {
        this(context, null);
    }

    public SRedDotTextView(Context context, AttributeSet attrs) {
        // textViewStyle is the default style attribute, the same one a plain TextView uses.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SRedDotTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDotPaint.setColor(Color.RED);
        mDotPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets the text, its size in sp and its colour from a colour resource (0 keeps the colour).
     */
    public void setText(String text, int textSizeSp, int textColorResId) {
        setText(text);
        // Taken as sp, so the size also follows the system font scale.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        if (textColorResId != 0) setTextColor(ContextCompat.getColor(getContext(), textColorResId));
    }

    public void setRedDot(boolean on) {
        // No redraw when the state does not change.
        if (mRedDot == on) return;
        mRedDot = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mRedDot) return;

        float density = getResources().getDisplayMetrics().density;
        float r = DOT_RADIUS_DP * density;
        float gap = DOT_GAP_DP * density;
        Layout layout = getLayout();
        float cx, cy;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        if (layout != null && layout.getLineCount() > 0) {
            if (rtl) {
                // In right-to-left text the first line ends at its left edge, so the dot goes to
                // the left of it; compound padding also counts any left drawable.
                cx = getCompoundPaddingLeft() + layout.getLineLeft(0) - gap - r;
            } else {
                // Example at density 2: r is 7 px and gap 6 px, so with a left compound padding of
                // 10 px and a first line ending at 100 px the centre is at 10 + 100 + 6 + 7 = 123
                // px.
                cx = getCompoundPaddingLeft() + layout.getLineRight(0) + gap + r;
            }
            // The same vertical offset as TextView gives its text under the gravity.
            int box = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
            int free = Math.max(box - layout.getHeight(), 0);
            int vGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            float offset = vGravity == Gravity.TOP ? 0 : (vGravity == Gravity.BOTTOM ? free : free / 2f);
            // Adding r lines the top of the dot up with the top of the first line.
            cy = getExtendedPaddingTop() + offset + layout.getLineTop(0) + r;
        } else {
            // With no layout yet, the dot sits in the top corner at the end side, inside the
            // padding.
            cx = rtl ? getPaddingLeft() + r : getWidth() - getPaddingRight() - r;
            cy = getPaddingTop() + r;
        }
        // Kept inside the view so a dot after a long text is not cut off.
        cx = Math.max(r, Math.min(cx, getWidth() - r));
        // The scroll offsets make up for the canvas shift of a scrolled view, so the dot stays at
        // its place in the visible area.
        canvas.drawCircle(cx + getScrollX(), cy + getScrollY(), r, mDotPaint);
    }
}
