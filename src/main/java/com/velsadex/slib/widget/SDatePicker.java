/*
 * A DatePicker that restyles the selection dividers of its spinner NumberPickers at construction
 * and adds listener and date-string helpers. Each constructor walks the child views; on Android Q
 * and later it uses the public divider-height method, and on older versions it sets private
 * NumberPicker fields by reflection. The listener wrappers turn the platform callback into this
 * class's own interface, casting the view to SDatePicker. setMinDate and setMaxDate also accept
 * "yyyy-MM-dd" strings.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;

import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.utils.SScreen;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SDatePicker extends DatePicker {
    private static final String TAG = "SDatePicker";
    private static final boolean DEBUG = false;

    public interface OnDateChangedListener {
        void onDateChanged(SDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    public SDatePicker(Context context) {
        super(context);
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDivider(this);
    }

    public SDatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupDivider(this);
    }

    /**
     * Depth-first walk that does not descend into NumberPickers; when no NumberPicker exists, for
     * example in calendar mode, nothing changes.
     */
    private static void setupDivider(ViewGroup parent) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (child instanceof NumberPicker) {
                setupNumberPickerDivider((NumberPicker) child);
            } else if (child instanceof ViewGroup) {
                setupDivider((ViewGroup) child);
            }
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private static void setupNumberPickerDivider(NumberPicker picker) {
        if (SBuild.isQ()) {
            // On Q and later only the height is set; the divider color is left to the theme.
            picker.setSelectionDividerHeight(SScreen.dp2Px(0.5f));
            return;
        }
        // Looks up private fields by name; if a field is absent on a given Android version it is
        // simply skipped and no error is raised.
        Field[] fields = NumberPicker.class.getDeclaredFields();
        boolean hasSetDivider = false;
        boolean hasSetHeight = false;

        for (Field field : fields) {
            if (field.getName().equals("mSelectionDivider")) {
                hasSetDivider = true;
                field.setAccessible(true);
                try {
                    field.set(picker, new ColorDrawable(0xFFE8E8E8));
                } catch (IllegalArgumentException e) {
                    log("IllegalArgumentException");
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    log("Resources.NotFoundException");
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    log("IllegalAccessException");
                    e.printStackTrace();
                }
            }

            if (field.getName().equals("mSelectionDividerHeight")) {
                hasSetHeight = true;
                field.setAccessible(true);
                try {
                    field.set(picker, SScreen.dp2Px(1f));  // 设置高度
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Stops scanning once both fields have been found.
            if (hasSetDivider && hasSetHeight) {
                break;
            }
        }
    }

    public void init(int year, int monthOfYear, int dayOfMonth, final SDatePicker.OnDateChangedListener onDateChangedListener) {
        super.init(year, monthOfYear, dayOfMonth, (view, year12, monthOfYear13, dayOfMonth14) -> {
            // The null check lets callers pass a null listener; the date is still set.
            if (onDateChangedListener != null)
                onDateChangedListener.onDateChanged((SDatePicker) view, year12, monthOfYear13, dayOfMonth14);
        });
    }

    public void setOnDateChangedListener(final SDatePicker.OnDateChangedListener onDateChangedListener) {
        // The platform setOnDateChangedListener exists only from Oreo. Older versions can attach a
        // listener only through init, so the current year, month and day are passed back to keep
        // the date unchanged.
        if (SBuild.isOreo())
            super.setOnDateChangedListener((view, year, monthOfYear, dayOfMonth) -> {
                if (onDateChangedListener != null)
                    onDateChangedListener.onDateChanged((SDatePicker) view, year, monthOfYear, dayOfMonth);
            });
        else {
            super.init(getYear(), getMonth(), getDayOfMonth(), (view, year, monthOfYear, dayOfMonth) -> {
                if (onDateChangedListener != null)
                    onDateChangedListener.onDateChanged((SDatePicker) view, year, monthOfYear, dayOfMonth);
            });
        }
    }

    public void setMinDate(String minDateStr) {
        if (minDateStr == null || minDateStr.isEmpty())
            return;

        // Stays 0 on a parse error or null result, and only positive values are applied, so a bad
        // string, or a date at or before the epoch, leaves the limit unchanged.
        long minDate = 0;
        // The pattern is parsed in the default time zone, so the limit falls on local midnight of
        // that day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = simpleDateFormat.parse(minDateStr);
            if (date != null) {
                calendar.setTime(date);
                minDate = calendar.getTimeInMillis();
            }
        } catch (Exception e) {
            minDate = 0;
        }

        // Uses DatePicker's own millisecond overload, not this string version.
        if (minDate > 0)
            setMinDate(minDate);
    }

    public void setMaxDate(String maxDateStr) {
        if (maxDateStr == null || maxDateStr.isEmpty())
            return;

        // Same parsing and zero rule as setMinDate: an unparsable string leaves the current
        // maximum in place.
        long maxDate = 0;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        try {
            Date date = simpleDateFormat.parse(maxDateStr);
            if (date != null) {
                calendar.setTime(date);
                maxDate = calendar.getTimeInMillis();
            }
        } catch (Exception e) {
            maxDate = 0;
        }

        if (maxDate > 0)
            setMaxDate(maxDate);
    }

    private static void log(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }
}
