/*
 * Converts a stream of MotionEvents into swipe, click, double-click, hold and pinch callbacks.
 * onTouchEvent updates finger positions and a click state machine. Two posted runnables advance
 * the same mClickEventStatus when their delays run out: one runs the press timers and one reports
 * a pending single click. Pinch reports the ratio of the current finger distance to the starting
 * distance, and swipe reads the velocity at release. The nested Helper attaches a detector to a
 * View, turns pinch ratios into a clamped cumulative scale and animates a double-click zoom
 * toggle.
 */
package com.velsadex.slib.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SGeometry;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SOnEffectPlaying;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Tracks one gesture at a time. Most fields reset on DOWN, UP or CANCEL, but an UP can leave
 * mClickEventStatus at CLICK_HAPPENED, so the next DOWN can become a double click.
 */
public class SGestureDetector {
    private static final String TAG = "SGestureDetector";
    private static final boolean DEBUG = false;

    public enum SwipeDirection {
        NONE, UP, DOWN, LEFT, RIGHT
    }
    public interface OnBasicGestureListener {
        void onSwipe(SwipeDirection dirX, SwipeDirection dirY);
        void onClicked(float x, float y);
        void onDoubleClicked(float x, float y);
        void onPinched(float scale, float x1, float y1, float x2, float y2);
    }
    public interface OnExtGestureListener {
        boolean onHoldMove(float x, float y);
        void onHoldStart(float x, float y);
        void onHoldEnd();
        void onPinchStart();
        void onPinchEnd();
    }

    private OnBasicGestureListener mOnBasicGestureListener;
    private OnExtGestureListener mOnExtGestureListener;
    private SHandler mHandler;
    private SHandler mHandlerClick;

    /**
     * DOWN waits on the first timer and CHECK_HOLD waits on the hold timer. HOLD_HAPPENED means
     * onHoldStart was sent. CLICK_HAPPENED is a quick release waiting for a second press or the
     * click timer, and DOWN_DOUBLE is that second press. BIZARRE blocks click, double-click and
     * hold until the next DOWN.
     */
    private enum ClickEventStatus {
        IDLE, DOWN, CHECK_HOLD, HOLD_HAPPENED, CLICK_HAPPENED, DOWN_DOUBLE, BIZARRE
    }

    /**
     * Window in ms after a quick release during which a new DOWN becomes DOWN_DOUBLE instead of
     * letting the pending click be reported.
     */
    private static final int CLICK_DELAY_MAX = 150;
    /**
     * With double-click on, the delay in ms from the first DOWN before the press moves to
     * CHECK_HOLD. A release before it is a tap candidate; a release after it reports onClicked at
     * once.
     */
    private static final int DOUBLE_CLICK_DELAY_MAX = 400;
    /**
     * Default hold delay, counted from entering CHECK_HOLD, so with double-click on a hold starts
     * about 400 + 2000 = 2400 ms after DOWN.
     */
    private static final int HOLD_DELAY_MIN = 2000;
    /**
     * First timer when double-click is off, capped by mHoldCheckDelay; with the default hold delay
     * a hold starts at 80 + 2000 = 2080 ms.
     */
    private static final int BASIC_DOWN_DELAY = 80;
    /**
     * In pixels per second, because ACTION_UP computes velocity with units of 1000; each axis is
     * compared on its own.
     */
    private static final float SWIPE_MIN_SPEED = 21f;
    /**
     * Smallest change from the last reported pinch ratio that fires onPinched again, which filters
     * out jitter.
     */
    private static final float PINCH_SCALE_TOLERANCE = 0.005f;
    /**
     * Radius in pixels, converted from 4 dp once when the class loads, that a single finger may
     * drift from its DOWN point and still count as a tap or hold.
     */
    private static final float MOVE_DISTANCE_TOLERANCE = SScreen.dpToPx(4f);

    /**
     * Obtained on each DOWN and recycled on UP or CANCEL; null between gestures, which is why MOVE
     * and UP check it.
     */
    private VelocityTracker mVt;

    /**
     * Latest positions of pointers 0 and 1, refreshed at the top of every event. Slot 1 is written
     * only while two or more pointers are down, so it can hold an old value otherwise.
     */
    private final PointF[] mFingerAtPoints = new PointF[]{new PointF(), new PointF()};
    /**
     * Where the first finger landed. Move tolerance is measured from here, and click and
     * double-click report these coordinates, not the release point.
     */
    private final PointF mDownAtPoint = new PointF();
    private ClickEventStatus mClickEventStatus = ClickEventStatus.IDLE;
    private boolean mPinchDetected = false;

    /**
     * Returns true for pointer down and up and for moves while multi-touched; during a hold it
     * returns whatever onHoldMove returns. Every other path returns false.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerCount = event.getPointerCount();
        if (DEBUG) log("onTouchEvent " + event.getActionMasked() + ", " + pointerIndex + ", " + pointerCount);
        // Value from before this event, since the block below may set the flag; MOVE compares the
        // two to spot the switch to multi-touch.
        boolean multiTouched = mMultiTouched;

        if (pointerCount >= 2) {
            mFingerAtPoints[0].set(event.getX(0), event.getY(0));
            mFingerAtPoints[1].set(event.getX(1), event.getY(1));
            mMultiTouched = true;
        } else if (pointerCount == 1) {
            mFingerAtPoints[0].set(event.getX(), event.getY());
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mVt = VelocityTracker.obtain();
                mVt.clear();
                mDownAtPoint.set(mFingerAtPoints[0].x, mFingerAtPoints[0].y);

                mMultiTouched = false;
                mPinchDetected = false;
                if (DEBUG) log("ACTION_DOWN " + mClickEventStatus);
                // A DOWN in CLICK_HAPPENED is a second press inside the click window. No new timer
                // is posted, so the timer from the first press still moves this press to
                // CHECK_HOLD. Example: down at 0, up at 100, down at 200, up at 450; the timer
                // fires at 400, and the release reports onClicked, not onDoubleClicked.
                if (mClickEventStatus == ClickEventStatus.CLICK_HAPPENED) {
                    mClickEventStatus = ClickEventStatus.DOWN_DOUBLE;
                } else {
                    mClickEventStatus = ClickEventStatus.DOWN;
                    if (mDoubleClickEnabled) {
                        startDelayProcess(DOUBLE_CLICK_DELAY_MAX);
                    } else {
                        // Example: with a hold delay of 50 the first timer also uses 50 rather
                        // than 80.
                        int min = BASIC_DOWN_DELAY;
                        if (min > mHoldCheckDelay) {
                            min = mHoldCheckDelay;
                        }
                        startDelayProcess(min);
                    }
                }
                // Drops a pending single-click report, which is how a second press within 150 ms
                // suppresses the first click.
                releaseClickDelay();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (DEBUG) log("ACTION_POINTER_DOWN " + pointerIndex);
                // Index 1 is the second finger, which starts a pinch from the current two points.
                // A third or later finger ends the pinch, and a new pointer at index 0 does
                // neither.
                if (pointerIndex == 1) {
                    pinchInit();
                } else if (pointerIndex > 1) {
                    pinchEndIfNecessary();
                }
                // Any extra finger stops the press timer and rules out taps and holds for the rest
                // of the gesture.
                releaseDelayProcess();
                mClickEventStatus = ClickEventStatus.BIZARRE; //never need click,double-click,hold, any more!
                mMultiTouched = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Samples are added only on MOVE, so the velocity at UP comes from the move
                // history alone.
                if (mVt != null) {
                    mVt.addMovement(event);
                }
                if (mMultiTouched) {
                    // Covers a move that already has two pointers when no earlier event of this
                    // gesture had. A normal POINTER_DOWN sets the flag first, so this branch is
                    // skipped then.
                    if (!multiTouched) { //from 1-point touched to multi-touched, re-init
                        pinchInit();
                    }
                    if (DEBUG) log("ACTION_MOVE mPinchDetected " + mPinchDetected);
                    if (mPinchDetected) { //detecting pinch
                        // Example: fingers that started 200 px apart and are now 250 px apart give
                        // 1.25.
                        float scale = (float) (SGeometry.distance(mFingerAtPoints[0], mFingerAtPoints[1])
                                / mPinchInitDistance);
                        if (Math.abs(scale - mPinchPrevScale) > PINCH_SCALE_TOLERANCE) {
                            if (mOnBasicGestureListener != null) {
                                mOnBasicGestureListener.onPinched(scale, mFingerAtPoints[0].x, mFingerAtPoints[0].y,
                                        mFingerAtPoints[1].x, mFingerAtPoints[1].y);
                            }
                            mPinchPrevScale = scale;
                        }
                    }
                    return true;
                } else { //still one-point touched
                    if (mClickEventStatus == ClickEventStatus.DOWN || mClickEventStatus == ClickEventStatus.DOWN_DOUBLE || mClickEventStatus == ClickEventStatus.CHECK_HOLD) {
                        // Drift is measured from the DOWN point, so slow creeping past 4 dp also
                        // cancels the tap and the hold.
                        if (SGeometry.distance(mDownAtPoint, mFingerAtPoints[0]) > MOVE_DISTANCE_TOLERANCE) { //touch moved too far, can't be the "click" event
                            releaseDelayProcess();
                            mClickEventStatus = ClickEventStatus.BIZARRE; //never need click,double-click,hold, any more!
                        }
                    } else if (mClickEventStatus == ClickEventStatus.HOLD_HAPPENED && mOnExtGestureListener != null) {
                        // During a hold every move goes to onHoldMove, and its return value
                        // becomes this method's result.
                        return mOnExtGestureListener.onHoldMove(mFingerAtPoints[0].x, mFingerAtPoints[0].y);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (DEBUG) log("ACTION_POINTER_UP " + pointerIndex);
                // Lifting either of the first two fingers ends the pinch. mMultiTouched stays set,
                // so the finger left down can't become a tap before ACTION_UP.
                if (pointerIndex == 0 || pointerIndex == 1) {
                    pinchEndIfNecessary();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (DEBUG) log("ACTION_UP " + pointerIndex);
                if (mVt != null) {
                    // Example: velocityX of 30 px/s and velocityY of -5 px/s give RIGHT and NONE,
                    // and onSwipe fires. This check ignores click state, so a quick flick at the
                    // end of a tap can send onSwipe and then a click.
                    mVt.computeCurrentVelocity(1000);
                    float velocityX = mVt.getXVelocity();
                    float velocityY = mVt.getYVelocity();
                    SwipeDirection dirX = SwipeDirection.NONE;
                    SwipeDirection dirY = SwipeDirection.NONE;
                    if (velocityX >= SWIPE_MIN_SPEED) {
                        dirX = SwipeDirection.RIGHT;
                    } else if (velocityX <= -SWIPE_MIN_SPEED) {
                        dirX = SwipeDirection.LEFT;
                    }
                    if (velocityY >= SWIPE_MIN_SPEED) {
                        dirY = SwipeDirection.DOWN;
                    } else if (velocityY <= -SWIPE_MIN_SPEED) {
                        dirY = SwipeDirection.UP;
                    }
                    if (DEBUG)
                        log("xv " + velocityX + ", yv" + velocityY + ", dirx " + dirX + ", diry " + dirY);
                    if (dirX != SwipeDirection.NONE || dirY != SwipeDirection.NONE) {
                        if (mOnBasicGestureListener != null) {
                            mOnBasicGestureListener.onSwipe(dirX, dirY);
                        }
                    }
                }
                // Multi-touch gestures skip click handling entirely and end in IDLE.
                if (mMultiTouched) {
                    if (DEBUG) log("ACTION_UP mMultiTouched");
                    pinchEndIfNecessary();
                    mClickEventStatus = ClickEventStatus.IDLE;
                } else {
                    if (DEBUG) log("ACTION_UP mClickEventStatus " + mClickEventStatus);
                    if (DEBUG) log("ACTION_UP mDoubleClickEnabled " + mDoubleClickEnabled);
                    // A release in DOWN is a quick tap: with double-click on, the click waits 150
                    // ms for a second press; otherwise the click runnable is posted at once. The
                    // first-press timer keeps running. Whichever runnable runs first while the
                    // state is still CLICK_HAPPENED reports the click, so only one click is sent.
                    if (mClickEventStatus == ClickEventStatus.DOWN) {
                        mClickEventStatus = ClickEventStatus.CLICK_HAPPENED;
                        if (mDoubleClickEnabled) {
                            startClickDelay(CLICK_DELAY_MAX); //the next DOWN may arrive within CLICK_DELAY_MAX to make double-click
                        } else {
                            startClickDelay(0);
                        }
                    } else {
                        // A release in CHECK_HOLD, after the first timer but before the hold,
                        // reports onClicked with no double-click wait. BIZARRE and IDLE send
                        // nothing. Every path here cancels both timers.
                        if (mClickEventStatus == ClickEventStatus.DOWN_DOUBLE) {
                            if (mOnBasicGestureListener != null) {
                                mOnBasicGestureListener.onDoubleClicked(mDownAtPoint.x, mDownAtPoint.y);
                            }
                        } else if (mClickEventStatus == ClickEventStatus.CHECK_HOLD) {
                            if (mOnBasicGestureListener != null) {
                                mOnBasicGestureListener.onClicked(mDownAtPoint.x, mDownAtPoint.y);
                            }
                        } else if (mClickEventStatus == ClickEventStatus.HOLD_HAPPENED && mOnExtGestureListener != null) {
                            mOnExtGestureListener.onHoldEnd();
                        }
                        releaseClickDelay();
                        releaseDelayProcess();
                        mClickEventStatus = ClickEventStatus.IDLE;
                    }
                    if (DEBUG) log("ACTION_UP mClickEventStatus after: " + mClickEventStatus);
                }
                // The next DOWN starts from these cleared flags and a fresh tracker.
                mMultiTouched = false;
                mPinchDetected = false;
                recycleVt();
                break;
            // Cancel ends a running pinch or hold, stops the timers, resets the click state and
            // frees the tracker.
            case MotionEvent.ACTION_CANCEL:
                pinchEndIfNecessary();
                if (mClickEventStatus == ClickEventStatus.HOLD_HAPPENED && mOnExtGestureListener != null) {
                    mOnExtGestureListener.onHoldEnd();
                }
                releaseClickDelay();
                releaseDelayProcess();
                mClickEventStatus = ClickEventStatus.IDLE;
                recycleVt();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Recycles the tracker and clears the field; if recycle throws, the exception is caught and
     * the field stays set.
     */
    private void recycleVt() {
        if (mVt != null) {
            try {
                mVt.recycle();
                mVt = null;
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Finger distance when the pinch started; every later ratio divides by it.
     */
    private double mPinchInitDistance = 0;
    /**
     * Last ratio sent to onPinched, reset to 1 at each pinch start.
     */
    private float mPinchPrevScale = 1f;
    /**
     * Sends onPinchStart, then onPinched with a scale of exactly 1, which Helper uses to snapshot
     * its starting scale.
     */
    private void pinchInit() {
        mPinchDetected = true;
        mPinchInitDistance = SGeometry.distance(mFingerAtPoints[0], mFingerAtPoints[1]);
        mPinchPrevScale = 1f;

        if (mOnExtGestureListener != null) {
            mOnExtGestureListener.onPinchStart();
        }
        if (mOnBasicGestureListener != null) {
            mOnBasicGestureListener.onPinched(1f, mFingerAtPoints[0].x, mFingerAtPoints[0].y, mFingerAtPoints[1].x, mFingerAtPoints[1].y);
        }
    }

    /**
     * Sends onPinchEnd once per pinch, because the flag is cleared first; later calls from
     * POINTER_UP, UP or CANCEL do nothing.
     */
    private void pinchEndIfNecessary() {
        if (mPinchDetected) {
            mPinchDetected = false;
            if (mOnExtGestureListener != null) {
                mOnExtGestureListener.onPinchEnd();
            }
        }
    }

    /**
     * Posts mRunnable on a handler created on first use, with no delay for a delay of zero or
     * less. Only one handler is kept, so when mRunnable schedules the hold check it reuses it.
     */
    private void startDelayProcess(int delay) {
        if (mHandler == null) {
            mHandler = new SHandler();
        }
        if (delay <= 0) {
            mHandler.post(mRunnable);
        } else {
            mHandler.postDelayed(mRunnable, delay);
        }
    }
    /**
     * Removes any pending mRunnable and drops the handler, so the next startDelayProcess creates a
     * new one.
     */
    private void releaseDelayProcess() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }
    /**
     * On each timer, DOWN or DOWN_DOUBLE moves to CHECK_HOLD and schedules the hold timer.
     * CHECK_HOLD becomes a hold, reported at the latest finger position, and CLICK_HAPPENED
     * reports the pending click. BIZARRE, IDLE and HOLD_HAPPENED are ignored.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) log("mRunnable " + String.valueOf(mClickEventStatus));
            if (mClickEventStatus == ClickEventStatus.CLICK_HAPPENED) {
                if (mOnBasicGestureListener != null) {
                    mOnBasicGestureListener.onClicked(mDownAtPoint.x, mDownAtPoint.y);
                }
                mClickEventStatus = ClickEventStatus.IDLE;
            } else if (mClickEventStatus == ClickEventStatus.DOWN || mClickEventStatus == ClickEventStatus.DOWN_DOUBLE) {
                mClickEventStatus = ClickEventStatus.CHECK_HOLD;
                startDelayProcess(mHoldCheckDelay);
            } else if (mClickEventStatus == ClickEventStatus.CHECK_HOLD) {
                if (mOnExtGestureListener != null) {
                    mOnExtGestureListener.onHoldStart(mFingerAtPoints[0].x, mFingerAtPoints[0].y);
                }
                mClickEventStatus = ClickEventStatus.HOLD_HAPPENED;
            }
        }
    };

    /**
     * Same scheme as startDelayProcess but with its own handler, so cancelling one timer never
     * cancels the other.
     */
    private void startClickDelay(int delay) {
        if (mHandlerClick == null) {
            mHandlerClick = new SHandler();
        }
        if (delay <= 0) {
            mHandlerClick.post(mRunnableClick);
        } else {
            mHandlerClick.postDelayed(mRunnableClick, delay);
        }
    }
    private void releaseClickDelay() {
        if (mHandlerClick != null) {
            mHandlerClick.removeCallbacks(mRunnableClick);
            mHandlerClick = null;
        }
    }
    /**
     * Reports the click only if no second press changed the state meanwhile, then cancels the
     * first-press timer so it can't report the same click again.
     */
    private final Runnable mRunnableClick = new Runnable() {
        @Override
        public void run() {
            if (DEBUG) log("mRunnableClick " + String.valueOf(mClickEventStatus));
            if (mClickEventStatus == ClickEventStatus.CLICK_HAPPENED) {
                if (mOnBasicGestureListener != null) {
                    mOnBasicGestureListener.onClicked(mDownAtPoint.x, mDownAtPoint.y);
                }
                releaseDelayProcess();
                mClickEventStatus = ClickEventStatus.IDLE;
            }
        }
    };

    /**
     * Set when two pointers are seen and cleared by the next DOWN or UP; CANCEL leaves it as it
     * is.
     */
    private boolean mMultiTouched = false;
    /**
     * Also true for an event that itself carries more than one pointer, even before onTouchEvent
     * has seen that event.
     */
    public boolean isMultiTouched(MotionEvent ev) {
        return (ev.getPointerCount() > 1) || mMultiTouched;
    }

    /**
     * When off, a quick release is reported through a post with no delay, and the first timer is
     * at most 80 ms.
     */
    private boolean mDoubleClickEnabled = true;
    /**
     * Delay from entering CHECK_HOLD to onHoldStart; it also caps the first timer when
     * double-click is off. A value of zero or less posts at once.
     */
    private int mHoldCheckDelay = HOLD_DELAY_MIN;

    public void setOnBasicGestureListener(OnBasicGestureListener listener) {
        mOnBasicGestureListener = listener;
    }

    public void setOnExtGestureListener(OnExtGestureListener listener) {
        mOnExtGestureListener = listener;
    }

    public void setDoubleClickEnabled(boolean enabled) {
        mDoubleClickEnabled = enabled;
    }

    public void setHoldCheckDelay(int delay) {
        mHoldCheckDelay = delay;
    }

    public interface OnPinchListener {
        void onPinch(View view, float scale);
    }
    public interface OnDoubleClickListener {
        void onDoubleClick(View view);
    }

    /**
     * Binds a detector to one View and passes clicks, double clicks and pinches on to the
     * listeners set here. Swipes are only logged, and no hold listener is registered.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static class Helper {
        /**
         * These bounds are used when the constructor gets zero or a negative bound.
         */
        public static final float DEFAULT_SCALE_MIN = 0.5f;
        public static final float DEFAULT_SCALE_MAX = 3f;
        private final float mScaleMin;
        private final float mScaleMax;
        private final View mOwner;
        /**
         * Current scale; only accepted pinch steps change it.
         */
        private float mScale;
        /**
         * Scale at the start of the current pinch; each ratio multiplies this, not the running
         * value.
         */
        private float mStartScale;
        private SGestureDetector mGestureDetector;
        private OnDoubleClickListener mOnDoubleClickListener;
        private OnPinchListener mOnPinchListener;
        private View.OnClickListener mOnClickListener;
        private AnimatorSet mAnimatorSet;

        public Helper(View owner) {
            this(owner, 1f, 0, 0);
        }
        /**
         * Values of zero or less fall back: the scale to 1 and the bounds to the defaults.
         */
        public Helper(View owner, float scale, float scaleMin, float scaleMax) {
            mOwner = owner;
            mScaleMin = scaleMin > 0 ? scaleMin : DEFAULT_SCALE_MIN;
            mScaleMax = scaleMax > 0 ? scaleMax : DEFAULT_SCALE_MAX;
            mScale = scale > 0 ? scale : 1f;
            mStartScale = mScale;
            init();
        }

        private void init() {
            mGestureDetector = new SGestureDetector();
            mGestureDetector.setOnBasicGestureListener(new OnBasicGestureListener() {
                @Override
                public void onSwipe(SwipeDirection dirX, SwipeDirection dirY) {
                    log("onSwipe");
                }

                @Override
                public void onClicked(float x, float y) {
                    log("onClicked");
                    // performClick runs the View's own click handling before the listener set on
                    // this Helper.
                    mOwner.performClick();
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(mOwner);
                    }
                }

                @Override
                public void onDoubleClicked(float x, float y) {
                    log("onDoubleClicked");
                    if (mOnDoubleClickListener != null) {
                        mOnDoubleClickListener.onDoubleClick(mOwner);
                    }
                }

                @Override
                public void onPinched(float scale, float x0, float y0, float x1, float y1) {
                    log("onPinched " + scale + " (" + x0 + "," + y0 + "," + x1 + "," + y1 + ")");
                    // The detector sends exactly 1 at pinch start, so this takes the snapshot the
                    // pinch grows from. A later move whose ratio comes back to exactly 1 also
                    // takes a new snapshot.
                    if (scale == 1f) {
                        mStartScale = mScale;
                    }
                    // Example: mStartScale 2 and ratio 1.25 give 2.5, which is accepted. Ratio 1.6
                    // gives 3.2, above the default max of 3, so the step is dropped and mScale
                    // keeps its last accepted value. With no pinch listener, no step is ever
                    // accepted.
                    float value = mStartScale * scale;
                    if (mOnPinchListener != null && value >= mScaleMin && value <= mScaleMax) {
                        mScale = value;
                        mOnPinchListener.onPinch(mOwner, mScale);
                    }
                }
            });
            if (mOwner != null) {
                // Returns true every time, so the View consumes every event whether or not the
                // detector handled it.
                mOwner.setOnTouchListener((v, e) -> {
                    if (!mGestureDetector.onTouchEvent(e)) {
                        log("==> Not handled.");
                    }
                    return true;
                });
            }
        }

        /**
         * With an owner View, the listener attached in init already feeds this same detector.
         */
        public boolean onTouchEvent(MotionEvent event) {
            return mGestureDetector.onTouchEvent(event);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            mOnClickListener = listener;
        }

        public void setOnDoubleClickListener(OnDoubleClickListener listener) {
            mOnDoubleClickListener = listener;
        }

        public void setOnPinchListener(OnPinchListener listener) {
            mOnPinchListener = listener;
        }

        /**
         * Toggles between two zoom levels and returns the target. Example: with recovery 1 and
         * double-click scale 2, a view at scale 1 with no translation targets 2, while a view at
         * 2, or any panned view, targets 1. Only scaleX is compared, never scaleY.
         */
        public float scaleOnDoubleClick(View view, float scaleRecovery, float scaleDoubleClick, SOnEffectPlaying callback) {
            float value;
            if (view.getScaleX() == scaleRecovery && view.getTranslationX() == 0 && view.getTranslationY() == 0) {
                value = scaleDoubleClick;
            } else {
                value = scaleRecovery;
            }
            // Animates only if scaleX or the translation differs from the target; otherwise
            // finished() is called at once and started() is never sent.
            if (view.getScaleX() != value || view.getTranslationX() != 0 || view.getTranslationY() != 0) {
                startScaleEffect(view, value, callback);
            } else if (callback != null) {
                callback.finished();
            }
            return value;
        }
        /**
         * Cancels any running set first, so only one set drives the view. Animators are built only
         * for properties that differ from the target: both scales move to the given value and both
         * translations move to 0. They run together for 500 ms on a decelerating curve.
         */
        private void startScaleEffect(View view, float scale, SOnEffectPlaying callback) {
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            mAnimatorSet = new AnimatorSet();
            Collection<Animator> as = new ArrayList<>();
            if (view.getScaleX() != scale) {
                ObjectAnimator oa = new ObjectAnimator();
                oa.setTarget(view);
                oa.setPropertyName("scaleX");
                oa.setFloatValues(view.getScaleX(), scale);
                as.add(oa);
            }
            if (view.getScaleY() != scale) {
                ObjectAnimator oa = new ObjectAnimator();
                oa.setTarget(view);
                oa.setPropertyName("scaleY");
                oa.setFloatValues(view.getScaleY(), scale);
                as.add(oa);
            }
            if (view.getTranslationX() != 0) {
                ObjectAnimator oa = new ObjectAnimator();
                oa.setTarget(view);
                oa.setPropertyName("translationX");
                oa.setFloatValues(view.getTranslationX(), 0);
                as.add(oa);
            }
            if (view.getTranslationY() != 0) {
                ObjectAnimator oa = new ObjectAnimator();
                oa.setTarget(view);
                oa.setPropertyName("translationY");
                oa.setFloatValues(view.getTranslationY(), 0);
                as.add(oa);
            }
            mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
            mAnimatorSet.setDuration(500);
            mAnimatorSet.removeAllListeners();
            // On end, writes the final values straight to the view, then sends finished().
            mAnimatorSet.addListener(new AnimatorListenerAdapter() { //do this when animation stopped
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setScaleX(scale);
                    view.setScaleY(scale);
                    view.setTranslationX(0);
                    view.setTranslationY(0);
                    if (callback != null) {
                        callback.finished();
                    }
                }
            });
            mAnimatorSet.playTogether(as);
            mAnimatorSet.start();
            if (callback != null) {
                callback.started();
            }
        }

        /**
         * Sets both scales directly, with no clamping and no animation.
         */
        public void scaleOnPinch(View view, float scale) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }

        public boolean isMultiTouched(MotionEvent ev) {
            return mGestureDetector.isMultiTouched(ev);
        }
    }

    /**
     * Discards its argument, so every log call in the class, the Helper's included, has no effect.
     */
    private static void log(String string) {}
}
