/*
 * An image view that behaves as a button with press feedback. While it is enabled, a touch-down
 * either tints its drawable with the response color or shrinks the view, and touch-up or cancel
 * undoes that. Disabling the view tints it with the disable color, and enabling it clears any
 * tint; the tint goes on the image drawable, or on the background when no image is set. Both
 * colors are read from the SButtons styled attributes at construction. Side-panel show and hide
 * calls are forwarded to an SSidePanelInterface.Helper.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SBuild;

public class SImageButton extends AppCompatImageView implements SSidePanelInterface {
    private static final String TAG = "SImageButton";
    private static final boolean DEBUG = false;

    private static void log(String log) {
        if (DEBUG) {
            Log.i(TAG, log);
        }
    }

    public enum Effect {
        COLOR,
        SCALE
    }

    /**
     * Scale factor used while pressed in SCALE mode: the view is drawn at 70% of its width and
     * height about its pivot, then set back to 1 on release.
     */
    private static final float SCALE_SIZE = 0.7f;

    private int mResponseColor;
    private int mDisableColor;
    private Effect mEffect = Effect.COLOR;

    public SImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initStyleable(context, attrs, defStyleAttr);

        init();
    }

    public SImageButton(Context context) {
        this(context, null);
    }

    public SImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);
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

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SButtons, defStyleAttr, 0);

        // Both colors are multiplied into the drawable, so the default white disable color leaves
        // every channel unchanged and a disabled button looks the same unless disableColor is set.
        mResponseColor = a.getColor(R.styleable.SButtons_responseColor, Color.LTGRAY);
        mDisableColor = a.getColor(R.styleable.SButtons_disableColor, Color.WHITE);

        // The colors are copied into fields before the TypedArray is recycled, because it must not
        // be read after recycle.
        a.recycle();
    }

    private void init() {
        //Ensure the button can be clicked and has feedback
        //And it is feasible to listen to Action:Down
        OnClickListener listener = view -> {
            //click response
        };
        // setOnClickListener makes the view clickable, so View.onTouchEvent keeps consuming the
        // gesture and UP or CANCEL reaches the override below to undo the press effect. The call
        // is virtual, so subclasses that override setOnClickListener receive this listener during
        // construction.
        setOnClickListener(listener);
    }

    @Override
    public void setOnLongClickListener(@Nullable OnLongClickListener l) {
        // The wrapper clears the press tint when a long press fires, then defers to the caller's
        // listener; with a null listener it reports the long click as not handled. In SCALE mode
        // the shrink stays until UP or CANCEL.
        OnLongClickListener listener = view -> {
            removeFilter();
            if (l != null) {
                return l.onLongClick(view);
            }
            return false;
        };
        super.setOnLongClickListener(listener);
    }

    /**
     * mEffect is read on every DOWN, UP and CANCEL, so a change applies from the next touch event.
     */
    public void setEffect(Effect effect) {
        mEffect = effect;
    }

    /**
     * Only stored; it is applied at the next touch-down in COLOR mode.
     */
    public void setResponseColor(int responseColor) {
        this.mResponseColor = responseColor;
    }

    public int getResponseColor() {
        return mResponseColor;
    }

    /**
     * Only stored; a button that is already disabled keeps its old tint until setEnabled(false)
     * runs again.
     */
    public void setDisableColor(int disableColor) {
        this.mDisableColor = disableColor;
    }

    public int getDisableColor() {
        return mDisableColor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button gets no press effect, but its events still go through
        // super.onTouchEvent.
        if (isEnabled()) {
            // getAction() is not masked, so a second finger's pointer down or up carries index
            // bits and falls to the default branch.
            final int action = event.getAction();

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (mEffect == Effect.COLOR) {
                        setFilter(mResponseColor);
                    } else {
                        setScaleX(SCALE_SIZE);
                        setScaleY(SCALE_SIZE);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mEffect == Effect.COLOR) {
                        removeFilter();
                    } else {
                        setScaleX(1);
                        setScaleY(1);
                    }
                    break;

                default:
                    break;
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // super runs first, so isEnabled() already reflects the new state; enabling clears any
        // filter, including a press tint.
        super.setEnabled(enabled);
        if (!enabled) {
            setFilter(mDisableColor);
        } else {
            removeFilter();
        }
    }

    private void setFilter(int color) {
        // The image drawable takes precedence; the background is tinted only when no image is set,
        // and with neither the call does nothing.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            // BlendModeColorFilter exists only from API 29, so the other branch uses the
            // PorterDuff overload; MODULATE and MULTIPLY both multiply the channels.
            if (SBuild.isQ()) {
                drawable.setColorFilter(new BlendModeColorFilter(color, BlendMode.MODULATE));
            } else {
                _setColorFilter(drawable, color);
            }
        }
    }

    private void _setColorFilter(Drawable drawable, int color) {
        drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    private void removeFilter() {
        // Looks up the drawable the same way setFilter does, so it clears the filter on the
        // drawable that method tinted.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawable = getBackground();
        }
        if (drawable != null) {
            drawable.clearColorFilter();
        }
    }
}
