/*
 * Shows a message dialog with an optional icon, a message and up to two buttons. showDialog gives
 * the dialog base a factory for a new instance and a callback that copies the icon, the texts and
 * the handler into it. setupViews later reads those fields to fill the layout, so they must be set
 * before it runs. An icon of 0, or a null or empty text, hides that element. A click on either
 * button reports which side was pressed and then closes the dialog.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

public class SMsgDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SMsgDlg";

    public interface EventHandler {
        void onClick(boolean left);
    }

    /**
     * Drawable resource id for the icon; 0 hides the image view instead of loading anything.
     */
    private int mIconResId;
    private String mMsg, mLeftBtn, mRightBtn;
    private EventHandler mEventHandler;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_msg;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        ImageView iv = dialog.findViewById(R.id.slib_dlg_msg_iv_icon);
        if (mIconResId == 0) {
            iv.setVisibility(View.GONE);
        } else {
            iv.setImageResource(mIconResId);
            iv.setVisibility(View.VISIBLE);
        }

        TextView tv = dialog.findViewById(R.id.slib_dlg_msg_tv_msg);
        if (mMsg != null && !mMsg.isEmpty()) {
            tv.setText(mMsg);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }

        tv = dialog.findViewById(R.id.slib_dlg_msg_stb_btn_left);
        if (mLeftBtn != null && !mLeftBtn.isEmpty()) {
            tv.setText(mLeftBtn);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
        // The left button reports true and the right one reports false; the dialog is dismissed
        // even when no handler is set.
        tv.setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onClick(true);
            dismiss();
        });

        tv = dialog.findViewById(R.id.slib_dlg_msg_stb_btn_right);
        if (mRightBtn != null && !mRightBtn.isEmpty()) {
            tv.setText(mRightBtn);
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
        tv.setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onClick(false);
            dismiss();
        });
        // A touch outside the window does not close the dialog, so a stray tap cannot skip the
        // buttons.
        dialog.setCanceledOnTouchOutside(false);

        if (DEBUG) log("setupViews");
    }

    private void setup(int icon, String msg, String leftBtn, String rightBtn) {
        mIconResId = icon;
        mMsg = msg;
        mLeftBtn = leftBtn;
        mRightBtn = rightBtn;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * A null or empty leftBtn or rightBtn hides that button. With a null handler, a button only
     * closes the dialog.
     */
    public static void showDialog(SActivityBase activity, int icon, String msg, String leftBtn, String rightBtn, EventHandler handler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SMsgDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SMsgDlg) dialog).setup(icon, msg, leftBtn, rightBtn);
                ((SMsgDlg) dialog).setEventHandler(handler);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    @Override
    protected int windowAt() {
        return AT_ANYWHERE;
    }

    private static void log(String msg) {
        if (DEBUG) Log.v(TAG, msg);
    }
}
