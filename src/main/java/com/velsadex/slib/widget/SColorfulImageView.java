/*
 * Shows a bitmap that SPaintHelper.replaceColor builds from a foreground resource id, a color and
 * a background resource id. All three come from XML attributes at construction, and the bitmap is
 * rebuilt whenever setup or setColor changes any of them. Side-panel calls (listener, hide, show)
 * are all passed on to one SSidePanelInterface.Helper bound to this view.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.graphics.SPaintHelper;

public class SColorfulImageView extends AppCompatImageView implements SSidePanelInterface {
    private static final String TAG = "SColorfulImageView";
    private static final boolean DEBUG = false;

    private int mSrcResIdFg;
    private int mSrcResIdBg;
    private int mColor;

    /**
     * Helper bound to this view; it carries out the SSidePanelInterface calls below. It is
     * package-visible, not private.
     */
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);
    private SPaintHelper mSPaintHelper;

    public SColorfulImageView(Context context) {
        this(context, null);
    }

    public SColorfulImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SColorfulImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The order matters: initStyleable fills the resource ids and color that init needs to
        // build the first bitmap.
        initStyleable(context, attrs, defStyle);
        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SColorfulImageView, defStyle, 0);
        // A missing foreground or background attribute leaves its resource id at 0, which is
        // passed on to replaceColor unchanged.
        mSrcResIdFg = typedArray.getResourceId(R.styleable.SColorfulImageView_srcForeground, 0);
        // With no color attribute the tint falls back to light gray.
        mColor = typedArray.getColor(R.styleable.SColorfulImageView_color, Color.LTGRAY);
        mSrcResIdBg = typedArray.getResourceId(R.styleable.SColorfulImageView_srcBackground, 0);
        typedArray.recycle();
    }

    private void init() {
        mSPaintHelper = new SPaintHelper(getContext());
        setImageBitmap(mSPaintHelper.replaceColor(mSrcResIdFg, mColor, mSrcResIdBg));
    }

    /**
     * Only the two resource ids change; the current color is kept and the bitmap is rebuilt at
     * once.
     */
    public void setup(int srcResIdFg, int srcResIdBg) {
        mSrcResIdFg = srcResIdFg;
        mSrcResIdBg = srcResIdBg;
        setImageBitmap(mSPaintHelper.replaceColor(mSrcResIdFg, mColor, mSrcResIdBg));
    }

    /**
     * The resource ids are kept; the bitmap is rebuilt right away with the new color.
     */
    public void setColor(int color) {
        mColor = color;
        setImageBitmap(mSPaintHelper.replaceColor(mSrcResIdFg, mColor, mSrcResIdBg));
    }

    public int getColor() {
        return mColor;
    }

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

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
