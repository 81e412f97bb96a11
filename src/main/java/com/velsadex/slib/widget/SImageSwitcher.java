/*
 * A two-state image button that swaps between the side A and side B images on each click, keeping
 * the state in its own flag. After the swap it notifies the side-changed listener with the new
 * state and then calls the caller's click listener, which is stored rather than installed on the
 * view. When SScreen.isRTL() is true at construction, drawing is mirrored horizontally about the
 * view's center. Programmatic side setters change the image without notifying anyone.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

public class SImageSwitcher extends SImageButton implements SSidePanelInterface {
    private static final String TAG = "SImageSwitcher";
    private static final boolean DEBUG = false;

    private static void log(String log) {
        if (DEBUG) {
            Log.i(TAG, log);
        }
    }

    private int mSideAResId;
    private int mSideBResId;

    /**
     * mOnSideA decides which image is shown; clicks, setToSideA and setToSideB each update it
     * together with the image.
     */
    private boolean mOnSideA;
    private boolean mIsRtl;

    /**
     * Called after each flip. It starts out holding the no-op listener that SImageButton passes to
     * setOnClickListener during construction, because this field has no initializer to overwrite
     * it.
     */
    private OnClickListener        mOnClickListener;
    private OnSideChangedListener mOnSideChangedListener;

    public SImageSwitcher(Context context) {
        this(context, null);
    }

    public SImageSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initStyleable(context, attrs, defStyleAttr);

        init();
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SImageOptions, defStyleAttr, 0);

        mSideAResId = a.getResourceId(R.styleable.SImageOptions_srcSideA, 0);
        mSideBResId = a.getResourceId(R.styleable.SImageOptions_srcSideB, 0);

        a.recycle();
    }

    private void init() {
        // Read once at construction; a later change of direction does not update the mirroring.
        mIsRtl = SScreen.isRTL();

        mOnSideA = true;
        setImageResource(mSideAResId);
        // The view flips first and then notifies, so the side-changed listener sees the new side
        // and the caller's listener runs after it. For example, a click from side A reports
        // sideChanged(false).
        OnClickListener listener = view -> {
            if (mOnSideA) {
                //switch to side B
                mOnSideA = false;
                setImageResource(mSideBResId);
            } else {
                //switch to side A
                mOnSideA = true;
                setImageResource(mSideAResId);
            }
            if (mOnSideChangedListener != null) {
                mOnSideChangedListener.sideChanged(mOnSideA);
            }
            if (mOnClickListener != null) {
                mOnClickListener.onClick(view);
            }
        };
        // super is needed because the override below only stores the listener.
        super.setOnClickListener(listener);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mIsRtl) {
            // Scaling x by -1 about the center mirrors the image: in a 100 px wide view, content
            // at x=10 is drawn at x=90.
            canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
        }
        super.onDraw(canvas);
    }

    /**
     * Stores the id only; the image changes on the next switch to that side.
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

    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        mOnClickListener = l;
    }

    public boolean isOnSideA() {
        return mOnSideA;
    }

    /**
     * Unlike a click, these setters change the side without calling either listener.
     */
    public void setToSideA() {
        mOnSideA = true;
        setImageResource(mSideAResId);
    }

    public void setToSideB() {
        mOnSideA = false;
        setImageResource(mSideBResId);
    }

    public void setOnSideChangedListener(OnSideChangedListener l) {
        mOnSideChangedListener = l;
    }

    public interface OnSideChangedListener {
        void sideChanged(boolean onSideA);
    }

    //SSidePanelInterface
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);
    @Override
    public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        helper.setOnPanelEffectPlaying(onEffectPlaying);
    }

    @Override
    public void hide(SSidePanelInterface.HideDirection direction) {
        helper.hide(direction);
    }

    @Override
    public void show() {
        helper.show();
    }
}
