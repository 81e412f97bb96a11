/*
 * Base for dialog fragments. onCreateDialog inflates the subclass's layout into a title-less
 * Dialog, lets setupViews wire it up, and calls readyToShow once, on the first layout pass with a
 * non-zero width. Subclasses choose the layout, style, placement and back-key behaviour by
 * overriding the protected hooks; AT_BOTTOM, the default, stretches the window to full width and
 * pins it to the bottom. Each dialog registers a result launcher so startActivityForResult can
 * pass results to an SResultCallback. The launcher is unregistered on dismissal before the
 * onDismiss(SDialogBase) hook runs. The static showDialog reuses a fragment under the given tag
 * and hands settings in through OnShowDialogListener.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SResultCallback;
import com.velsadex.slib.android.SBuild;

public abstract class SDialogBase extends AppCompatDialogFragment {
    private static final String TAG = "SDialogBase";
    private static final boolean DEBUG = false;

    protected static final int AT_ANYWHERE = 0;
    protected static final int AT_BOTTOM = 1;

    /**
     * True from layout setup until readyToShow has run, so later layout changes do not call it
     * again.
     */
    private boolean mLayoutPending = false;

    private ActivityResultLauncher<Intent> mLauncher;
    private SResultCallback mResultCallback;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        View content = null;
        // Without an activity no content is inflated, so setupViews and readyToShow never run for
        // this dialog.
        if (activity != null) content = activity.getLayoutInflater().inflate(layoutResId(), null);

        Dialog dlg = new Dialog(getActivity(), styleResId());
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Subclasses that need this off call setCanceledOnTouchOutside(false) in setupViews, which
        // runs after this line.
        dlg.setCanceledOnTouchOutside(true);
        dlg.setOnKeyListener((dialog, keyCode, event) -> {
            // If onBackPressed returns true, the key is consumed; the default false lets the
            // dialog handle the back key as usual.
            if (keyCode == KeyEvent.KEYCODE_BACK) return onBackPressed();
            return false;
        });
        if (content != null) {
            dlg.setContentView(content);
            setupViews(dlg);

            mLayoutPending = true;
            content.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (mLayoutPending && v.getWidth() > 0) {
                    mLayoutPending = false;
                    readyToShow(dlg);
                }
            });
        }

        if (activity != null && windowAt() == AT_BOTTOM) {
            activity.getWindowManager();
            Window window = dlg.getWindow();
            if (window != null) {
                WindowManager.LayoutParams attributesParams = window.getAttributes();
                Point size = getWindowSize(activity);
                attributesParams.width = size.x;
                attributesParams.gravity = Gravity.BOTTOM;
                window.setAttributes(attributesParams);
            }
        }

        // Results come back through onActivityResult to the callback stored by
        // startActivityForResult.
        mLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResult(result.getResultCode(), result.getData()));

        return dlg;
    }

    @Override
    public final void onDismiss(@NonNull DialogInterface dialog) {
        if (mLauncher != null) mLauncher.unregister();

        super.onDismiss(dialog);
        onDismiss(this);
    }

    private void onActivityResult(int result, Intent data) {
        if (mResultCallback != null) mResultCallback.onActivityResult(result, data);
    }

    /**
     * Subclasses override this to return their layout resource.
     */
    protected int layoutResId() {
        return 0;
    }
    protected void readyToShow(Dialog dlg) {}
    protected void setupViews(Dialog dlg) {}
    protected boolean onBackPressed() { return false; }

    protected int styleResId() { return R.style.BottomDialog; }

    protected int windowAt() { return AT_BOTTOM; }

    protected final void setWindowWidth(Dialog dlg, int padding) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.getWindowManager();
        Window window = dlg.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributesParams = window.getAttributes();
            Point size = getWindowSize(activity);
            // A negative padding, or one wider than half the window, is treated as 0: on a
            // 1080-wide window, padding 40 gives width 1000 and padding 600 gives 1080.
            if (padding < 0 || size.x < padding * 2) padding = 0;
            attributesParams.width = size.x - padding * 2;
            window.setAttributes(attributesParams);
        }
    }

    protected final void setWindowSize(Dialog dlg, int xPadding, int yPadding) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        activity.getWindowManager();
        Window window = dlg.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributesParams = window.getAttributes();
            Point size = getWindowSize(activity);
            // Each padding is checked against its own axis, so one can fall back to 0 while the
            // other still applies.
            if (xPadding < 0 || size.x < xPadding * 2) xPadding = 0;
            if (yPadding < 0 || size.y < yPadding * 2) yPadding = 0;
            attributesParams.width = size.x - xPadding * 2;
            attributesParams.height = size.y - yPadding * 2;
            window.setAttributes(attributesParams);
        }
    }

    private Point getWindowSize(FragmentActivity activity) {
        Point res = new Point();
        WindowManager windowManager = activity.getWindowManager();
        // When SBuild.isR() holds, the current window's bounds are read; otherwise the default
        // display's size is used.
        if (SBuild.isR()) {
            Rect r = windowManager.getCurrentWindowMetrics().getBounds();
            res.x = r.width();
            res.y = r.height();
        } else {
            Display display = windowManager.getDefaultDisplay();
            display.getSize(res);
        }
        return res;
    }

    protected void onDismiss(SDialogBase dlg) {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        log("onCreate");
        super.onCreate(savedInstanceState);
        // Settings and handlers are handed in by showDialog and not saved, so a dialog that the
        // system re-creates, as on rotation, closes instead of showing blank and reporting nothing.
        if (savedInstanceState != null) dismiss();
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
        super.onDestroy();
    }

    @Override
    public void startActivity(Intent intent) {
        Context context = getContext();
        String from = "";
        if (context != null) from = context.getApplicationInfo().packageName;
        // The intent is tagged with this app's package name and started only when that name was
        // found; with no context, nothing is started.
        if (intent != null && !from.isEmpty()) {
            intent.putExtra("EXTRA_START_ACTIVITY_FROM", from);
            super.startActivity(intent);
        }
    }

    public void startActivityForResult(Intent intent, SResultCallback callback) {
        Context context = getContext();
        String from = "";
        if (context != null) from = context.getApplicationInfo().packageName;
        // Unlike startActivity, this launches even when no package name was found, and tags the
        // intent with an empty string.
        if (intent != null) {
            intent.putExtra("EXTRA_START_ACTIVITY_FROM", from);
            // Only one callback is kept, so a second launch before a result arrives replaces the
            // first callback.
            mResultCallback = callback;
            mLauncher.launch(intent);

            // The same tag is also put on the host activity's intent; the cast assumes the host is
            // an SActivityBase.
            SActivityBase sActivity = (SActivityBase) getActivity();
            if (sActivity != null) {
                sActivity.getIntent().putExtra("EXTRA_START_ACTIVITY_FROM", from);
            }
        }
    }

    /**
     * tag names the fragment, newInstance builds one when none is found, and onShowDialog hands
     * settings to the reused or new instance.
     */
    protected interface OnShowDialogListener {
        String tag();
        SDialogBase newInstance();
        void onShowDialog(SDialogBase dialog);
    }

    static protected void showDialog(SActivityBase activity, OnShowDialogListener listener) {
        String tag = listener.tag();
        FragmentManager manager = activity.getSupportFragmentManager();
        SDialogBase dlg = null;
        Fragment f = manager.findFragmentByTag(tag);
        if (f instanceof SDialogBase) {
            dlg = (SDialogBase) f;
        }
        if (dlg == null) dlg = listener.newInstance();

        // Settings are applied even to an instance that is already added, so a repeat call updates
        // it without adding a second copy.
        listener.onShowDialog(dlg);
        if (!activity.isFinishing() && !dlg.isAdded()) {
            // commitAllowingStateLoss lets the add go through even after the activity's state has
            // been saved.
            manager.beginTransaction().add(dlg, tag).commitAllowingStateLoss();
        }
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
