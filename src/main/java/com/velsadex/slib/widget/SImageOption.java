/*
 * A two-state image button that shows either the side A or the side B image resource. The state
 * and selection logic live in SOptionInterface.Helper, and each side setter also swaps the image.
 * Resource ids come from the SImageOptions attributes. Construction shows side A, and each click
 * calls onClick and then select on the helper. Outside click listeners are swallowed, so this
 * internal listener stays in place.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;

import com.velsadex.slib.R;

public class SImageOption extends SImageButton implements SOptionInterface {
    private static final String TAG = "SImageOption";
    private static final boolean DEBUG = false;

    private static void log(String log) {
        if (DEBUG) {
            Log.i(TAG, log);
        }
    }

    private int mSideAResId;
    private int mSideBResId;

    public SImageOption(Context context) {
        this(context, null);
    }

    public SImageOption(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initStyleable(context, attrs, defStyleAttr);

        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageOptions, defStyleAttr, 0);

        // An absent attribute leaves 0, which is passed as is to setImageResource.
        mSideAResId = a.getResourceId(R.styleable.SImageOptions_srcSideA, 0);
        mSideBResId = a.getResourceId(R.styleable.SImageOptions_srcSideB, 0);

        a.recycle();
    }

    private void init() {
        // mSOptionInterfaceHelper is set by a field initializer, which runs before this
        // constructor body, so the helper already exists here.
        setToSideA();

        // Each click is reported to the helper before the helper is asked to select.
        OnClickListener listener = view -> {
            onClick();
            select();
        };
        // super bypasses the override below, which discards every listener, so this is the only
        // click listener the view keeps. The no-op listener that SImageButton set during
        // construction went to that override and was dropped.
        super.setOnClickListener(listener);
    }

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        //this method is not allowed
    }

    /**
     * Stores the id only; the shown image changes at the next setToSideA, and setSrcSideB likewise
     * waits for setToSideB.
     */
    public void setSrcSideA(int resId) {
        mSideAResId = resId;
    }

    public int getSrcSideA() {
        return mSideAResId;
    }

    public void setSrcSideB(int resId) {
        mSideBResId = resId;
    }

    public int getSrcSideB() {
        return mSideBResId;
    }

    //option interface
    private final SOptionInterface.Helper mSOptionInterfaceHelper = new SOptionInterface.Helper(this);
    @Override
    public boolean isOnSideA() {
        return mSOptionInterfaceHelper.isOnSideA();
    }

    @Override
    public void setToSideA() {
        mSOptionInterfaceHelper.setToSideA();
        setImageResource(mSideAResId);
    }

    @Override
    public void setToSideB() {
        mSOptionInterfaceHelper.setToSideB();
        setImageResource(mSideBResId);
    }

    public void setOnOptionSelected(SOnOptionSelected onOptionSelected) {
        mSOptionInterfaceHelper.setOnOptionSelected(onOptionSelected);
    }

    @Override
    public void select() {
        mSOptionInterfaceHelper.select();
    }

    @Override
    public void onClick() {
        mSOptionInterfaceHelper.onClick();
    }
}
