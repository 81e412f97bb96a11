/*
 * Shows the QR code dialog at most once per interval: first once the depoch of now passes that of
 * the initiation time, then each time it passes the last stored showing by more than 45.
 */
package com.velsadex.slib.strategy;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SQrCodeDlg;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SShowQrCodeStrategy {
    private static final String TAG = "SShowQrCodeStrategy";
    private static final boolean DEBUG = false;
    private static final void log(String msg) {
        if (DEBUG && msg != null) Log.d(TAG, msg);
    }

    private static final int DAYS_INTERVAL = 45;

    public static boolean check(SActivityBase activity) {
        boolean ret = false;

        int initTime = SConfigsBase.getInitiateTime();
        // Nothing happens until an initiation time is stored.
        if (initTime > 0) {
            int curTime = SDateTime.getEpochTime();
            int curDepoch = SDateTime.getDepoch(curTime);
            int checkDepoch = SConfigsBase.getShowQrCodeDepoch();
            // A stored value of zero or less means the dialog has not been shown yet.
            if (checkDepoch <= 0) {
                int initDepoch = SDateTime.getDepoch(initTime);
                if (curDepoch > initDepoch) ret = true;
            } else {
                // E.g. a stored 100 gives 145, so the dialog shows from 146 on.
                checkDepoch += DAYS_INTERVAL;
                if (curDepoch > checkDepoch) ret = true;
            }

            if (ret) {
                // Saving the current value before showing restarts the interval.
                SConfigsBase.setShowQrCodeDepoch(curDepoch);
                SQrCodeDlg.showDialog(activity);
            }
        }

        return ret;
    }
}
