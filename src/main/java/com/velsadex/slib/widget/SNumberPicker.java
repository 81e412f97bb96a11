/*
 * Number wheel that sets a half-dp selection divider where the platform offers the setter, and
 * forwards setOnValueChangeListener to NumberPicker's own listener setter.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.velsadex.slib.utils.SScreen;

/**
 * Number wheel with a thin divider; setOnValueChangeListener is the name the library's dialogs
 * use for NumberPicker's setOnValueChangedListener.
 */
public class SNumberPicker extends NumberPicker {

    public SNumberPicker(Context context) {
        // Passing null attrs through the two-argument constructor means both constructors set the
        // divider.
        this(context, null);
    }

    public SNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The public divider setter exists from Android Q; older systems keep their default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && SScreen.dp2Px(0.5f) > 0) {
            // Skipped when half a dp comes out as 0 px, so a zero divider height is never set.
            setSelectionDividerHeight(SScreen.dp2Px(0.5f));
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener l) {
        setOnValueChangedListener(l);
    }
}
