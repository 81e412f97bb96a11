/*
 * Lets the user pick an hour and a minute with two scrolling pickers and returns them through
 * OnTimeSetListener when OK is pressed. showDialog seeds the starting hour, minute and listener
 * into fields that setupViews reads, so they must be set before the views are built. Each picker's
 * change listener then overwrites its field, and OK reports the current pair and dismisses.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SNumberPicker;

public class STimePickerDlg extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "STimePickerDlg";

    /**
     * These hold the starting values until setupViews runs, then track each picker's latest value.
     */
    private int mHour = 0;
    private int mMin = 0;

    private OnTimeSetListener mOnTimeSetListener;

    @Override
    protected int layoutResId() {
        return R.layout.slib_dialog_time_picker_temp;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        // Labels are zero-padded to two digits: i = 7 gives "07" and i = 15 gives "15". The index
        // equals the value, so the labels line up with hours 0 to 23.
        String[] data = new String[24];
        for (int i = 0; i < data.length; i++) {
            if (i < 10) {
                data[i] = "0" + i;
            } else {
                data[i] = "" + i;
            }
        }
        SNumberPicker snp = dialog.findViewById(R.id.slib_dlg_tp_snp_hour);
        // Keeps the picker's child views from taking focus.
        snp.setDescendantFocusability(SNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Labels are cleared before the range changes and set again afterwards, so a range is
        // never paired with a label array of another length. The range 0 to length - 1 gives one
        // value per label.
        snp.setDisplayedValues(null);
        snp.setMinValue(0);
        snp.setMaxValue(data.length - 1);
        snp.setDisplayedValues(data);
        snp.setValue(mHour);
        snp.setOnValueChangeListener((picker, oldVal, newVal) -> {
            mHour = newVal;
        });

        // Same padding for minutes, 0 to 59.
        data = new String[60];
        for (int i = 0; i < data.length; i++) {
            if (i < 10) {
                data[i] = "0" + i;
            } else {
                data[i] = "" + i;
            }
        }
        snp = dialog.findViewById(R.id.slib_dlg_tp_snp_min);
        snp.setDescendantFocusability(SNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        snp.setDisplayedValues(null);
        snp.setMinValue(0);
        snp.setMaxValue(data.length - 1);
        snp.setDisplayedValues(data);
        snp.setValue(mMin);
        snp.setOnValueChangeListener((picker, oldVal, newVal) -> {
            mMin = newVal;
        });

        // Only OK reports a time. If the listener is null, OK just dismisses.
        dialog.findViewById(R.id.slib_dlg_tp_stb_ok).setOnClickListener(view -> {
            if (mOnTimeSetListener != null) {
                mOnTimeSetListener.onTimeSet(mHour, mMin);
            }
            dismiss();
        });
    }

    private void setHour(int hour) {
        mHour = hour;
    }

    private void setMin(int min) {
        mMin = min;
    }

    private void setOnTimeSetListener(OnTimeSetListener listener) {
        mOnTimeSetListener = listener;
    }

    public static void showDialog(SActivityBase activity, int hour, int min,
                                  OnTimeSetListener onTimeSetListener) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public STimePickerDlg newInstance() {
                return new STimePickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                STimePickerDlg sDialog = (STimePickerDlg) dialog;
                sDialog.setHour(hour);
                sDialog.setMin(min);
                sDialog.setOnTimeSetListener(onTimeSetListener);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String str) {
    }

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int min);
    }
}
