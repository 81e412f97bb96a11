/*
 * Text view with helpers that set start and end drawables from resource ids and switch bold on or
 * off.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Title text with start/end drawables set by resource id and a bold switch.
 */
public class STextView extends AppCompatTextView {

    public STextView(Context context) {
        super(context);
    }

    public STextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the start and end drawables; 0 means none.
     */
    public void setDrawables(int startResId, int endResId) {
        // Start and end follow the layout direction, top and bottom are cleared, and each drawable
        // keeps its intrinsic size.
        setCompoundDrawablesRelativeWithIntrinsicBounds(startResId, 0, endResId, 0);
    }

    public void setBold(boolean bold) {
        // Built from the current typeface, so the family is kept and only the style changes.
        setTypeface(Typeface.create(getTypeface(), bold ? Typeface.BOLD : Typeface.NORMAL));
    }
}
