/*
 * Shows a tip label for a set time and then hides it. show cancels any pending hide and fade,
 * makes the view visible, fades it in with the view animator when asked, and posts mHideRunnable
 * on mHandler. When that runnable runs, endEffect hides the view and the listener's finished is
 * called. hide and release remove the posted runnable first, so the listener hears only ends that
 * come from the timer.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.velsadex.slib.core.SHandler;

/**
 * Transient tip label: show() fades it in, keeps it for the given time, then hides it and tells
 * the listener set with setOnEffectFinished.
 */
public class STipTextView extends AppCompatTextView {
    private static final String TAG = "STipTextView";
    private static final boolean DEBUG = false;

    /**
     * Mode of show(): fade in, stay, then hide. It is the only mode the callers use.
     */
    private static final int MODE_FADE_IN = 1;
    /**
     * Fade length; durationMs is counted from show, so the fade is part of the time the tip is
     * shown.
     */
    private static final long FADE_IN_MS = 200;

    private final SHandler mHandler = new SHandler();
    private SOnEffectPlaying mOnEffectFinished;

    /**
     * Posted by show on mHandler to run after durationMs.
     */
    private final Runnable mHideRunnable = () -> {
        endEffect();
        log("finished");
        if (mOnEffectFinished != null) mOnEffectFinished.finished();
    };

    public STipTextView(Context context) {
        super(context);
    }

    public STipTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STipTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Shows the tip for durationMs, counted from this call; a show() while showing starts the
     * time again. The listener's finished() runs when the time is up, not after hide().
     */
    public void show(int mode, int durationMs) {
        mHandler.removeCallbacks(mHideRunnable);
        // Stops a running fade so that the new one starts cleanly from alpha 0.
        animate().cancel();
        setVisibility(VISIBLE);
        if (mode == MODE_FADE_IN) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_IN_MS);
        } else {
            // Any other mode shows the tip at full alpha with no fade.
            setAlpha(1f);
        }
        // A negative time is treated as 0, so the tip hides as soon as the handler runs the
        // runnable.
        mHandler.postDelayed(mHideRunnable, Math.max(durationMs, 0));
    }

    public void setOnEffectFinished(SOnEffectPlaying l) {
        mOnEffectFinished = l;
    }

    /**
     * Hides the tip at once and drops the pending end; the listener is not called.
     */
    public void hide() {
        mHandler.removeCallbacks(mHideRunnable);
        endEffect();
    }

    /**
     * Stops the timer and the animation and hides the tip (for onPause / onDestroy); the listener
     * is not called.
     */
    public void release() {
        hide();
    }

    private void endEffect() {
        // A fade still running is stopped so it cannot change alpha after the hide.
        animate().cancel();
        setAlpha(1f);
        // INVISIBLE keeps the tip's space in the layout, so the views around it do not move.
        setVisibility(INVISIBLE);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
