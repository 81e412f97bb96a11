/*
 * Slides a view out of its parent past an edge and back by animating its translation, leaving its
 * layout position alone. hide and show both first cancel any running slide or pending hide. Each
 * then either animates one translation axis with an ObjectAnimator or, when the view has no size
 * yet, sets the translation directly. The effect listener hears started and finished only for
 * animated slides that run to their end, never for cancelled slides or direct moves.
 */
package com.velsadex.slib.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

/**
 * A view that can slide out of its parent toward an edge and slide back; implementors delegate
 * to Helper.
 */
public interface SSidePanelInterface {
    /**
     * The edge to slide toward; START and END follow the owner's layout direction.
     */
    enum HideDirection {
        START,
        END,
        TOP,
        BOTTOM,
    }

    void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying);
    void hide(HideDirection direction);
    void show();

    class Helper implements SSidePanelInterface {
        private static final String TAG = "SSidePanelInterface";
        private static final boolean DEBUG = false;

        /**
         * Length of every slide, out and back.
         */
        private static final long DURATION_MS = 300;

        private final View mOwner;
        private SOnEffectPlaying mOnEffectPlaying;
        /**
         * The running slide, or null when none runs, so cancel knows whether there is one to stop.
         */
        private ObjectAnimator mAnimator;
        /**
         * Set while a hide waits for the first layout; cancel removes it so a later show or hide
         * takes over.
         */
        private View.OnLayoutChangeListener mPendingListener;

        /**
         * The view that slides.
         */
        public Helper(View owner) {
            mOwner = owner;
        }

        @Override
        public void setOnPanelEffectPlaying(SOnEffectPlaying onEffectPlaying) {
            mOnEffectPlaying = onEffectPlaying;
        }

        /**
         * Slides the owner out past the given edge of its parent. Before the first layout the
         * owner is moved there without animation once its size is known.
         */
        @Override
        public void hide(HideDirection direction) {
            cancel();
            // A view not yet laid out has zero size, so its hidden offset cannot be worked out
            // yet.
            if (mOwner.getWidth() == 0 && mOwner.getHeight() == 0) {
                mPendingListener = new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                        // Layouts that still give no size are ignored, and the listener waits for
                        // the next one.
                        if (v.getWidth() == 0 && v.getHeight() == 0) return;
                        v.removeOnLayoutChangeListener(this);
                        mPendingListener = null;
                        // Moved directly, without animation and without the effect callbacks.
                        setTranslation(direction, hiddenOffset(direction));
                    }
                };
                mOwner.addOnLayoutChangeListener(mPendingListener);
                return;
            }
            boolean horizontal = direction == HideDirection.START || direction == HideDirection.END;
            // Animates from the current translation, so a hide started during a show goes on from
            // where the view is.
            play(horizontal ? "translationX" : "translationY", hiddenOffset(direction));
        }

        /**
         * Slides the owner back to where its layout put it.
         */
        @Override
        public void show() {
            cancel();
            if (mOwner.getWidth() == 0 && mOwner.getHeight() == 0) {
                // Both axes are reset, which also undoes a hide that an earlier layout already
                // applied directly.
                mOwner.setTranslationX(0f);
                mOwner.setTranslationY(0f);
                return;
            }
            // The axis is read from the translation: a nonzero X means a horizontal hide, and Y is
            // zeroed so only X slides; otherwise Y slides back and X is already 0.
            if (mOwner.getTranslationX() != 0f) {
                mOwner.setTranslationY(0f);
                play("translationX", 0f);
            } else {
                play("translationY", 0f);
            }
        }

        private void cancel() {
            if (mPendingListener != null) {
                mOwner.removeOnLayoutChangeListener(mPendingListener);
                mPendingListener = null;
            }
            if (mAnimator != null) {
                // The end listener is removed first so a cancelled slide does not report finished.
                mAnimator.removeAllListeners();
                mAnimator.cancel();
                mAnimator = null;
            }
        }

        private void setTranslation(HideDirection direction, float offset) {
            if (direction == HideDirection.START || direction == HideDirection.END) {
                mOwner.setTranslationX(offset);
            } else {
                mOwner.setTranslationY(offset);
            }
        }

        /**
         * Translation that puts the owner just outside its parent at the given edge.
         */
        private float hiddenOffset(HideDirection direction) {
            View parent = mOwner.getParent() instanceof ViewGroup ? (View) mOwner.getParent() : null;
            // Without a ViewGroup parent, the owner's own right and bottom are used as the parent
            // width and height.
            int parentW = parent != null ? parent.getWidth() : mOwner.getRight();
            int parentH = parent != null ? parent.getHeight() : mOwner.getBottom();
            boolean rtl = mOwner.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            // START goes left in left-to-right layouts and right in right-to-left ones; END does
            // the reverse.
            boolean toLeft = (direction == HideDirection.START) != rtl;
            switch (direction) {
                case START:
                case END:
                    // Example: in a parent 1080 px wide with the owner from left 0 to right 300,
                    // going left gives −300 so the owner's right edge meets the parent's left
                    // edge, and going right gives 1080 so its left edge meets the parent's right
                    // edge.
                    return toLeft ? -mOwner.getRight() : parentW - mOwner.getLeft();
                case TOP:
                    // Moving up by the bottom coordinate puts the owner's bottom edge at the
                    // parent's top.
                    return -mOwner.getBottom();
                case BOTTOM:
                default:
                    // BOTTOM, and any other value, moves the owner's top edge to the parent's
                    // bottom.
                    return parentH - mOwner.getTop();
            }
        }

        private void play(String property, float to) {
            // Given a single value, the animator starts from the property's current value.
            mAnimator = ObjectAnimator.ofFloat(mOwner, property, to);
            mAnimator.setDuration(DURATION_MS);
            mAnimator.setInterpolator(new DecelerateInterpolator());
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mOnEffectPlaying != null) mOnEffectPlaying.started();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cleared so that a later cancel finds no finished animator to stop.
                    mAnimator = null;
                    log("finished " + property + " " + to);
                    if (mOnEffectPlaying != null) mOnEffectPlaying.finished();
                }
            });
            mAnimator.start();
        }

        private static void log(String msg) {
            if (DEBUG) Log.d(TAG, msg);
        }
    }
}
