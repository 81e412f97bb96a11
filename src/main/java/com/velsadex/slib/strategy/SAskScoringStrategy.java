/*
 * Decides on each check call whether to show the rating prompt, from whole days since the stored
 * initiation time and a stored day threshold. The dialog callbacks save the outcome: a scored flag
 * that stops all later prompts, or a new threshold.
 */
package com.velsadex.slib.strategy;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SAskScoringDlg;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SNet;

public class SAskScoringStrategy {
    private static final String TAG = "SAskScoringStrategy";
    private static final boolean DEBUG = false;
    private static final void log(String msg) {
        if (DEBUG && msg != null) Log.d(TAG, msg);
    }

    private static final int DAYS_UNIT_MAX = 60;
    private static final int DAYS_WAIT_TO_ASK = 3;

    public static boolean check(final SActivityBase activity) {
        if (!SConfigsBase.isAlreadyScored()) {
            int initTime = SConfigsBase.getInitiateTime();
            int curTime = SDateTime.getEpochTime();
            // A missing initiation time counts as now, giving zero elapsed days.
            if (initTime <= 0) initTime = curTime;
            // days elapsed since initiation
            final int curCnt = (curTime - initTime) / SDateTime.DAY_SECOND;
            int askUnit = SConfigsBase.getScoreCheckCount();
            // A stored threshold of zero or less falls back to 3 days.
            if (askUnit <= 0) askUnit = DAYS_WAIT_TO_ASK;

            // The threshold is measured from initiation, not from the last prompt; true is
            // returned once the dialog is shown, whatever the user picks.
            if (curCnt >= askUnit) {
                SAskScoringDlg.showDialog(activity, new SAskScoringDlg.EventHandler() {
                    @Override
                    public void onGoScore() {
                        SNet.visitMarketDetail(activity);
                        SConfigsBase.setAlreadyScored(true);
                    }
                    @Override
                    public void onCancel() {
                        // Cancel sets the threshold one day past today, so the prompt can return
                        // the next day.
                        SConfigsBase.setScoreCheckCount(curCnt + 1);
                    }
                    @Override
                    public void onAskLater() {
                        // Below 60 days the threshold triples, e.g. 5 -> 15; from 60 on it moves
                        // 120 days ahead, e.g. 60 -> 180.
                        int nextCnt = curCnt < DAYS_UNIT_MAX ? curCnt * DAYS_WAIT_TO_ASK : curCnt + DAYS_UNIT_MAX * 2;
                        SConfigsBase.setScoreCheckCount(nextCnt);
                    }
                });

                return true;
            }
        }

        return false;
    }
}
