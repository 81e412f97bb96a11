/*
 * A two-sided switch that turns the stored copy-pictures setting on or off, but only after the
 * user confirms in a prompt. Flipping to side B asks to enable and flipping to side A asks to
 * disable. A confirmed change is written to SConfigsBase and reported to the EventHandler. After
 * enabling, a second prompt in the same window asks whether to start copying now. Every close of
 * the enable or disable prompt calls update(), so a cancelled flip snaps back to the stored state.
 * setup must supply a host first; before that, flips are ignored.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

public final class SCopyPicsSwitcher extends SImageSwitcher {
    private static final String TAG = "SCopyPicsSwitcher";
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void onSwitchChanged(boolean on);
        void onDoCopyPicsRequired();
    }

    private SActivityBase mHost;
    private EventHandler mEventHandler;
    private SPromptWindow mPromptWindow;

    public SCopyPicsSwitcher(Context context) {
        this(context, null);
    }

    public SCopyPicsSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SCopyPicsSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Leaving side A means enable, so side B stands for copying on, which matches update().
        setOnSideChangedListener(onSideA -> toggleCopyPics(!onSideA));
    }

    public void setup(SActivityBase host, EventHandler eventHandler) {
        mHost = host;
        mEventHandler = eventHandler;
    }

    /**
     * Returns true while the prompt is showing, so the caller can treat the back press as
     * consumed; the window itself is not closed here.
     */
    public boolean onBackPressed() {
        return mPromptWindow != null && mPromptWindow.isShowing();
    }

    private void toggleCopyPics(boolean enable) {
        // Without a host no prompt can be built, so the flip is dropped and the switch stays on
        // the side the user chose.
        if (mHost == null)
            return;

        if (enable)
            askEnableCopyPics();
        else
            askDisableCopyPics();
    }

    private void askEnableCopyPics() {
        // One prompt window is created lazily and reused for all three questions; each question
        // sets its own buttons and close listener before opening it.
        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(mHost);
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0, mHost.getString(R.string.slib_cancel), 1);
        mPromptWindow.setOnWindowClosed(which -> {
            // 1 is the first button, OK, so the setting changes only on that choice.
            if (which == 1) {
                SConfigsBase.setCopyPics(true);
                if (mEventHandler != null)
                    mEventHandler.onSwitchChanged(true);
                // This reconfigures and reopens the shared window from inside its own close
                // callback, before update() below runs.
                askStartCopyPics();
            }
            // Runs on confirm and on cancel alike, so the switch always ends up matching the
            // stored setting.
            update();
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_copy_pic), mHost.getString(R.string.slib_copy_pic_hint));
    }

    private void askDisableCopyPics() {
        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(mHost);
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0, mHost.getString(R.string.slib_cancel), 1);
        mPromptWindow.setOnWindowClosed(which -> {
            if (which == 1) {
                SConfigsBase.setCopyPics(false);
                if (mEventHandler != null)
                    mEventHandler.onSwitchChanged(false);
            }
            update();
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_copy_pic_close), mHost.getString(R.string.slib_copy_pic_close_hint));
    }

    private void askStartCopyPics() {
        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(mHost);
        mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), 0, mHost.getString(R.string.slib_cancel), 1);
        // Confirming only asks the handler to start copying; the setting was already saved by the
        // enable prompt, so update() is not needed here.
        mPromptWindow.setOnWindowClosed(which -> {
            if (which == 1) {
                if (mEventHandler != null)
                    mEventHandler.onDoCopyPicsRequired();
            }
        });
        mPromptWindow.open(0, mHost.getString(R.string.slib_ask_start_copy_pic), null);
    }

    /**
     * Side B when SConfigsBase.needCopyPics() is true, otherwise side A; call it to sync the
     * switch with storage.
     */
    public void update() {
        if (SConfigsBase.needCopyPics())
            setToSideB();
        else
            setToSideA();
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
