/*
 * Shows a short text that rises and fades, as a two-stage animation that starts each time text is
 * set through the String overload of setText. floatUp moves the view up by the pitch while fading
 * it in, and its end listener starts fadeOut. fadeOut fades the view out while growing it to 1.5
 * times, then hides it, restores the scale and calls the finished callback. Both stages share
 * mAnimatorSet, so a new setText cancels whichever stage is running and restarts from floatUp.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public class SBonusView extends AppCompatTextView {
    private static final String TAG = "SBonusView";
    static final boolean DEBUG = false;

    public static final float DEFAULT_PITCH = 30.0f;
    /**
     * Pitch in pixels that floatUp moves the view up by. The starting value 30 is used as it
     * stands; only a value at or below zero is replaced by SScreen.dpToPx(DEFAULT_PITCH).
     */
    private float mPitch = DEFAULT_PITCH;

    /**
     * Holds the stage now running, or null once fadeOut has ended; effect() reads it to decide
     * whether a chain must be stopped.
     */
    private AnimatorSet mAnimatorSet;
    private SOnEffectPlaying mOnEffectPlaying;

    public SBonusView(Context context) {
        this(context, null, 0);
    }

    public SBonusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBonusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setVisibility(View.INVISIBLE);
        SScreen.load(getContext());
    }

    /**
     * Only calls whose argument has the static type String reach this overload. setText with
     * another CharSequence or a resource id goes to TextView without showing the view or starting
     * the effect.
     */
    public void setText(String text) {
        super.setText(text);
        setVisibility(View.VISIBLE);
        effect();
    }

    public void setPitch(float pitch) {
        mPitch = pitch;
    }

    private void effect() {
        if (mAnimatorSet != null) {
            // Listeners are removed before cancel, so a cancelled floatUp does not chain into
            // fadeOut and a cancelled fadeOut does not hide the view or report finished.
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
            // Scale is reset because an interrupted fadeOut can leave it anywhere between 1 and
            // 1.5, and floatUp does not animate scale.
            setScaleX(1);
            setScaleY(1);
        }

        floatUp();
    }

    private void floatUp() {
        mAnimatorSet = new AnimatorSet();

        Collection<Animator> collection = new ArrayList<>();
        ObjectAnimator objectAnim;

        //transY
        objectAnim = new ObjectAnimator();
        objectAnim.setTarget(this);
        objectAnim.setPropertyName("translationY");
        // The replaced value is stored in mPitch, so every later run also uses the converted
        // pitch.
        if (mPitch <= 0) {
            mPitch = SScreen.dpToPx(DEFAULT_PITCH);
        }
        // The end point is clamped at the parent's top edge. Example: getTop() 20 and pitch 30 give
        // tg 0, so the view moves by -20, not -30.
        float tg = getTop() - mPitch;
        if (tg < 0) tg = 0;
        // translationY is relative to the laid-out position, so the target is an offset from
        // getTop(), not an absolute y.
        objectAnim.setFloatValues(0.f, tg - getTop());
        collection.add(objectAnim);

        //alpha
        objectAnim = new ObjectAnimator();
        objectAnim.setTarget(this);
        objectAnim.setPropertyName("alpha");
        // Alpha jumps to 0.2 at the start, which also recovers a view that an interrupted fadeOut
        // left at a lower alpha.
        objectAnim.setFloatValues(0.2f, 1.f);
        collection.add(objectAnim);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(600);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (DEBUG) log("floatUp end");
                // Chains the second stage. effect() removes this listener before cancelling,
                // since onAnimationEnd follows cancel.
                fadeOut();
            }
        });
        mAnimatorSet.playTogether(collection);
        mAnimatorSet.start();
    }

    private void fadeOut() {
        // Overwrites the finished floatUp set in the shared field, so effect() can cancel this
        // stage too.
        mAnimatorSet = new AnimatorSet();

        Collection<Animator> collection = new ArrayList<>();
        ObjectAnimator objectAnim;

        //alpha
        objectAnim = new ObjectAnimator();
        objectAnim.setTarget(this);
        objectAnim.setPropertyName("alpha");
        objectAnim.setFloatValues(1f, 0f);
        collection.add(objectAnim);

        //scaleX
        objectAnim = new ObjectAnimator();
        objectAnim.setTarget(this);
        objectAnim.setPropertyName("scaleX");
        objectAnim.setFloatValues(1f, 1.5f);
        collection.add(objectAnim);

        //scaleY
        objectAnim = new ObjectAnimator();
        objectAnim.setTarget(this);
        objectAnim.setPropertyName("scaleY");
        objectAnim.setFloatValues(1f, 1.5f);
        collection.add(objectAnim);

        mAnimatorSet.setInterpolator(new AccelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(800);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (DEBUG) log("fadeOut end");
                setVisibility(View.INVISIBLE);
                setScaleX(1);
                setScaleY(1);
                // The finished callback runs after every fadeOut that is not cancelled by a
                // new effect.
                if (mOnEffectPlaying != null)
                    mOnEffectPlaying.finished();
                // Clearing the field marks the chain as done, so the next effect() skips the
                // cancel and the scale reset.
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(collection);
        mAnimatorSet.start();
    }

    /**
     * Only one callback is kept; a later call replaces it, and null stops the report.
     */
    public void setOnFinished(SOnEffectPlaying onEffectPlaying) {
        mOnEffectPlaying = onEffectPlaying;
    }

    private static void log(String msg) {
    }
}
