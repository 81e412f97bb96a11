/*
 * Shows a QR code image in a dialog. Tapping the image shares the drawable through SShare under a
 * localized title, and the close button dismisses the dialog. The flag that close sets lets
 * onDismiss tell that close apart from other dismissals, though it only logs the difference.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SShare;

public class SQrCodeDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SQrCodeDlg";

    /**
     * setupViews resets this each time the views are built; only the close button sets it.
     */
    private boolean mDismissed;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_qr_code;
    }

    @Override
    protected int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        log("setupViews");
        mDismissed = false;
        dialog.findViewById(R.id.slib_dlg_qc_iv_qrcode).setOnClickListener(view -> {
            String title = getContext().getString(R.string.slib_share_qrcode);
            int resId = R.drawable.img_slfview_qrcode;
            // getActivity is cast to SActivityBase, so the dialog must be hosted by one.
            SShare.shareImage((SActivityBase) getActivity(), title, resId);
        });
        dialog.findViewById(R.id.slib_dlg_qc_sib_close).setOnClickListener(view -> {
            mDismissed = true;
            dismiss();
        });
        dialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);
        if (mDismissed) log("dismissed");
    }

    public static void showDialog(SActivityBase activity) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SQrCodeDlg newInstance() {
                return new SQrCodeDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {

            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String str) {
    }
}
