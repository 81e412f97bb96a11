/*
 * Schedules one wake-up alarm that broadcasts an intent whose action is given to the constructor,
 * or the minute-tick action by default. start cancels any earlier alarm, obtains the AlarmManager
 * and a broadcast PendingIntent once and reuses them, then takes the trigger time from the
 * TickCallback or the next whole minute. Each start sets a single one-shot alarm, so a repeating
 * tick needs start to be called again.
 */
package com.velsadex.slib.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.AlarmManagerCompat;

public class SAlarmService {
    private static final String TAG = "SAlarmService";
    private static final boolean DEBUG = false;

    private static final int MINUTE_INTERVAL = 60 * 1000;
    public static final String ACTION_MINUTE_TICK = "com.velsadex.slib.ACTION_MINUTE_TICK";

    private PendingIntent mPi;
    private final String mActionName;
    private AlarmManager mAlarmManager;
    private TickCallback mTickCallback;

    public SAlarmService() {
        this(null);
    }

    @SuppressWarnings("WeakerAccess")
    public SAlarmService(String actionName) {
        // A null or empty action falls back to ACTION_MINUTE_TICK.
        if (actionName == null || actionName.isEmpty()) mActionName = ACTION_MINUTE_TICK;
        else mActionName = actionName;
    }

    public void setTickCallback(TickCallback cb) {mTickCallback = cb;}

    @SuppressWarnings("deprecation")
    public void start(Context context) {
        stop();

        if (mAlarmManager == null) mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Built once and reused, so the cancel in stop matches the alarm set here.
        if (mPi == null) mPi = PendingIntent.getBroadcast(context, 0, new Intent(mActionName), 0);
        if (mPi == null) {
            log("Fail to get mPi.");
            return;
        }

        // Without a callback, fire at the start of the next whole minute
        long triggerTime = 0;
        // Example: at 125000 ms, 125000 / 60000 = 2, plus 1 is 3, times 60000 gives 180000.
        if (mTickCallback != null) triggerTime = mTickCallback.next();
        else triggerTime = ((System.currentTimeMillis() / MINUTE_INTERVAL) + 1) * MINUTE_INTERVAL;

        // Marshmallow and later can fire during Doze; KitKat and later need setExact for an exact
        // time.
        if (SBuild.isMarshmallow()) AlarmManagerCompat.setExactAndAllowWhileIdle(mAlarmManager, AlarmManager.RTC_WAKEUP, triggerTime, mPi);
        else if (SBuild.isKitKat()) AlarmManagerCompat.setExact(mAlarmManager, AlarmManager.RTC_WAKEUP, triggerTime, mPi);
        else mAlarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, mPi);
    }

    public void stop() {
        if (mAlarmManager != null) mAlarmManager.cancel(mPi);
    }

    /**
     * next returns an absolute wall-clock time in milliseconds, as used with RTC_WAKEUP.
     */
    public interface TickCallback {
        long next();
    }

    private static void log(String st) {if (DEBUG) Log.d(TAG, st);}
}
