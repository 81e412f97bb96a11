/*
 * Bubble popup that shows a fixed-size layout and wires its "turn on" view to open a system menu
 * for the host activity. The overrides give SBubbleBase the layout resource and a body of 240 by
 * 120 dp. goingToShow attaches the click listener only if a host is already set, so setHost needs
 * to come before showing. The show overload anchors the bubble below the horizontal center of
 * another view.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SSysMenu;
import com.velsadex.slib.utils.SScreen;

public class SStoragePermissionBubble extends SBubbleBase {
    private static final String TAG = "SStoragePermBubble";

    private static final boolean DEBUG = false;

    private static void log(String s) {
        if (!DEBUG) return;
        Log.d(TAG, s);
    }

    /**
     * Stays null until setHost is called; the turn-on view then gets no click listener.
     */
    private SActivityBase mHost = null;

    public SStoragePermissionBubble(Context context) {
        this(context, null, 0);
    }

    public SStoragePermissionBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SStoragePermissionBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SStoragePermissionBubble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.slib_lay_storage_permission_bubble;
    }

    @Override
    protected SBubbleBase.BodyParams getBodyParams() {
        SBubbleBase.BodyParams params = new SBubbleBase.BodyParams();
        params.width = SScreen.dp2Px(240F);
        params.height = SScreen.dp2Px(120F);
        return params;
    }

    @Override
    protected void goingToShow() {
        // The listener is set again on each show; if the layout lacks this view, nothing is
        // attached.
        View toTurnOn = findViewById(R.id.slib_spb_stb_to_turn_on);
        if (mHost != null && toTurnOn != null) {
            toTurnOn.setOnClickListener(v -> SSysMenu.open(mHost));
        }
    }

    @Override
    protected void goingToHide() {

    }

    public void setHost(SActivityBase host) {
        mHost = host;
    }

    /**
     * getX and getY are in the anchor's parent coordinates. For an anchor at x 100, width 50, y
     * 20, height 30 and a vMargin of 8, the point passed on is (125, 58).
     */
    public void show(View parentView, View anchorView, float vMargin) {
        show(parentView, anchorView.getX() + anchorView.getWidth() / 2F,
                anchorView.getY() + anchorView.getHeight() + vMargin);
    }
}
