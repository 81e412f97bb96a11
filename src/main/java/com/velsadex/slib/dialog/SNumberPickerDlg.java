/*
 * Shows one or two number pickers, each described by an Info with a title, a range, a starting
 * value and an optional listener for labels and messages. showDialog stores a list of Info on the
 * new instance, wrapping a single Info in a fresh list. setupViews finds the views and calls
 * updateInfoList, which configures picker 0 and, when a second Info exists, picker 1 and shows its
 * group. The current values are kept in mValue1 and mValue2 and passed to the dismiss listener,
 * together with whether the OK button closed the dialog.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SNumberPicker;

import java.util.ArrayList;
import java.util.List;

public class SNumberPickerDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SNumberPickerDlg";

    /**
     * getDisplayValue labels each value, and a null or empty result falls back to the number.
     * getMessage gives the text shown for the selected value. onValueChanged runs after each
     * change of the picker.
     */
    public interface OnEventListener {
        String getMessage(int newValue);
        String getDisplayValue(int value);
        void onValueChanged(SNumberPickerDlg numberPickerDlg, int oldValue, int newValue);
    }

    public interface OnDismissListener {
        void onDismiss(SNumberPickerDlg numberPickerDlg, int value1, int value2, boolean confirmed);
    }

    /**
     * setPickerGroup changes these fields in place, clamping maxValue and value on the caller's
     * object.
     */
    public static class Info {
        public String title;
        public int minValue, maxValue;
        public int value;
        public OnEventListener listener;
    }

    private final TextView[] mArrTvTitle = new TextView[2];
    private final SNumberPicker[] mArrNumberPicker = new SNumberPicker[2];
    private TextView mTvMsg;
    private View mLayPickerGroup2;
    /**
     * Latest value of picker 0 and picker 1; mValue2 keeps its default of 0 when only one Info is
     * given.
     */
    private int mValue1, mValue2;
    private boolean mConfirmed;
    private List<Info> mInfoList;
    private OnDismissListener mOnDismissListener;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_number_picker;
    }

    @Override
    protected void setupViews(Dialog dialog) {
        // Reset on each setup, so a dismissal by any route other than OK reports confirmed as
        // false.
        mConfirmed = false;
        mTvMsg = dialog.findViewById(R.id.slib_dlg_np_tv_msg);
        mArrTvTitle[0] = dialog.findViewById(R.id.slib_dlg_np_tv_title1);
        mArrTvTitle[1] = dialog.findViewById(R.id.slib_dlg_np_tv_title2);
        mArrNumberPicker[0] = dialog.findViewById(R.id.slib_dlg_np_snp_picker1);
        mArrNumberPicker[1] = dialog.findViewById(R.id.slib_dlg_np_snp_picker2);
        mLayPickerGroup2 = dialog.findViewById(R.id.slib_dlg_np_lay_picker2);
        updateInfoList(mInfoList);
        dialog.findViewById(R.id.slib_dlg_np_stb_ok).setOnClickListener(v -> {
            mConfirmed = true;
            dismiss();
        });
        if (DEBUG) log("setupViews");
    }

    @Override
    protected void onDismiss(SDialogBase dialog) {
        if (mOnDismissListener != null) mOnDismissListener.onDismiss(this, mValue1, mValue2, mConfirmed);
    }

    /**
     * Configures picker num, which must be 0 or 1, from mInfoList.get(num); any other index
     * returns at once. The list must hold more than num entries.
     */
    private void setPickerGroup(int num) {
        if (num < 0 || num > 1) return;
        Info info = mInfoList.get(num);

        TextView tv = mArrTvTitle[num];
        tv.setText(info.title);
        // Tapping a title closes the dialog without setting mConfirmed, so the dismiss listener
        // receives false.
        tv.setOnClickListener(v -> {
            if (DEBUG) log("click tv");
            getDialog().dismiss();
        });

        // Clamps in order: an inverted range collapses to the minimum, then the value is pulled
        // inside it. For example, min 5, max 3 and value 9 become max 5 and value 5.
        if (info.maxValue < info.minValue) {
            info.maxValue = info.minValue;
        }
        if (info.value < info.minValue) {
            info.value = info.minValue;
        }
        if (info.value > info.maxValue) {
            info.value = info.maxValue;
        }

        // One label per value in the range. For example, min 1 and max 3 give three labels, which
        // read "1", "2", "3" without a listener.
        int len = info.maxValue - info.minValue + 1;
        int iMsg = 0;
        String msg;
        String[] sa = new String[len];
        for(int i = info.minValue; i <= info.maxValue; i++) {
            if (info.listener != null) {
                msg = info.listener.getDisplayValue(i);
            } else {
                msg = "";
            }
            if (msg == null || msg.isEmpty()) {
                msg = "" + i;
            }
            sa[iMsg++] = msg;
        }

        SNumberPicker p = mArrNumberPicker[num];
        p.setDescendantFocusability(SNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The labels are cleared before min and max change, so the old array is not in place while
        // the range changes. The new labels are set only after the range matches their length.
        p.setDisplayedValues(null);
        p.setMinValue(info.minValue);
        p.setMaxValue(info.maxValue);
        p.setDisplayedValues(sa);
        p.setValue(info.value);
        // Records the starting value, so dismissal reports it even if the picker is never moved.
        if (num == 0) {
            mValue1 = info.value;
        } else {
            mValue2 = info.value;
        }
        updateMsg(info, info.value);

        // num is captured, so each listener writes only its own picker's value slot. The message
        // and the callback run only when this picker's Info has a listener.
        p.setOnValueChangeListener((picker, oldVal, newVal) -> {
            if (num == 0) {
                mValue1 = newVal;
            } else {
                mValue2 = newVal;
            }
            if (info.listener != null) {
                updateMsg(info, newVal);
                info.listener.onValueChanged(SNumberPickerDlg.this, oldVal, newVal);
            }
        });
    }

    /**
     * Both pickers share one message view, so the last picker updated decides its text. Without a
     * listener the view is left unchanged; a null or empty message hides it.
     */
    private void updateMsg(Info info, int value) {
        String msg;
        if (info.listener != null) {
            msg = info.listener.getMessage(value);
            if (msg == null) {
                msg = "";
            }
            mTvMsg.setText(msg);
            if (msg.isEmpty()) {
                mTvMsg.setVisibility(View.GONE);
            } else {
                mTvMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setInfoList(List<Info> infoList) {
        mInfoList = infoList;
    }

    /**
     * Can replace the pickers while the dialog is shown, but it needs the views that setupViews
     * found. Null or empty input returns without touching any view, and entries after the second
     * are ignored.
     */
    public void updateInfoList(List<Info> infoList) {
        mInfoList = infoList;
        if (mInfoList == null || mInfoList.isEmpty()) return;
        setPickerGroup(0);
        if (mInfoList.size() > 1) {
            setPickerGroup(1);
            mLayPickerGroup2.setVisibility(View.VISIBLE);
        } else {
            mLayPickerGroup2.setVisibility(View.GONE);
        }
    }

    private void setOnDismissListener(OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    /**
     * Only the first two entries of the list are shown.
     */
    public static void showDialog(SActivityBase activity, List<Info> list) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                ((SNumberPickerDlg) dialog).setInfoList(list);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    /**
     * The single-Info forms wrap info in a new list. Only the form below also registers a dismiss
     * listener.
     */
    public static void showDialog(SActivityBase activity, Info info) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                List<Info> list = new ArrayList<>();
                list.add(info);
                ((SNumberPickerDlg) dialog).setInfoList(list);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    public static void showDialog(SActivityBase activity, Info info, OnDismissListener onDismissListener) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                List<Info> list = new ArrayList<>();
                list.add(info);
                SNumberPickerDlg numberPickerDlg = (SNumberPickerDlg) dialog;
                numberPickerDlg.setInfoList(list);
                numberPickerDlg.setOnDismissListener(onDismissListener);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) Log.v(TAG, msg);
    }
}
