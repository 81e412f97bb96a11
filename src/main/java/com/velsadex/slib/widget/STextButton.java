/*
 * Text view made clickable so it gets the pressed state; its alpha is reset on each drawable-state
 * change to dim it while pressed or disabled.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text button: a clickable label that dims while pressed or disabled.
 */
public class STextButton extends AppCompatTextView {
    private static final float PRESSED_ALPHA = 0.6f;
    private static final float DISABLED_ALPHA = 0.4f;

    public STextButton(Context context) {
        this(context, null);
    }

    public STextButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Disabled wins over pressed, so a disabled button stays at 0.4 even when touched; an
        // enabled one is 0.6 while pressed and fully opaque at rest.
        if (!isEnabled()) {
            setAlpha(DISABLED_ALPHA);
        } else {
            setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
        }
    }
}
