/*
 * An overlay layout, added to an activity's decor view, that shows a guide layout and turns taps
 * on listed rectangles into guide steps. open builds the view, inflates GuideInfo.layoutResId into
 * it through setup and adds it on top; close removes every SGuideView from the decor view. After
 * the first layout with a positive width, negative rectangle coordinates become offsets from the
 * right or bottom edge, and onLayoutCallback is notified. Each tap is matched against rectList,
 * and the id that onElementClicked returns is stored with SConfigsBase.setGuideStepId.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SGestureDetector;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.List;

public class SGuideView extends RelativeLayout {
    private static final String TAG = "SGuideView";
    private static final boolean DEBUG = false;

    private SActivityBase mOwner;
    private GuideInfo mGuideInfo;

    private boolean mLayoutPending;

    public SGuideView(Context context) {
        this(context, null);
    }

    public SGuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SGuideView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // mGuideInfo is still null while the constructor runs, so this leaves mLayoutPending true;
        // setup decides again once guide data exists.
        if (getWidth() > 0 && mGuideInfo != null) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        mGestureDetector = new SGestureDetector();
        mGestureDetector.setDoubleClickEnabled(false);
        mGestureDetector.setOnBasicGestureListener(new SGestureDetector.OnBasicGestureListener() {
            @Override
            public void onClicked(float x, float y) {
                // Stays -1 when no onElementClicked is set, so closing the guide also stores -1 as
                // the step id.
                int id = -1;
                // With no rectangles, a tap anywhere counts as a click with index -1.
                if (mGuideInfo.rectList.isEmpty()) {
                    if (mGuideInfo.onElementClicked != null) {
                        id = mGuideInfo.onElementClicked.onClicked(-1);
                    } else {
                        close(mOwner);
                    }
                    SConfigsBase.setGuideStepId(id);
                    return;
                }

                // Rectangles are tested in list order and only the first that contains the tap is
                // used; a tap outside all of them does nothing.
                for (int i = 0; i < mGuideInfo.rectList.size(); i++) {
                    if (mGuideInfo.rectList.get(i).contains(x, y)) {
                        if (mGuideInfo.onElementClicked != null) {
                            id = mGuideInfo.onElementClicked.onClicked(i);
                        } else {
                            close(mOwner);
                        }
                        SConfigsBase.setGuideStepId(id);
                        return;
                    }
                }
            }

            @Override
            public void onDoubleClicked(float x, float y) {

            }

            @Override
            public void onSwipe(SGestureDetector.SwipeDirection directionH, SGestureDetector.SwipeDirection directionV) {

            }

            @Override
            public void onPinched(float scale, float x1, float y1, float x2, float y2) {

            }
        });

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Needs both a width and guide data, so the conversion runs once, on the first
                // layout after setup.
                if (mLayoutPending && getWidth() > 0 && mGuideInfo != null) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });
    }

    private void setupViews() {
        // Rectangles are changed in place: on a 1080 px wide view, left = -200 becomes 880,
        // measured back from the right edge.
        for (RectF rectF : mGuideInfo.rectList) {
            if (rectF.left < 0) {
                rectF.left += getWidth();
            }
            if (rectF.top < 0) {
                rectF.top += getHeight();
            }
            if (rectF.right < 0) {
                rectF.right += getWidth();
            }
            if (rectF.bottom < 0) {
                rectF.bottom += getHeight();
            }
        }

        if (mGuideInfo.onLayoutCallback != null) {
            mGuideInfo.onLayoutCallback.layoutDone(this);
        }
    }

    /**
     * Must run before the view receives touches, since the tap handler reads mGuideInfo and
     * mOwner.
     */
    public void setup(SActivityBase owner, GuideInfo guideInfo) {
        mOwner = owner;
        mGuideInfo = guideInfo;
        View.inflate(owner, guideInfo.layoutResId, this);
        if (getWidth() > 0 && mGuideInfo != null) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }
    }

    private SGestureDetector mGestureDetector;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so the overlay consumes every touch and none reach the views
        // beneath it.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public static class GuideInfo {
        public int id;
        public int layoutResId;
        public OnGuideElementClicked onElementClicked;
        /**
         * Tap targets in this view's coordinates; once laid out, negative values count back from
         * the right or bottom edge.
         */
        public List<RectF> rectList;
        public OnLayoutCallback onLayoutCallback;

        public GuideInfo() {
            rectList = new ArrayList<>();
        }
    }

    public interface OnLayoutCallback {
        void layoutDone(View view);
    }

    public interface OnGuideElementClicked {
        /**
         * 通知点击事件
         * @param index 点击的矩形序号
         * @return 新引导页的ID, 返回 -1 表示结束引导
         */
        int onClicked(int index);
    }

    public static void open(SActivityBase act, GuideInfo guideInfo) {
        SGuideView sGuideView = new SGuideView(act);
        sGuideView.setup(act, guideInfo);

        ViewGroup parentView = (ViewGroup) act.getWindow().getDecorView();
        // Added as the decor view's last child, so it is drawn above the activity's content.
        parentView.addView(sGuideView);
    }

    public static void close(SActivityBase act) {
        ViewGroup parentView = (ViewGroup) act.getWindow().getDecorView();
        List<View> subViewList = new ArrayList<>();
        for (int i = 0; i < parentView.getChildCount(); i++) {
            subViewList.add(parentView.getChildAt(i));
        }

        // Children are copied first and removed from the end, so a removal cannot shift the
        // indices still to be visited.
        for (int i = subViewList.size()-1; i >= 0; i--) {
            View view = subViewList.get(i);
            if (view instanceof SGuideView) {
                parentView.removeView(view);
            }
        }
    }
}
