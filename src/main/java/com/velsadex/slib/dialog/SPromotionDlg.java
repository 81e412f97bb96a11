/*
 * Shows a promotion card for an app: its name, a short description, a title and badge chosen from
 * the promotion kind, and a logo loaded from a URL, with close and OK buttons. showDialog gives
 * the base class a listener that creates the dialog and copies the values and handler into its
 * fields. setupViews then wires the buttons, and updateInfo fills the views from those fields, so
 * the fields must be set before setupViews runs. The mDismissed flag is shared between the button
 * handlers and onDismiss, so a button press reports only its own event and any other dismissal
 * reports onCancel.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

public class SPromotionDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPromotionDlg";

    private String mName;
    private String mLogo;
    private String mBrief;
    private String mPromotion;
    private EventHandler mEventHandler;

    /**
     * Each button sets this before it dismisses, so onDismiss can tell a button close from any
     * other and does not call onCancel a second time; setupViews resets it each time the views are
     * built.
     */
    private boolean mDismissed;

    public interface EventHandler {
        void onOk();
        void onCancel();
    }

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_promotion;
    }

    @Override
    protected int windowAt() {
        return AT_ANYWHERE;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        mDismissed = false;
        dialog.findViewById(R.id.slib_dlg_pmt_sib_close).setOnClickListener(view -> {
            if (mEventHandler != null) mEventHandler.onCancel();
            mDismissed = true;
            dismiss();
        });
        dialog.findViewById(R.id.slib_dlg_pmt_stb_ok).setOnClickListener(view -> {
            if (mEventHandler != null) mEventHandler.onOk();
            mDismissed = true;
            dismiss();
        });
        // Touches outside the card do not dismiss it.
        dialog.setCanceledOnTouchOutside(false);

        updateInfo(dialog);
    }

    @Override
    public void onDismiss(SDialogBase dialog) {
        super.onDismiss(dialog);
        // Example: tapping close calls onCancel, sets the flag and dismisses, so when dismissal
        // reaches here the flag is true and onCancel is not repeated. A dismissal that did not go
        // through a button finds false and reports onCancel.
        if (mDismissed) return;
        if (mEventHandler != null) mEventHandler.onCancel();
    }

    /**
     * Fills the text views first: a null or "new" promotion gets the new-item title, and any other
     * value, such as "hot", gets the general promotion title.
     */
    private void updateInfo(Dialog dialog) {
        ((TextView)dialog.findViewById(R.id.slib_dlg_pmt_tv_name)).setText(mName);
        ((TextView)dialog.findViewById(R.id.slib_dlg_pmt_tv_brief)).setText(mBrief);
        ((TextView)dialog.findViewById(R.id.slib_dlg_pmt_tv_title)).setText(
                mPromotion == null || mPromotion.equals("new") ?
                        dialog.getContext().getString(R.string.slib_promotion_new) :
                        dialog.getContext().getString(R.string.slib_promotion_title));
        ImageView iv = dialog.findViewById(R.id.slib_dlg_pmt_iv_pmt);
        // Zero means no badge. Only "new", "hot" and "sale" map to a drawable, so null or any
        // other value leaves it at zero; for example "hot" gives img_pmt_hot, while "promo" stays
        // zero.
        int imgId = 0;
        if (mPromotion != null) {
            switch (mPromotion) {
                case "new":
                    imgId = R.drawable.img_pmt_new;
                    break;
                case "hot":
                    imgId = R.drawable.img_pmt_hot;
                    break;
                case "sale":
                    imgId = R.drawable.img_pmt_sale;
                    break;
                default:
                    break;
            }
        }
        if (imgId == 0) {
            // INVISIBLE rather than GONE keeps the badge's space in the layout.
            iv.setVisibility(View.INVISIBLE);
        } else {
            iv.setVisibility(View.VISIBLE);
            iv.setImageResource(imgId);
        }

        // A null or empty logo skips loading and leaves the logo view as the layout defines it.
        if (mLogo != null && !mLogo.isEmpty()) {
            iv = dialog.findViewById(R.id.slib_dlg_pmt_iv_logo);
            // The URL is the prefix that SAppInfo.getResUrl returns for this logo, followed by the
            // logo name itself.
            String logoUrl = SAppInfo.getResUrl(dialog.getContext(), mLogo) + mLogo;
            RequestOptions rOpts = new RequestOptions();
            List<Transformation<Bitmap>> ts = new ArrayList<>();
            // The corner radius is 10dp converted to pixels, so it looks the same across screen
            // densities.
            ts.add(new RoundedCorners(SScreen.dp2Px(10.0f)));
            rOpts = rOpts.transform(new MultiTransformation(ts));
            // An exception thrown while starting the Glide load is caught, so the dialog still
            // shows, only without a logo.
            try {
                Glide.with(dialog.getContext()).load(logoUrl).apply(rOpts).into(iv);
            } catch (Exception e) {
                log("Glide Exception: " + e.getMessage());
            }
        }
    }

    private void setInfo(String name, String logo, String brief, String promotion) {
        mName = name;
        mLogo = logo;
        mBrief = brief;
        mPromotion = promotion;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    public static void showDialog(SActivityBase activity, String name, String logo, String brief, String promotion, EventHandler eventHandler) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SPromotionDlg newInstance() {
                return new SPromotionDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SPromotionDlg pDialog = (SPromotionDlg) dialog;
                pDialog.setInfo(name, logo, brief, promotion);
                pDialog.setEventHandler(eventHandler);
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
