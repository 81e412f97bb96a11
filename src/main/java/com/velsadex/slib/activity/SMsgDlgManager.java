/*
 * Decides, each time check is called, whether the main screen shows a promotion dialog, a request
 * to rate the app or a QR code dialog, and shows at most one of them. check posts the app's group
 * id, package and language to the service, and the reply goes to checkShowPmtDlg. Each step that
 * declines hands over to the next one, from promotion to rating to QR code. A step that shows its
 * dialog ends the chain. Timing rests on day counts and dates kept in SConfigsBase, which the
 * dialog buttons update.
 */
package com.velsadex.slib.activity;

import android.util.Log;

import com.velsadex.slib.dialog.SAskScoringDlg;
import com.velsadex.slib.dialog.SPromotionDlg;
import com.velsadex.slib.dialog.SQrCodeDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SNet;

import java.util.HashMap;

class SMsgDlgManager {
    static final boolean DEBUG = false;
    private static final String TAG = "SMsgDlgManager";

    /**
     * Days compared with day numbers from SDateTime; the FIRST constants are the days after
     * install before the first showing.
     */
    private static final int PROMOTION_DLG_WAIT_DAYS = 3;
    private static final int QR_CODE_DLG_FIRST = 1;
    private static final int QR_CODE_DLG_WAIT_DAYS = 30;
    private static final int ASK_SCORE_DLG_FIRST = 2;
    private static final int ASK_SCORE_DLG_WAIT_DAYS = 7;

    private static SMsgDlgManager sMsgDlgManager = null;
    private final SActivityBase mHost;

    /**
     * The dialogs belong to one main screen: a main screen started anew gets a manager of its own.
     */
    static SMsgDlgManager getInstance(SActivityBase host) {
        if (sMsgDlgManager == null || sMsgDlgManager.mHost != host)
            sMsgDlgManager = new SMsgDlgManager(host);
        return sMsgDlgManager;
    }

    private SMsgDlgManager(SActivityBase host) {
        mHost = host;
    }

    void check() {
        checkInServiceCenter();
    }

    private void checkInServiceCenter() {
        if (mHost == null)
            return;
        HashMap<String, String> map = new HashMap<>();
        map.put("gid", SAppInfo.getGroupId(mHost));
        map.put("pkg", mHost.getApplicationInfo().packageName);
        map.put("lang", SAppInfo.getLang());
        // The callback runs when the request completes. Both the success path and the error path
        // lead to checkShowPmtDlg, so the rating and QR checks still run when the service fails.
        mHost.httpApi.post("products/pmt", map, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                int id = 0;
                String pkg = null;
                String name = null;
                String logo = null;
                String brief = null;
                String promotion = null;
                log("onDone resp ");
                // A null response leaves id at 0, which checkShowPmtDlg treats as no promotion.
                if (resp != null) {
                    PmtPdtInfo info = (PmtPdtInfo) resp;
                    id = info.body.id;
                    pkg = info.body.pkg;
                    name = info.body.name;
                    logo = info.body.logo;
                    brief = info.body.brief;
                    promotion = info.body.promotion;
                }
                checkShowPmtDlg(id, pkg, name, logo, brief, promotion);
            }

            @Override
            public Class<?> getParseClass() {
                return PmtPdtInfo.class;
            }

            @Override
            public void onError(int err, String errMsg) {
                log("onError err " + err + " " + errMsg);
                checkShowPmtDlg(0, "", null, null, null, null);
            }
        });
    }

    private void checkShowPmtDlg(final int id, final String pkg, String name, String logo, String brief, String promotion) {
        // Without a positive id and a package there is no promotion, and the rating check runs
        // instead.
        if ((id <= 0) || (pkg == null) || pkg.isEmpty()) {
            checkShowAskScoreDlg();
            return;
        }

        int lastShowId = SConfigsBase.getLastCheckedPromotionId();
        // A promotion whose id was accepted with OK is not offered again.
        if (lastShowId == id) {
            checkShowAskScoreDlg();
            return;
        }

        int lastDepoch = SConfigsBase.getLastShowPmtDlgDepoch();
        int depoch = SDateTime.getDepoch(0);
        // At most one promotion every 3 days: if it was last shown on day 98, day 100 gives 100 <
        // 101 and waits, and day 101 shows it.
        if (depoch < lastDepoch + PROMOTION_DLG_WAIT_DAYS) {
            checkShowAskScoreDlg();
            return;
        }

        // Recorded before the dialog appears, so the 3-day wait starts whatever the user taps;
        // only OK stores the id, so a cancelled promotion can return after the wait.
        SConfigsBase.setLastShowPmtDlgDepoch(depoch);

        SPromotionDlg.showDialog(mHost, name, logo, brief, promotion,
                new SPromotionDlg.EventHandler() {
                    @Override
                    public void onOk() {
                        SNet.visitMarketDetail(mHost, pkg);
                        SConfigsBase.setLastCheckedPromotionId(id);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void checkShowAskScoreDlg() {
        //check scored
        if (SConfigsBase.isAlreadyScored()) {
            checkShowQRCodeDlg();
            return;
        }

        //check days
        int initTime = SConfigsBase.getInitiateTime();
        int curTime = SDateTime.getEpochTime();
        // With no stored install time, days comes out 0, so the dialog waits.
        if (initTime <= 0)
            initTime = curTime;
        int days = (curTime - initTime) / SDateTime.DAY_SECOND;
        // The stored count is the day since install from which the dialog may appear again, not a
        // delay from today; 0 means the first threshold of 2 days.
        int waitDays = SConfigsBase.getScoreCheckCount();
        if (waitDays <= 0)
            waitDays = ASK_SCORE_DLG_FIRST;
        // For example, 5 days after install with count 0, 5 >= 2 shows the dialog; Ask later then
        // stores 5 + 7 = 12, and Cancel stores 6.
        if (days < waitDays) {
            checkShowQRCodeDlg();
            return;
        }

        SAskScoringDlg.showDialog(mHost, new SAskScoringDlg.EventHandler() {
            @Override
            public void onGoScore() {
                SNet.visitMarketDetail(mHost);
                SConfigsBase.setAlreadyScored(true);
            }

            @Override
            public void onCancel() {
                SConfigsBase.setScoreCheckCount(days + 1);
            }

            @Override
            public void onAskLater() {
                SConfigsBase.setScoreCheckCount(days + ASK_SCORE_DLG_WAIT_DAYS);
            }
        });
    }

    private void checkShowQRCodeDlg() {
        //check days
        int initTime = SConfigsBase.getInitiateTime();
        // Without a stored install time the QR dialog is never shown.
        if (initTime <= 0)
            return;
        int depoch = SDateTime.getDepoch(initTime);
        int today = SDateTime.getDepoch(0);
        // First allowed the day after the install day: installed on day 50, day 50 returns here
        // and day 51 passes.
        if (depoch + QR_CODE_DLG_FIRST > today)
            return;

        //show dlg
        int showEpoch = SConfigsBase.getShowQrCodeDepoch();
        // After that, at most once every 30 days: shown on day 51, next on day 81.
        if (today < showEpoch + QR_CODE_DLG_WAIT_DAYS)
            return;
        SConfigsBase.setShowQrCodeDepoch(today);
        SQrCodeDlg.showDialog(mHost);
    }

    /**
     * The shape the reply is parsed into, as named by getParseClass; the fields under body hold
     * the promotion that the dialog shows.
     */
    private static class PmtPdtInfo extends SHttpApi.Resp {
        _pdtInfo body;

        static class _pdtInfo {
            int id;
            String pkg;
            String name;
            String logo;
            String brief;
            String promotion;
        }
    }

    private static void log(String msg) {
        if ((DEBUG) && (msg != null))
            Log.d(TAG, msg);
    }
}
