/*
 * Provides a bubble container that is placed next to a point, with an anchor view aligned to that
 * point, and scaled in and out. The constructor inflates a frame layout chosen by getType(). It
 * then waits until the view has a width before sizing the body from getBodyParams(), inflating the
 * subclass item layout into it and hiding the bubble. show() places the bubble and anchor for the
 * type, calls goingToShow() and plays popUp; hide() calls goingToHide() and plays scaleFadeOut.
 * Both animations share mAnimatorSet, and mShowing tells the fade listener whether a new show has
 * started in the meantime.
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
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.velsadex.slib.R;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SBubbleBase extends RelativeLayout {
    private static final String TAG = "SBubbleBase";
    private static final boolean DEBUG = false;

    /**
     * The values are copied straight into the body's LayoutParams, so layout constants such as
     * MATCH_PARENT are accepted as well as pixel sizes.
     */
    public static class BodyParams {
        public int width;
        public int height;
    }

    public static final int TYPE_DROP_DOWN = 0;
    public static final int TYPE_POP_UP = 1;
    public static final int TYPE_PUSH_LEFT = 2;
    public static final int TYPE_PUSH_RIGHT = 3;

    /**
     * True from construction until the first layout with a non-zero width. Because the layout
     * listener stays registered, this flag keeps setupViews to a single run.
     */
    private boolean mLayoutPending;
    private boolean mShowing;

    private static final float SCALE_EDGE = 0.5f;
    private AnimatorSet mAnimatorSet;

    public SBubbleBase(Context context) {
        this(context, null, 0);
    }

    public SBubbleBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SBubbleBase(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * init() calls getType() from the constructor, before a subclass's own fields are set, so an
     * override should return a constant.
     */
    protected int getType() {
        return TYPE_DROP_DOWN;
    }

    protected abstract int getItemLayout();
    protected abstract BodyParams getBodyParams();
    protected abstract void goingToShow();
    protected abstract void goingToHide();

    private void init() {
        int lay;

        switch (getType()) {
            case TYPE_DROP_DOWN:
            default:
                lay = R.layout.slib_lay_bubble_view_base;
                break;
            case TYPE_POP_UP:
                lay = R.layout.slib_lay_bubble_up_view_base;
                break;
            case TYPE_PUSH_LEFT:
                lay = R.layout.slib_lay_bubble_left_view_base;
                break;
            case TYPE_PUSH_RIGHT:
                lay = R.layout.slib_lay_bubble_right_view_base;
                break;
        }

        inflate(getContext(), lay, this);

        // A view under construction normally has zero width, so setup is usually deferred to the
        // layout listener.
        if (getWidth() > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending && getWidth() > 0) {
                mLayoutPending = false;
                setupViews();
            }
        });
    }

    private void setupViews() {
        RelativeLayout layBody = findViewById(R.id.slib_bub_lay_body);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layBody.getLayoutParams();

        // getBodyParams() is read only once, at setup; later changes to the sizes it returns are
        // not applied.
        BodyParams parms = getBodyParams();
        layoutParams.width = parms.width;
        layoutParams.height = parms.height;
        layBody.setLayoutParams(layoutParams);

        inflate(getContext(), getItemLayout(), layBody);

        mShowing = false;
        setVisibility(View.INVISIBLE);
    }

    /**
     * x and y are the anchor point in the coordinates that setX and setY use. The reference's
     * width or height, measured from 0, bounds the bubble; a null reference leaves only the clamp
     * at 0.
     */
    public void show(View reference, float x, float y) {
        if (DEBUG) log("y: " + y);
        if (DEBUG) log("x: " + x);
        mShowing = true;
        switch (getType()) {
            case TYPE_POP_UP:
                setupUpType(reference, x, y);
                break;
            case TYPE_PUSH_LEFT:
                setupLeftType(reference, x, y);
                break;
            case TYPE_PUSH_RIGHT:
                setupRightType(reference, x, y);
                break;
            case TYPE_DROP_DOWN:
            default:
                setupDownType(reference, x, y);
                break;
        }

        goingToShow();
        setVisibility(View.VISIBLE);
        popUp();
    }

    private void setupVerticalType(View reference, float x, float y) {
        View iv = findViewById(R.id.slib_bub_iv_anc);

        float aw = iv.getWidth();
        if (DEBUG) log("aw " + aw);
        float w = getWidth();
        if (DEBUG) log("w " + w);
        // ax starts as the offset that centers the anchor, and ox = x - ax makes ox + ax equal x.
        // Example: a bubble 200 wide with an anchor 20 wide at x 50 gives ax 90 and ox -40. The
        // next step turns that into ox 0 and ax 50, so ox + ax is still 50.
        float ax = (w - aw) / 2f;
        if (DEBUG) log("ax " + ax);

        float ox = x - ax;
        if (DEBUG) log("x " + ox);

        if (ox < 0) {
            ax += ox;
            ox = 0f;
        }

        if (reference != null) {
            float pw = reference.getWidth();
            if (DEBUG) log("pw " + pw);
            // Example: reference 300 wide, bubble 200, x 250 gives ox 160, so d is 60, ox becomes
            // 100 and ax 150, keeping ox + ax at 250. This runs after the left clamp, so a bubble
            // wider than the reference ends with a negative ox.
            if (w + ox > pw) {
                float d = (w + ox) - pw;
                if (DEBUG) log("diff " + d);
                ox -= d;
                if (DEBUG) log("x " + ox);
                ax += d;
                if (DEBUG) log("ax " + ax);
            }
        }

        setX(ox);
        iv.setX(ax);

        // The pivot sits at the anchor's x on the top edge for both vertical types, so popUp and
        // scaleFadeOut scale toward that point.
        setPivotX(ax);
        setPivotY(0f);
    }

    private void setupDownType(View reference, float x, float y) {
        if (DEBUG) log("y " + y);
        if (DEBUG) log("x " + x);

        setY(y);
        setupVerticalType(reference, x, y);
    }

    private void setupUpType(View reference, float x, float y) {
        if (DEBUG) log("y " + y);
        if (DEBUG) log("x " + x);

        // Puts the bubble's bottom edge at y, using its current laid-out height; the drop-down
        // type puts the top edge there instead.
        setY(y - getHeight());
        setupVerticalType(reference, x, y);
    }

    private void setupHorizontalType(View reference, float x, float y) {
        View iv = findViewById(R.id.slib_bub_iv_anc);

        float ah = iv.getHeight();
        if (DEBUG) log("ah " + ah);
        float h = getHeight();
        if (DEBUG) log("h " + h);
        float ay = (h - ah) / 2f;
        if (DEBUG) log("ay " + ay);

        // Same scheme on the vertical axis: ay centers the anchor and oy + ay equals y. oy is then
        // clamped at 0 and at the reference height, with ay moved by the same amount.
        float oy = y - ay;
        if (DEBUG) log("y " + oy);

        if (oy < 0) {
            ay += oy;
            oy = 0f;
        }

        if (reference != null) {
            float ph = reference.getHeight();
            if (DEBUG) log("ph " + ph);
            if (h + oy > ph) {
                float d = (h + oy) - ph;
                if (DEBUG) log("diff " + d);
                oy -= d;
                if (DEBUG) log("y " + oy);
                ay += d;
                if (DEBUG) log("ay " + ay);
            }
        }

        setY(oy);
        iv.setY(ay);

        setPivotX(0f);
        // The pivot sits at the left edge and the anchor's y for both horizontal types.
        setPivotY(ay);
    }

    private void setupLeftType(View reference, float x, float y) {
        if (DEBUG) log("y " + y);
        if (DEBUG) log("x " + x);

        setX(x);
        setupHorizontalType(reference, x, y);
    }

    private void setupRightType(View reference, float x, float y) {
        if (DEBUG) log("y " + y);
        if (DEBUG) log("x " + x);

        // Puts the bubble's right edge at x, where setupLeftType puts the left edge.
        setX(x - getWidth());
        setupHorizontalType(reference, x, y);
    }

    private void popUp() {
        if (DEBUG) log("popUp");

        if (mAnimatorSet != null) {
            // Cancelling a running scaleFadeOut fires its end listener, which sees mShowing
            // already true from show() and restores alpha without hiding the view.
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        // popUp animates only scale, and an interrupted fade may have left alpha as low as 0.5, so
        // alpha is set to 1 here.
        setAlpha(1.f);
        mAnimatorSet = new AnimatorSet();

        Collection<Animator> collection = new ArrayList<>();
        ObjectAnimator objectAnim;

        //scaleX
        objectAnim = new ObjectAnimator();
        objectAnim.setTarget(this);
        objectAnim.setPropertyName("scaleX");
        objectAnim.setFloatValues(SCALE_EDGE, 1.f);
        collection.add(objectAnim);

        //scaleY
        objectAnim = new ObjectAnimator();
        objectAnim.setTarget(this);
        objectAnim.setPropertyName("scaleY");
        objectAnim.setFloatValues(SCALE_EDGE, 1.f);
        collection.add(objectAnim);

        // A tension of 2 lets the scale pass 1 briefly before it settles.
        mAnimatorSet.setInterpolator(new OvershootInterpolator(2.f));
        mAnimatorSet.setDuration(200);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (DEBUG) log("popUp end");
            }
        });
        mAnimatorSet.playTogether(collection);
        mAnimatorSet.start();
    }

    public void hide() {
        // When the bubble is not showing, this stops any animation at once and hides the view
        // without calling goingToHide(). Cancelling a running fade fires its listener, which also
        // hides the view and restores alpha.
        if (!mShowing) {
            if (mAnimatorSet != null) {
                mAnimatorSet.cancel();
                mAnimatorSet = null;
            }
            setVisibility(View.INVISIBLE);
            setAlpha(1.f);
            return;
        }

        if (DEBUG) log("hide");
        mShowing = false;
        goingToHide();
        scaleFadeOut();
    }

    private void scaleFadeOut() {
        if (DEBUG) log("scaleFadeOut");

        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        mAnimatorSet = new AnimatorSet();

        Collection<Animator> collection = new ArrayList<>();
        ObjectAnimator objectAnim;

        //scaleX
        objectAnim = new ObjectAnimator();
        objectAnim.setTarget(this);
        objectAnim.setPropertyName("scaleX");
        objectAnim.setFloatValues(1f, SCALE_EDGE);
        collection.add(objectAnim);

        //scaleY
        objectAnim = new ObjectAnimator();
        objectAnim.setTarget(this);
        objectAnim.setPropertyName("scaleY");
        objectAnim.setFloatValues(1f, SCALE_EDGE);
        collection.add(objectAnim);

        //alpha
        objectAnim = new ObjectAnimator();
        objectAnim.setTarget(this);
        objectAnim.setPropertyName("alpha");
        // Alpha also uses SCALE_EDGE, so it falls only to 0.5; the end listener then hides the
        // view and puts alpha back to 1 for the next show.
        objectAnim.setFloatValues(1f, SCALE_EDGE);
        collection.add(objectAnim);

        mAnimatorSet.setInterpolator(new AccelerateInterpolator());
        mAnimatorSet.setDuration(200);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (DEBUG) log("scaleFadeOut end");
                // This also runs when a new show cancels the fade. show sets mShowing before popUp
                // cancels it, so the view is hidden only when the bubble is not showing.
                if (!mShowing) {
                    setVisibility(View.INVISIBLE);
                }
                setAlpha(1.f);
            }
        });
        mAnimatorSet.playTogether(collection);
        mAnimatorSet.start();
    }

    public boolean isShowing() {
        // True between show() and the next hide(); setupViews() also resets it to false.
        return mShowing;
    }

    private static void log(String msg) {
    }
}
