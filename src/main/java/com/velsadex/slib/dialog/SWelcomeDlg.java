/*
 * Shows a welcome dialog with an optional message, an underlined link to the terms of use, and
 * decline and agree buttons whose choice goes to EventHandler as a boolean. showDialog stores the
 * message and handler through the base class's listener before setupViews reads them. Tapping the
 * message or the link opens STermsOfUseActivity and closes the dialog without calling the handler.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;

public class SWelcomeDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SWelcomeDlg";

    private String mMsg;
    private EventHandler mEventHandler;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_welcome;
    }

    @Override
    protected int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        TextView tv = dialog.findViewById(R.id.slib_dlg_wlc_tv_msg);
        // A null or empty message hides the view with GONE, so it takes no space.
        if (mMsg == null || mMsg.isEmpty()) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(mMsg);
            tv.setVisibility(View.VISIBLE);
        }
        tv.setOnClickListener(v -> {
            goCheck();
        });

        tv = dialog.findViewById(R.id.slib_dlg_wlc_tv_go_check);
        SpannableString tvContent = new SpannableString(tv.getContext().getString(R.string.slib_go_check));
        // The underline spans the whole string, from 0 to its length.
        tvContent.setSpan(new UnderlineSpan(), 0, tvContent.length(), 0);
        tv.setText(tvContent);
        tv.setOnClickListener(v -> {
            goCheck();
        });

        tv = dialog.findViewById(R.id.slib_dlg_wlc_stb_btn_decline);
        // Decline reports false and agree reports true, each before dismissing. If the handler is
        // null, the buttons just dismiss.
        tv.setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onClick(false);
            dismiss();
        });
        tv = dialog.findViewById(R.id.slib_dlg_wlc_stb_btn_agree);
        tv.setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onClick(true);
            dismiss();
        });
        // Touches outside the dialog do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);
    }

    private void goCheck() {
        SActivityBase activity = (SActivityBase) getActivity();
        // If there is no activity, nothing starts and the dialog stays open.
        if (activity == null) return;
        Intent intent = new Intent(activity, STermsOfUseActivity.class);
        activity.startActivity(intent);
        // The dialog closes after the terms screen starts, and the handler is not told.
        dismiss();
    }

    private void setup(String msg) {
        mMsg = msg;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase activity, String msg, EventHandler eventHandler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SWelcomeDlg newInstance() {
                return new SWelcomeDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SWelcomeDlg wDialog = (SWelcomeDlg) dialog;
                wDialog.setup(msg);
                wDialog.setEventHandler(eventHandler);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String str) {
    }

    public interface EventHandler {
        void onClick(boolean agree);
    }
}
