/*
 * Shows a bar that slides in sideways, dismisses itself after a countdown or when the bar is
 * tapped, slides back out and then reports onDismiss to an EventHandler. init inflates the layout,
 * and the bar is normally wired on the first layout with a nonzero width, so mBar stays null until
 * then and the slide methods do nothing. show() starts both the countdown on mHandler and the
 * slide-in. dismiss() and release() stop both, and dismiss() then hands over to slideOut(), whose
 * end listener hides the view and calls the handler. mHandler and mAnimatorSet are shared by these
 * calls, with null meaning no countdown or no animation is running.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public class SAdNotifyBar extends LinearLayout {
    private static final String TAG = "SAdNotifyBar";
    private static final boolean DEBUG = false;
    private static void log(String s) {if (DEBUG) {Log.v(TAG, s);}}

    public interface EventHandler {
        void onDismiss(boolean toUpgrade);
    }

    /**
     * Delay in milliseconds between show() and the automatic dismiss(), that is 1.8 seconds.
     */
    private static final int AUTO_DISMISS_TIME = 1800;

    /**
     * Holds the pending countdown; null means none is scheduled, which setupViews also reads as
     * "show() has not run yet".
     */
    private SHandler mHandler;

    private View mBar;
    private EventHandler mEventHandler;
    private AnimatorSet mAnimatorSet;
    private boolean mIsRtl;

    /**
     * Set while the view has no width yet, so setupViews runs once from the layout listener
     * instead of from the constructor.
     */
    private boolean mLayoutPending;
    private boolean mToUpgrade = false;

    public SAdNotifyBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SAdNotifyBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SAdNotifyBar(Context context) {
        this(context, null);
    }

    public SAdNotifyBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mIsRtl = SScreen.isRTL();
        inflate(getContext(), R.layout.slib_lay_ad_notify_bar, this);
        // A view being constructed normally has width 0, so in practice the listener below does
        // the setup on the first layout pass.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // mLayoutPending makes this a one-time setup, even though the listener stays
            // registered and fires on every later layout change.
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        // Starts hidden unless show() already ran; only show() makes the bar visible.
        if (mHandler == null) setVisibility(INVISIBLE);
        updateBg();
        updateBar();
    }

    private void updateBg() {
        View bg = findViewById(R.id.slib_anb_lay_body);
        // Consume clicks on the background so they don't reach views below
        bg.setOnClickListener(v -> {
        });
    }

    private void updateBar() {
        mBar = findViewById(R.id.slib_anb_lay_bar);
        mBar.setOnClickListener(v -> dismiss());
    }

    /**
     * Stops the countdown and any animation and hides the view at once, without sliding.
     * Cancelling an Animator runs its end listener immediately, so a slide-out in progress still
     * reports onDismiss here.
     */
    public void release() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCountdownRunnable);
            mHandler = null;
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        setVisibility(INVISIBLE);
    }

    private void slideIn() {
        if (mBar == null) return;

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animatorCollection = new ArrayList<>();

        ObjectAnimator objectAnimItemX = new ObjectAnimator();
        objectAnimItemX.setTarget(mBar);
        objectAnimItemX.setPropertyName("translationX");
        // The start offset is the bar's own width, positive in left-to-right layouts and negative
        // for right-to-left; a 300 px bar in LTR moves from 300 to 0.
        float fDx = mIsRtl ? -mBar.getWidth() : mBar.getWidth();
        objectAnimItemX.setFloatValues(fDx, 0f);
        animatorCollection.add(objectAnimItemX);

        mAnimatorSet.setInterpolator(new AccelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(500);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // cancel() also calls onAnimationEnd, so a bar cut off mid-slide is put back at
                // offset 0 before dismiss() starts slideOut from there.
                mBar.setTranslationX(0);
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(animatorCollection);
        mAnimatorSet.start();
    }

    private void slideOut() {
        if (mBar == null) return;

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animatorCollection = new ArrayList<>();

        ObjectAnimator objectAnimItemX = new ObjectAnimator();
        objectAnimItemX.setTarget(mBar);
        objectAnimItemX.setPropertyName("translationX");
        float fDx = mIsRtl ? -mBar.getWidth() : mBar.getWidth();
        // Mirror of slideIn: from 0 to the same signed width, over 300 ms with deceleration.
        objectAnimItemX.setFloatValues(0f, fDx);
        animatorCollection.add(objectAnimItemX);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Hiding the view and calling the handler only here means the callback comes after
                // the bar has left, or at once when the slide is cancelled.
                setVisibility(View.INVISIBLE);
                if (mEventHandler != null) mEventHandler.onDismiss(mToUpgrade);
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(animatorCollection);
        mAnimatorSet.start();
    }

    public void show(EventHandler handler) {
        mEventHandler = handler;

        // Replacing the handler restarts the countdown, so calling show() again gives the bar a
        // full 1.8 seconds from the latest call.
        if (mHandler != null) {
            mHandler.removeCallbacks(mCountdownRunnable);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mCountdownRunnable, AUTO_DISMISS_TIME);

        // cancel() runs the old set's end listener synchronously; for a slide-out that listener
        // hides the view and reports onDismiss, which is why VISIBLE is set only after it.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        setVisibility(VISIBLE);
        // Before the first layout mBar is null, so the view is made visible without a slide-in;
        // setupViews then leaves it visible because mHandler is set.
        if (mBar == null) return;
        slideIn();
    }

    /**
     * Field initialisers run before the constructor body, so this runnable exists before init()
     * and before any show().
     */
    private final Runnable mCountdownRunnable = this::dismiss;

    /**
     * Reached from a tap on the bar or from the countdown. The countdown is dropped first, so a
     * tap and a pending timeout do not both start slideOut.
     */
    public void dismiss() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mCountdownRunnable);
            mHandler = null;
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        if (mBar == null) return;
        slideOut();
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

}
