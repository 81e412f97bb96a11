/*
 * Shows a prompt with three buttons, go score, cancel and ask later. Each button reports to the
 * EventHandler and then dismisses the dialog. mDismissed marks a close made by a button, so
 * onDismiss sends onCancel only for other closes, such as the back key. Touches outside do not
 * close it.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;

import androidx.annotation.NonNull;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SAskScoringDlg extends SDialogBase {
    private static final String TAG = "SAskScoringDlg";
    private static final boolean DEBUG = false;

    private EventHandler mEventHandler;
    private boolean mDismissed;

    public interface EventHandler {
        void onGoScore();
        void onCancel();
        void onAskLater();
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_ask_scoring;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        // Reset on each view setup so that a dialog built again still reports a close not made by
        // a button.
        mDismissed = false;

        dlg.findViewById(R.id.slib_dlg_as_stb_go_score).setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onGoScore();
            // Set before dismiss so that onDismiss does not report a second event, onCancel, after
            // this one.
            mDismissed = true;
            SAskScoringDlg.this.dismiss();
        });

        dlg.findViewById(R.id.slib_dlg_as_stb_cancel).setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onCancel();
            mDismissed = true;
            SAskScoringDlg.this.dismiss();
        });

        dlg.findViewById(R.id.slib_dlg_as_stb_ask_later).setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onAskLater();
            mDismissed = true;
            SAskScoringDlg.this.dismiss();
        });

        dlg.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDismiss(@NonNull SDialogBase dlg) {
        super.onDismiss(dlg);

        if (mDismissed) return;
        if (mEventHandler != null) mEventHandler.onCancel();
    }

    @Override
    protected int windowAt() {
        return AT_ANYWHERE;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Reuses a fragment already added under TAG and only swaps in the new handler; otherwise it
     * creates and adds a new one.
     */
    public static void showDialog(SActivityBase activity, EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public SAskScoringDlg newInstance() {
                return new SAskScoringDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                ((SAskScoringDlg) dlg).setEventHandler(handler);
            }
        });
    }

    static private void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
