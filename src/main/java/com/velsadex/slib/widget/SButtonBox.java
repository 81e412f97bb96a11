/*
 * A RelativeLayout that collapses its children onto one anchor child and expands them back, with
 * animation or at once. foldUp slides each non-anchor child by translation onto the anchor's
 * position, optionally spinning it, then hides it. unfold restores the saved visibility and slides
 * the children back to zero translation. showMin and showMax give the same end states with no
 * animation. Enabled states are saved when an animation starts and put back when it ends.
 * Visibility is saved when folding and restored when unfolding, indexed by child position. Side
 * panel hide and show go to a helper.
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
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SButtonBox extends RelativeLayout implements SSidePanelInterface{
    @SuppressWarnings("unused")
    private static final String TAG = "SButtonBox";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;
    @SuppressWarnings("unused")
    private static void log(String str) {if(DEBUG) Log.d(TAG, str);}

    /**
     * Animation length in milliseconds, used whenever setup gets a duration of zero or less.
     */
    private static final int DEFAULT_ANIM_DURATION = 500;

    /**
     * Child that stays visible while folded and that the other children move onto; it becomes the
     * first child if still null when any fold or show method runs.
     */
    private View mAnchorView;
    /**
     * True only after a fold animation ends or showMin runs, so it still reads false while foldUp
     * is animating.
     */
    private boolean mFolded = false;
    /**
     * When true, no translationY animator is made, so children move only along X; mVerticalOnly
     * likewise suppresses X, and with both set only the optional spin plays.
     */
    private boolean mHorizontalOnly;
    private boolean mVerticalOnly;
    private boolean mSpinning;
    private AnimatorSet mAnimatorSet;
    /**
     * Per-child enabled flags captured when an animation starts, indexed by child position.
     */
    private List<Boolean> mEnabledList;
    /**
     * Per-child visibility captured when folding, read back by unfold and showMax; null until the
     * first fold.
     */
    private List<Boolean> mVisibleList;
    private SOnEffectPlaying mOnEffectPlaying;
    private int mDuration;

    public SButtonBox(Context context) {
        this(context, null);
    }

    public SButtonBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SButtonBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SButtonBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        mFolded = false;
        mDuration = DEFAULT_ANIM_DURATION;
    }

    /**
     * Configures the anchor, the axis limits, the spin and the duration before folding; a duration
     * of zero or less falls back to 500 ms.
     */
    public void setup(View anchorView, boolean horizontalOnly, boolean verticalOnly, boolean spinning, int duration) {
        mAnchorView = anchorView;
        mHorizontalOnly = horizontalOnly;
        mVerticalOnly = verticalOnly;
        mSpinning = spinning;
        if(duration > 0) mDuration = duration;
        else mDuration = DEFAULT_ANIM_DURATION;
    }

    public boolean isFolded() {
        return mFolded;
    }

    public void setOnEffectPlaying(SOnEffectPlaying onEffectPlaying) {
        mOnEffectPlaying = onEffectPlaying;
    }

    public void setHorizontalOnly(boolean horizontalOnly) {
        mHorizontalOnly = horizontalOnly;
    }

    public void setVerticalOnly(boolean verticalOnly) {
        mVerticalOnly = verticalOnly;
    }

    /**
     * Restores enabled flags by child index; children past the end of the list, or every child
     * when the list is null, end up enabled.
     */
    private void setEnabledByList() {
        for(int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if(mEnabledList != null && i < mEnabledList.size()) {
                view.setEnabled(mEnabledList.get(i));
            } else view.setEnabled(true);
        }
    }

    public void foldUp() {
        //with one child or less there is nothing to animate
        if(getChildCount() <= 1) {
            showMin();
            return;
        }

        // bringToFront moves the anchor to the last child index, so the per-index lists below are
        // built after this reorder.
        if(mAnchorView == null) mAnchorView = getChildAt(0);

        //set anchorView on top
        mAnchorView.bringToFront();

        //stop last animation
        if(mAnimatorSet != null) {
            // Cancelling a running set also fires its end listener, so an interrupted unfold first
            // finishes its bookkeeping before this fold begins.
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimatorSet = new AnimatorSet();

        mEnabledList = new ArrayList<Boolean>();
        Collection<Animator> items = new ArrayList<Animator>();

        final float anchorX = mAnchorView.getX();
        final float anchorY = mAnchorView.getY();
        for(int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);

            mEnabledList.add(view.isEnabled());
            // Children stay disabled for the whole animation; the end listener re-enables them
            // from mEnabledList.
            view.setEnabled(false);

            // getX is left plus translation, so this translation lands the child exactly on the
            // anchor: anchor at x 0 and a child with left 200 gives dx -200.
            float dx = anchorX - view.getLeft();
            float dy = anchorY - view.getTop();

            if(view != mAnchorView) {
                if(!mVerticalOnly) {
                    ObjectAnimator objectAnimator = new ObjectAnimator();
                    objectAnimator.setTarget(view);
                    objectAnimator.setPropertyName("translationX");
                    objectAnimator.setFloatValues(view.getTranslationX(), dx);
                    items.add(objectAnimator);
                }
                if(!mHorizontalOnly) {
                    ObjectAnimator objectAnimator = new ObjectAnimator();
                    objectAnimator.setTarget(view);
                    objectAnimator.setPropertyName("translationY");
                    objectAnimator.setFloatValues(view.getTranslationY(), dy);
                    items.add(objectAnimator);
                }
                if(mSpinning) {
                    ObjectAnimator objectAnimator = new ObjectAnimator();
                    objectAnimator.setTarget(view);
                    objectAnimator.setPropertyName("rotation");
                    // Two full turns, from 0 to 720 degrees.
                    objectAnimator.setFloatValues(0, 360 * 2);
                    items.add(objectAnimator);
                }
            }
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Visibility is recorded only on the first fold, so folding again while already
                // folded does not overwrite the saved states with the all-hidden ones.
                boolean record = !mFolded;
                mFolded = true;

                if(record) mVisibleList = new ArrayList<Boolean>();
                for(int i = 0; i < getChildCount(); ++i) {
                    View view = getChildAt(i);

                    if(record) mVisibleList.add(view.getVisibility() == View.VISIBLE);

                    if(view == mAnchorView) view.setVisibility(View.VISIBLE);
                    else view.setVisibility(View.INVISIBLE);
                }

                setEnabledByList();
                if(mOnEffectPlaying != null) mOnEffectPlaying.finished();
            }
        });
        mAnimatorSet.playTogether(items);
        mAnimatorSet.start();
    }

    public void unfold() {
        //with one child or less there is nothing to animate
        if(getChildCount() <= 1) {
            showMax();
            return;
        }

        if(mAnchorView == null) mAnchorView = getChildAt(0);

        //set anchorView on top
        mAnchorView.bringToFront();

        //stop last animation
        if(mAnimatorSet != null) {
            // If a fold is still running, cancelling it runs its end listener, which hides the
            // children; the visibility pass below then shows them again.
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        mAnimatorSet = new AnimatorSet();

        mEnabledList = new ArrayList<Boolean>();
        Collection<Animator> items = new ArrayList<Animator>();
        for(int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);

            mEnabledList.add(view.isEnabled());
            view.setEnabled(false);

            // Visibility is restored before the animation starts so the children are seen sliding
            // out; any index with no saved entry becomes visible.
            if(mVisibleList != null && i < mVisibleList.size()) {
                boolean visible = mVisibleList.get(i);
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            } else view.setVisibility(View.VISIBLE); //default

            if(view != mAnchorView) {
                if(!mVerticalOnly) {
                    ObjectAnimator objectAnimator = new ObjectAnimator();
                    objectAnimator.setTarget(view);
                    objectAnimator.setPropertyName("translationX");
                    objectAnimator.setFloatValues(view.getTranslationX(), 0);
                    items.add(objectAnimator);
                }
                if(!mHorizontalOnly) {
                    ObjectAnimator objectAnimator = new ObjectAnimator();
                    objectAnimator.setTarget(view);
                    objectAnimator.setPropertyName("translationY");
                    objectAnimator.setFloatValues(view.getTranslationY(), 0);
                    items.add(objectAnimator);
                }
                if(mSpinning) {
                    ObjectAnimator objectAnimator = new ObjectAnimator();
                    objectAnimator.setTarget(view);
                    objectAnimator.setPropertyName("rotation");
                    // Spins back from 720 to 0, reversing the fold's turns.
                    objectAnimator.setFloatValues(360 * 2, 0);
                    items.add(objectAnimator);
                }
            }
        }
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(mDuration);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                mFolded = false;
                setEnabledByList();

                if(mOnEffectPlaying != null) mOnEffectPlaying.finished();
            }
        });
        mAnimatorSet.playTogether(items);
        mAnimatorSet.start();
    }

    /**
     * Jumps to the folded layout with no animation, no spin and no change to the enabled state;
     * unlike the fold animation it records visibility again on every call.
     */
    public void showMin() {
        if(getChildCount() == 0) return;

        //stop last animation
        if(mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        if(mAnchorView == null) mAnchorView = getChildAt(0);

        mVisibleList = new ArrayList<Boolean>();
        final float anchorX = mAnchorView.getX();
        final float anchorY = mAnchorView.getY();

        mFolded = true;

        // The anchor's own dx and dy are zero, but it is skipped anyway and forced visible.
        for(int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);

            float dx = anchorX - view.getLeft();
            float dy = anchorY - view.getTop();

            mVisibleList.add(view.getVisibility() == View.VISIBLE);
            if(view != mAnchorView) {
                if(!mVerticalOnly) view.setTranslationX(dx);
                if(!mHorizontalOnly) view.setTranslationY(dy);
                view.setVisibility(View.INVISIBLE);
            } else view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Jumps to the unfolded layout: it restores saved visibility and clears translation on the
     * axes in use, leaving rotation as it is.
     */
    public void showMax() {
        if(getChildCount() == 0) return;

        //stop last animation
        if(mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        if(mAnchorView == null) mAnchorView = getChildAt(0);

        mFolded = false;

        for(int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);

            if(mVisibleList != null && i < mVisibleList.size()) {
                boolean visible = mVisibleList.get(i);
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            } else view.setVisibility(View.VISIBLE); //default

            if(view != mAnchorView) {
                if(!mVerticalOnly) view.setTranslationX(0);
                if(!mHorizontalOnly) view.setTranslationY(0);
            }
        }
    }

    /**
     * Sets a child's visibility and keeps the saved record in step, so a later unfold or showMax
     * respects it; anything other than VISIBLE, GONE included, is stored as false and comes back
     * as INVISIBLE.
     */
    public void setVisibility(View child, int visibility) {
        for(int i = 0; i < getChildCount(); ++i) {
            View view = getChildAt(i);
            if(view == child) {
                // With no record yet, or an index past its end, only the view itself changes.
                if(mVisibleList != null && i < mVisibleList.size()) {
                    boolean visible = visibility == View.VISIBLE;
                    mVisibleList.set(i, visible);
                }
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so the helper exists by the time init
     * runs; the three side-panel methods below hand their work straight to it.
     */
    SSidePanelInterface.Helper helper = new SSidePanelInterface.Helper(this);
    @Override
    public void setOnPanelEffectPlaying(final SOnEffectPlaying onEffectPlaying) {helper.setOnPanelEffectPlaying(onEffectPlaying);}
    @Override
    public void hide(HideDirection direction) {helper.hide(direction);}
    @Override
    public void show() {helper.show();}
}
