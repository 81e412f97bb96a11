/*
 * Converts between three time units used across the library: epoch (int seconds since 1970), clock
 * (minutes since local midnight) and depoch (a local calendar date counted as whole days since
 * 1970-01-01). To get a depoch, local date fields are reinterpreted in GMT before dividing by
 * DAY_SECOND, so the zone offset and daylight saving drop out; getDayBeginEpoch reverses this to
 * local midnight. Month, year and day-of-period helpers chain these conversions, and most treat an
 * epoch or depoch of 0 as now.
 */
package com.velsadex.slib.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.velsadex.slib.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SDateTime {
    private static final boolean DEBUG = false;
    private static final String TAG = "SDateTime";

    /**
     * Half a day is 720 minutes; clock values below it are shown as AM in 12-hour format.
     */
    private static final int MID_DAY_CLOCK = 24 * 60 / 2;
    /**
     * A day has 1440 minutes; clock values are reduced modulo this before the hour is taken.
     */
    public static final int CLOCK_VALUE_MAX = 24 * 60;

    /*** weekday of depoch 0 (a Thursday), counted from Sunday = 0 ***/
    private static final int DEPOCH_FIRST_WEEKDAY = 4;

    /**
     * A day has 86400 seconds; dividing GMT-based seconds by this gives a whole-day depoch.
     */
    public static final int DAY_SECOND = 24 * 60 * 60;

    /*** clock is the minutes since 00:00***/
    public static String getTimeString(int clock) {
        // Hours are neither padded nor wrapped and only minutes get a leading zero, so 545 gives
        // "9:05" and 1500 gives "25:00".
        int hour = clock / 60;
        int min = clock % 60;
        String r = "" + hour + ":";
        if (min < 10) {
            r += "0";
        }
        r += min;
        return r;
    }

    /*** clock is the minutes since 00:00***/
    public static String getClockString(Context context, int clock) {
        String r;
        // Negative clocks yield an empty string rather than a formatted time.
        if (clock < 0) {
            return "";
        }
        if (DateFormat.is24HourFormat(context)) {
            int hour;
            int min;
            // Wrapping first means 1500 shows as 01:00; minutes need no wrap because 1440 is a
            // multiple of 60.
            hour = (clock % CLOCK_VALUE_MAX) / 60;
            min = clock % 60;
            r = String.format(Locale.getDefault(), "%02d:%02d", hour, min);
        } else {
            int hour;
            int min;
            // Hours map 0–23 onto 0–11 and 0 becomes 12, so clock 30 gives "12:30 AM" and 780
            // gives "1:00 PM".
            hour = ((clock % CLOCK_VALUE_MAX) / 60) % 12;
            if (hour == 0) {
                hour = 12;
            }
            min = clock % 60;
            char c;
            if (clock < MID_DAY_CLOCK) {
                c = 'A';
            } else {
                c = 'P';
            }
            r = String.format(Locale.getDefault(), "%d:%02d %cM", hour, min, c);
        }
        return r;
    }

    /*** clock: the minutes since 00:00***/
    public static int getClock(int epoch) {
        Calendar calendar = Calendar.getInstance();
        // Multiplying by 1000L widens to long before the product, because an int epoch times 1000
        // overflows int; the other helpers do the same.
        calendar.setTimeInMillis(epoch * 1000L);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        log("------------>>> hour: " + hour);
        log("------------>>> min: " + min);
        return (hour * 60 + min);
    }

    public static int getEpochTime() {
        return (int)(System.currentTimeMillis() / 1000);
    }

    public static int getEpoch(String dateString) {
        if (dateString == null || dateString.isEmpty()) {
            return 0;
        }
        // The date is parsed as midnight in the default time zone; null, empty and unparseable
        // input all return 0.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        try {
            Date d = dateFormat.parse(dateString);
            calendar.setTime(d);
            return (int)(calendar.getTimeInMillis() / 1000);
        } catch (ParseException e) {
            log("ParseException: " + e.getMessage());
            return 0;
        }
    }

    /*** epoch default to current time ***/
    public static int getMonthBegin(int epoch) {
        // Zero stands for now, here and in the other month and year helpers.
        if (epoch == 0) {
            epoch = (int) (System.currentTimeMillis() / 1000);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epoch * 1000L);
        // Fields move to the 1st at 00:00:00 local time; milliseconds are left unchanged, but the
        // division by 1000 discards them.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        int r = (int) (calendar.getTimeInMillis() / 1000);
        log("getMonthBegin: " + r);
        return r;
    }

    /*** epoch default to current time ***/
    public static int getMonthEnd(int epoch) {
        if (epoch == 0) {
            epoch = (int) (System.currentTimeMillis() / 1000);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epoch * 1000L);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Going to the 1st before adding a month lands on the next month's first day. Subtracting
        // one second below then gives the month's last second, for example 23:59:59 on 29 February
        // 2024 for any February 2024 epoch.
        calendar.add(Calendar.MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        int r = ((int)(calendar.getTimeInMillis() / 1000) - 1);
        log("getMonthEnd: " + r);
        return r;
    }

    /**
     * Counts the days in the local month of epoch from the depochs of its first and last day,
     * inclusively; February 2024 gives 19782 - 19754 + 1 = 29.
     */
    public static int getMonthDayMax(int epoch) {
        if (epoch == 0) {
            epoch = (int) (System.currentTimeMillis() / 1000);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epoch * 1000L);
        int yearOfEpoch = calendar.get(Calendar.YEAR);
        int monthOfEpoch = calendar.get(Calendar.MONTH);
        // Switching to GMT and reapplying the local year and month reinterprets the local date in
        // GMT, so the division below yields a whole-day index free of the zone offset.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.set(Calendar.YEAR, yearOfEpoch);
        calendar.set(Calendar.MONTH, monthOfEpoch);

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        int beginDepoch = (int) (calendar.getTimeInMillis() / 1000 / DAY_SECOND);
        log("getMonthBegin: " + beginDepoch);

        // The calendar has been moved, so it is reset to epoch in the local zone to read the year
        // and month again for the last-day pass.
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTimeInMillis(epoch * 1000L);
        int yearOfEpoch2 = calendar.get(Calendar.YEAR);
        int monthOfEpoch2 = calendar.get(Calendar.MONTH);
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.set(Calendar.YEAR, yearOfEpoch2);
        calendar.set(Calendar.MONTH, monthOfEpoch2);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // From the 1st, one month forward and then one day back reaches the month's last day,
        // whether it has 28, 29, 30 or 31 days.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int endDepoch = (int) (calendar.getTimeInMillis() / 1000 / DAY_SECOND);
        log("getMonthEnd: " + endDepoch);
        return (endDepoch - beginDepoch + 1);
    }

    /*** epoch default to current time ***/
    public static int getYearBegin(int epoch) {
        if (epoch == 0) {
            epoch = (int) (System.currentTimeMillis() / 1000);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epoch * 1000L);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        int r = (int) (calendar.getTimeInMillis() / 1000);
        log("getYearBegin: " + r);
        return r;
    }

    /*** epoch default to current time ***/
    public static int getYearEnd(int epoch) {
        if (epoch == 0) {
            epoch = (int) (System.currentTimeMillis() / 1000);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epoch * 1000L);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.YEAR, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        int r = ((int) (calendar.getTimeInMillis() / 1000) - 1);
        log("getYearEnd: " + r);
        return r;
    }

    public static int getDayOfMonth(int depoch) {
        // The result is zero-based, so the month's first day returns 0; February 2024 depoch 19758
        // (the 5th) gives 19758 - 19754 = 4. A depoch of 0 or less is read as today by
        // getDayBeginEpoch.
        return depoch - getDepoch(getMonthBegin(getDayBeginEpoch(depoch)));
    }

    public static int getDayOfYear(int depoch) {
        // Zero-based day of the year, counted from the depoch of 1 January in the same local year.
        return depoch - getDepoch(getYearBegin(getDayBeginEpoch(depoch)));
    }

    public static String getTimestampSuffix() {
        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
        // Fourteen digits of local time, from year down to second, matching the length
        // isTimestampSuffix checks.
        dateFormat.applyPattern("yyyyMMddHHmmss");
        return dateFormat.format(new java.util.Date());
    }

    public static boolean isTimestampSuffix(String str) {
        if (str == null) return false;
        if (str.length() != 14) {
            return false;
        }
        // The digits are regrouped into yyyy-MM-dd HH:mm:ss, and the string counts only if that
        // text parses. The length check above also keeps these substring calls in range.
        String dateStr = str.substring(0, 4) + "-" + str.substring(4, 6) + "-" + str.substring(6, 8);
        dateStr += " " + str.substring(8, 10) + ":" + str.substring(10, 12) + ":" + str.substring(12, 14);
        java.text.DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            dateFormat.parse(dateStr);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public static int getWeekdayNameResId(Calendar calendar) {
        // DAY_OF_WEEK counts from SUNDAY = 1, so subtracting it gives the 0-based index the int
        // overload expects.
        return getWeekdayNameResId(calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
    }

    /*** dayOfWeek: 0 = Sunday ... 6 = Saturday ***/
    public static int getWeekdayNameResId(int dayOfWeek) {
        switch (dayOfWeek) {
            case 0:
                return R.string.slib_ww0;
            case 1:
                return R.string.slib_ww1;
            case 2:
                return R.string.slib_ww2;
            case 3:
                return R.string.slib_ww3;
            case 4:
                return R.string.slib_ww4;
            case 5:
                return R.string.slib_ww5;
            case 6:
                return R.string.slib_ww6;
        }
        // Indexes outside 0–6 return 0 instead of a string resource id.
        return 0;
    }

    public static int getDepochWeekday(int depoch) {
        // Depoch 0 was a Thursday (4), so depoch 3 gives (3 + 4) % 7 = 0, a Sunday; negative
        // depochs give negative results under Java's %.
        return (depoch + DEPOCH_FIRST_WEEKDAY) % 7;
    }

    /*** get depoch of day specified by year, month and day***/
    public static int getDepoch(int year, int month, int day) {
        try {
            Calendar calendar = Calendar.getInstance();
            // Month is the 0-based Calendar month; the time of day stays at now, but getDepoch
            // keeps only the date.
            calendar.set(year, month, day);
            return getDepoch((int) (calendar.getTimeInMillis() / 1000));
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return 0;
        }
    }

    /*** get depoch of the date that stored in the epoch***/
    public static int getDepoch(int epoch) {
        if (epoch == 0) { //current day
            epoch = (int) (System.currentTimeMillis() / 1000);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(epoch * 1000L);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Reapplying the local date in GMT makes the division count local days. In UTC+8, epoch
        // 1707148800 is 6 Feb 2024 00:00 locally and gives 19759, while plain division would give
        // 19758.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        int r = (int) (calendar.getTimeInMillis() / 1000 / DAY_SECOND);
        log("depoch " + r);
        return r;
    }

    /*** get epoch of begin of the day specified by depoch***/
    public static int getDayBeginEpoch(int depoch) {
        if (depoch <= 0) { //current day
            depoch = getDepoch(0);
        }
        Calendar calendar = Calendar.getInstance();
        // The depoch is read back in GMT to get its calendar date, which calendar2 then rebuilds
        // as 00:00:00 in the default zone; its leftover milliseconds are dropped by the division
        // below.
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        calendar.setTimeInMillis((long) depoch * DAY_SECOND * 1000L);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(Calendar.YEAR, year);
        calendar2.set(Calendar.MONTH, month);
        calendar2.set(Calendar.DAY_OF_MONTH, day);
        calendar2.set(Calendar.HOUR_OF_DAY, 0);
        calendar2.set(Calendar.MINUTE, 0);
        calendar2.set(Calendar.SECOND, 0);
        return (int) (calendar2.getTimeInMillis() / 1000);
    }

    public static String getDateString(int epoch) {
        // The argument goes through getDayBeginEpoch, so it is read as a depoch, with 0 or less
        // meaning today.
        return getDateString(getDayBeginEpoch(epoch), null);
    }

    public static String getDateString(int epoch, String separator) {
        // A null separator falls back to "-", giving for example 2024-02-05; "/" would give
        // 2024/02/05.
        if (separator == null) separator = "-";
        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getInstance();
        dateFormat.applyPattern("yyyy" + separator + "MM" + separator + "dd");
        long msec = (long) epoch * 1000;
        try {
            // Formatting uses the default time zone, matching the local midnight that
            // getDayBeginEpoch returns.
            return dateFormat.format(msec);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return "";
        }
    }

    private static void log(String msg) {
    }
}
