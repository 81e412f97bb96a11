/*
 * Builds a prompt from a layout inflated into the host's content view and removes it again on
 * close. setupButtons stores texts and looks, and updateViews applies them each time the window is
 * filled. open inflates the layout, wires the taps and the back key, fills the views and adds the
 * window, while mShowing and mLayWindow record that it is up. Every way out goes through
 * close(int), which resets that state before the listener hears which button closed it, so the
 * listener may open the window again.
 */
package com.velsadex.slib.widget;

import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

/**
 * Modal prompt laid over the host's content: a title, an optional message and one or two buttons.
 * When it closes, the listener gets the position of the button that closed it (1 = first,
 * 2 = second) or 0 when it was closed another way (back key, a tap outside, close()).
 */
public class SPromptWindow {
    private static final String TAG = "SPromptWindow";
    private static final boolean DEBUG = false;

    /**
     * Button looks given to setupButtons: plain text, or the accent colour.
     */
    private static final int LOOK_PLAIN = 0;
    /**
     * Compared in setupButton; any look other than LOOK_ACCENT is drawn in COLOR_PLAIN.
     */
    private static final int LOOK_ACCENT = 1;
    private static final int COLOR_PLAIN = 0xFF555555;
    private static final int COLOR_ACCENT = 0xFF1E6FD9;

    private final SActivityBase mHost;
    private View mLayWindow;
    private boolean mShowing;

    /**
     * Empty text hides the second button; the first button is shown in every case, even with empty
     * text.
     */
    private String mBtn1Text = "";
    private int mBtn1Look = LOOK_PLAIN;
    private String mBtn2Text = "";
    private int mBtn2Look = LOOK_PLAIN;

    private SOnWindowClosed mOnWindowClosed;

    public SPromptWindow(SActivityBase host) {
        mHost = host;
        mShowing = false;
    }

    /**
     * An empty or null second text gives a single button. The ints are looks (1 = accent colour,
     * anything else plain), not the values reported on close.
     */
    public void setupButtons(String btn1Text, int btn1Look, String btn2Text, int btn2Look) {
        mBtn1Text = btn1Text == null ? "" : btn1Text;
        mBtn1Look = btn1Look;
        mBtn2Text = btn2Text == null ? "" : btn2Text;
        mBtn2Look = btn2Look;
        // Only the buttons are redrawn; passing false keeps the current icon, title and message.
        if (mShowing) updateViews(0, null, null, false);
    }

    /**
     * The listener is read when the window closes, so a listener set inside the callback applies
     * to the next open.
     */
    public void setOnWindowClosed(SOnWindowClosed l) {
        mOnWindowClosed = l;
    }

    /**
     * Shows the prompt; iconResId 0 means no icon and a null or empty msg hides the message. A
     * second open while showing only replaces the texts.
     */
    public void open(int iconResId, String title, String msg) {
        // A finishing host gets no window, and mShowing stays false.
        if (mHost == null || mHost.isFinishing()) return;
        if (mShowing) {
            updateViews(iconResId, title, msg, true);
            return;
        }

        ViewGroup content = mHost.findViewById(android.R.id.content);
        // Without a content view nothing is shown and the window stays closed.
        if (content == null) return;

        // Inflated with content as parent only to get its layout params; the window is attached
        // only after its views are filled.
        mLayWindow = LayoutInflater.from(mHost).inflate(R.layout.slib_lay_prompt_window, content, false);
        // A tap on the dim area outside the body closes the prompt with 0; taps on the body are
        // swallowed so they do not reach the screen below.
        mLayWindow.setOnClickListener(v -> close(0));
        mLayWindow.findViewById(R.id.slib_pw_lay_body).setOnClickListener(v -> {});
        mLayWindow.findViewById(R.id.slib_pw_stb_btn1).setOnClickListener(v -> close(1));
        mLayWindow.findViewById(R.id.slib_pw_stb_btn2).setOnClickListener(v -> close(2));
        // Back-key down and up are both consumed, so the host sees neither; the window closes only
        // on the up event, once per press.
        mLayWindow.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) close(0);
            return true;
        });

        updateViews(iconResId, title, msg, true);

        content.addView(mLayWindow);
        mShowing = true;
        // Focus lets the window take the back key before the activity does.
        mLayWindow.requestFocus();
        log("open: " + title);
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Closes the prompt as if dismissed; the listener gets 0. Does nothing when not showing.
     */
    public void close() {
        close(0);
    }

    private void close(int which) {
        // A second close, or a late click after closing, returns here, so the listener is never
        // called twice for one open.
        if (!mShowing) return;
        mShowing = false;
        if (mLayWindow != null) {
            // Removed from whatever parent holds it now, because open kept the content view only
            // in a local variable.
            ViewGroup parent = (ViewGroup) mLayWindow.getParent();
            if (parent != null) parent.removeView(mLayWindow);
            mLayWindow = null;
        }
        log("close: " + which);
        // Called after the state is reset, so the listener may set up and open the window again.
        if (mOnWindowClosed != null) mOnWindowClosed.onClosed(which);
    }

    private void updateViews(int iconResId, String title, String msg, boolean withTexts) {
        // Nothing to fill until open has inflated the window.
        if (mLayWindow == null) return;
        if (withTexts) {
            ImageView ivIcon = mLayWindow.findViewById(R.id.slib_pw_iv_icon);
            if (iconResId == 0) {
                ivIcon.setVisibility(View.GONE);
            } else {
                ivIcon.setImageResource(iconResId);
                ivIcon.setVisibility(View.VISIBLE);
            }

            TextView tvTitle = mLayWindow.findViewById(R.id.slib_pw_tv_title);
            tvTitle.setText(title == null ? "" : title);

            TextView tvMsg = mLayWindow.findViewById(R.id.slib_pw_tv_msg);
            if (msg == null || msg.isEmpty()) {
                tvMsg.setVisibility(View.GONE);
            } else {
                tvMsg.setText(msg);
                tvMsg.setVisibility(View.VISIBLE);
            }
        }

        setupButton(mLayWindow.findViewById(R.id.slib_pw_stb_btn1), mBtn1Text, mBtn1Look);
        TextView btn2 = mLayWindow.findViewById(R.id.slib_pw_stb_btn2);
        View divider = mLayWindow.findViewById(R.id.slib_pw_v_btn_divider);
        // The divider goes with the second button, so a single button has no line beside it.
        if (mBtn2Text.isEmpty()) {
            btn2.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        } else {
            setupButton(btn2, mBtn2Text, mBtn2Look);
            btn2.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }
    }

    private void setupButton(TextView btn, String text, int look) {
        btn.setText(text);
        btn.setTextColor(look == LOOK_ACCENT ? COLOR_ACCENT : COLOR_PLAIN);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
