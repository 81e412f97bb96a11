/*
 * Shows the platform DatePickerDialog for a date given as yyyy-MM-dd text, optionally bounded by
 * minimum and maximum dates in the same format, and forwards the chosen date to OnDateSetListener.
 * showDialog stores the strings and the listener on a new instance before showing it, and
 * onCreateDialog parses them. It overrides onCreateDialog without calling the base version, so the
 * base layout setup and result launcher are not used here.
 */
package com.velsadex.slib.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SDatePicker extends SDialogBase implements android.app.DatePickerDialog.OnDateSetListener {
    private static final String TAG = "SDatePicker";
    private static final boolean DEBUG = false;

    private String mCurDate;
    private String mMinDate;
    private String mMaxDate;
    private OnDateSetListener mOnDateSetListener;

    public interface OnDateSetListener {
        /**
         * month is zero-based, as the platform picker gives it, so March is 2.
         */
        void onDateSet(int year, int month, int day);
    }

    private void setDate(String curDate, String minDate, String maxDate) {
        mCurDate = curDate;
        mMinDate = minDate;
        mMaxDate = maxDate;
    }

    private void setOnDateSetListener(OnDateSetListener listener) {
        mOnDateSetListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar c = Calendar.getInstance();
        Date date;
        try {
            // A current date that fails to parse, null included, falls back to today.
            date = sdf.parse(mCurDate);
        } catch (Exception e) {
            date = new Date();
        }
        c.setTime(date);
        // Long.MIN_VALUE means no lower bound; a parse failure of mMinDate leaves it at that value.
        long minTime = Long.MIN_VALUE;
        Calendar minC = Calendar.getInstance();
        try {
            date = sdf.parse(mMinDate);
            minC.setTime(date);
            minTime = minC.getTimeInMillis();
        } catch (Exception ignored) {}
        // A start date that is not after the minimum is moved up to it: current 2020-01-01 with
        // minimum 2020-03-01 opens on 2020-03-01.
        if (minTime != Long.MIN_VALUE && !c.after(minC)) c = (Calendar) minC.clone();
        // Parsed like the minimum and using the same sentinel; a start date past the maximum is
        // not moved here.
        long maxTime = Long.MIN_VALUE;
        Calendar maxC = Calendar.getInstance();
        try {
            date = sdf.parse(mMaxDate);
            maxC.setTime(date);
            maxTime = maxC.getTimeInMillis();
        } catch (Exception ignored) {}
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        Context ctx = getContext();
        // Thrown when the fragment is not attached to a context.
        if (ctx == null) throw new IllegalArgumentException("获取不到Context，无法创建对话框！");
        DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, this, year, month, day);
        DatePicker pkr = datePickerDialog.getDatePicker();
        // Bounds apply only when parsed.
        if (minTime != Long.MIN_VALUE) pkr.setMinDate(minTime);
        if (maxTime != Long.MIN_VALUE) pkr.setMaxDate(maxTime);
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (mOnDateSetListener != null) mOnDateSetListener.onDateSet(year, month, dayOfMonth);
    }

    public static void showDialog(AppCompatActivity activity, String curDate, String minDate, String maxDate, OnDateSetListener listener) {
        SDatePicker picker = new SDatePicker();
        picker.setDate(curDate, minDate, maxDate);
        picker.setOnDateSetListener(listener);
        // Always adds a new instance; it does not go through SDialogBase.showDialog, which reuses
        // one found under the same tag.
        picker.show(activity.getSupportFragmentManager(), TAG);
    }

    private void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
