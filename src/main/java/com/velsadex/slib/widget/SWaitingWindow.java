/*
 * Lays a busy overlay, inflated from a layout, over a container and takes it away again.
 * mLayWindow is the only state: non-null means open. So a second open only changes the message,
 * and a close when not open does nothing. open picks the parent, inflates and fills the overlay
 * and adds it; close removes it from whatever parent holds it.
 */
package com.velsadex.slib.widget;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

/**
 * Busy overlay (spinner and message) laid over the given container; it swallows touches until
 * close().
 */
public class SWaitingWindow {
    private static final String TAG = "SWaitingWindow";
    private static final boolean DEBUG = false;

    private final ViewGroup mContainer;
    private View mLayWindow;

    /**
     * The type is accepted for the callers, which all pass 1 (spinner with a message); there is
     * no other look.
     */
    public SWaitingWindow(ViewGroup container, int type) {
        // type is not stored; only the container is kept.
        mContainer = container;
    }

    /**
     * Shows the overlay with the message; a second open while showing only replaces the message.
     * The overlay covers the container when it is a FrameLayout or RelativeLayout, otherwise the
     * host's whole content.
     */
    public void open(SActivityBase host, String message) {
        if (mLayWindow != null) {
            setMessage(message);
            return;
        }

        ViewGroup parent = mContainer;
        // FrameLayout and RelativeLayout let a child lie over the others, while other containers
        // would place the overlay next to their children, so the host's content view is used
        // instead.
        if (!(parent instanceof FrameLayout) && !(parent instanceof RelativeLayout)) {
            parent = host != null ? host.findViewById(android.R.id.content) : null;
        }
        // With neither a usable container nor a host nothing is shown, and the window stays
        // closed.
        if (parent == null) return;

        mLayWindow = LayoutInflater.from(parent.getContext()).inflate(R.layout.slib_lay_waiting_window, parent, false);
        // Swallows taps so nothing under the overlay reacts while waiting.
        mLayWindow.setOnClickListener(v -> {});
        setMessage(message);
        parent.addView(mLayWindow);
        log("open: " + message);
    }

    /**
     * Safe to call when not open.
     */
    public void close() {
        if (mLayWindow == null) return;
        ViewGroup parent = (ViewGroup) mLayWindow.getParent();
        if (parent != null) parent.removeView(mLayWindow);
        mLayWindow = null;
        log("close");
    }

    private void setMessage(String message) {
        // Called only after mLayWindow is set, by open.
        TextView tv = mLayWindow.findViewById(R.id.slib_ww_tv_msg);
        if (message == null || message.isEmpty()) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(message);
            tv.setVisibility(View.VISIBLE);
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
