/*
 * Requests runtime permissions for an activity and, when some are denied, offers a prompt leading
 * to the app's system settings. check() asks for missing permissions and keeps a list of
 * activities awaiting an answer, so that alternate calls do not ask again.
 * onRequestPermissionsResult() marks the activity's intent and shows the prompt, and
 * hasPermission() reads and clears that mark. A last-ask value stored in SConfigsBase limits the
 * prompt for unforced requests to once per value of SDateTime.getDepoch(0).
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.ArrayList;
import java.util.List;

public class SPermissions {
    private static final String TAG = "SPermissions";
    static final boolean DEBUG = true;

    private static void log(String s) {
        if (DEBUG) Log.i(TAG, s);
    }

    /**
     * Activities whose permission request is taken to be pending. The list is static, so it holds
     * them across calls until check() removes them.
     */
    private static final List<Activity> mWaitResultActivityList = new ArrayList<>();

    /**
     * Returns true whenever any listed permission is missing, whether or not a request goes out
     * this time. For an activity missing CAMERA, the first call adds it to the list and requests;
     * a second call while CAMERA is still missing removes it without requesting; a third call
     * requests again. Once all are granted, the activity is removed and the result is false. Null
     * arguments give false.
     */
    public static boolean check(Activity ctx, List<String> permissions, boolean unforced) {
        if (ctx == null || permissions == null) {
            return false;
        }

        log("check");

        List<String> reqList = new ArrayList<>();

        for (String pms : permissions) {
            log("pms " + pms);
            if (ContextCompat.checkSelfPermission(ctx, pms) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(ctx, pms);
                reqList.add(pms);
            }
        }

        if (!reqList.isEmpty()) {
            log("reqList.isEmpty() FALSE");
            if (mWaitResultActivityList.contains(ctx)) {
                log("mWaitResultActivityList.contains TRUE");
                mWaitResultActivityList.remove(ctx);
            } else {
                log("mWaitResultActivityList.contains FALSE");
                mWaitResultActivityList.add(ctx);
                String[] arrReqPermissions = new String[reqList.size()];
                reqList.toArray(arrReqPermissions);
                log("ActivityCompat.requestPermissions");
                // unforced picks the request code, which later decides whether the settings prompt
                // is mandatory.
                ActivityCompat.requestPermissions(ctx, arrReqPermissions,
                    unforced ? SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED
                        : SActivityBase.REQUEST_CODE_PERMISSION);

                // Records today's value only when none is stored yet. Because the stored value
                // then equals today, denying an unforced request on that same day shows no prompt.
                if (SConfigsBase.getLastAskSetPermissionsDepoch() <= 0) {
                    int today = SDateTime.getDepoch(0);
                    log("SConfigsBase.setLastAskSetPermissionsDepoch(today) " + today);
                    SConfigsBase.setLastAskSetPermissionsDepoch(today);
                }
            }
            return true;
        } else {
            log("reqList.isEmpty() TRUE");
            mWaitResultActivityList.remove(ctx);
        }

        return false;
    }

    public static void onRequestPermissionsResult(SActivityBase act, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        log("onRequestPermissionsResult " + requestCode);
        if (requestCode == SActivityBase.REQUEST_CODE_PERMISSION
                || requestCode == SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED) {
            // This mark makes the next hasPermission() call on the activity skip its own request,
            // so a denial is not followed at once by a second system dialog.
            act.getIntent().putExtra("EXTRA_RESUME_ACTIVITY_FROM", "SPermissions");

            if (permissions.length > 0 && grantResults.length > 0) {
                StringBuilder builder = new StringBuilder();
                for (int i=0; i<permissions.length; i++) {
                    // Indexes beyond the shorter of the two arrays are skipped.
                    if (i < grantResults.length) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            if (builder.length() > 0) {
                                builder.append(", ");
                            }
                            // Keeps the text after the last dot, so "android.permission.CAMERA"
                            // becomes "CAMERA". The joined names serve only for logging and as the
                            // test that something was denied.
                            builder.append(permissions[i].split("\\.")[permissions[i].split("\\.").length-1]);
                        }
                    }
                }
                String msg = builder.toString();
                if (!msg.isEmpty()) {
                    if (DEBUG) log("showGoSetWindow " + msg);
                    // Forced requests are mandatory here and get the every-time prompt.
                    showGoSetWindow(act, requestCode == SActivityBase.REQUEST_CODE_PERMISSION);
                }
            }
        }
    }

    /**
     * A non-mandatory prompt shows at most once for a given today value, while a mandatory one
     * shows every time. Either way the stored value becomes today.
     */
    private static void showGoSetWindow(SActivityBase act, boolean mandatory) {
        log("showGoSetWindow " + mandatory);
        int today = SDateTime.getDepoch(0);
        if (!mandatory) {
            int lastAskDepoch = SConfigsBase.getLastAskSetPermissionsDepoch();
            log("showGoSetWindow last " + lastAskDepoch);
            if (lastAskDepoch == today) {
                return;
            }
        }

        if (DEBUG) log("showGoSetWindow IN " + mandatory);

        SConfigsBase.setLastAskSetPermissionsDepoch(today);

        String title = act.getString(R.string.slib_need_permission);
        String btnEnable = act.getString(R.string.slib_enable_now);
        String btnClose = act.getString(R.string.slib_close);
        SPromptWindow promptWindow = new SPromptWindow(act);
        promptWindow.setupButtons(btnEnable, 0, btnClose, 1);
        promptWindow.setOnWindowClosed((btnId) -> {
            // Id 1 opens this app's details screen in system settings. Id 2 finishes the activity
            // only for a mandatory prompt, so the activity cannot go on without the permission.
            if (btnId == 1) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", act.getPackageName(), null));
                act.startActivity(intent);
            } else if (btnId == 2) {
                if (mandatory) {
                    act.finish();
                }
            }
        });
        promptWindow.open(0, title, null);
    }

    /**
     * Returns false at once when the permission is missing, without waiting for the user. In that
     * case it requests the permission as unforced, unless the intent carries the mark set by
     * onRequestPermissionsResult().
     */
    public static boolean hasPermission(SActivityBase act, String permission) {
        boolean res = true;

        log("hasPermission? " + permission);

        if (ContextCompat.checkSelfPermission(act, permission) != PackageManager.PERMISSION_GRANTED) {
            res = false;
            Bundle bundle = act.getIntent().getExtras();
            String resumedFrom = bundle != null ? bundle.getString(
                "EXTRA_RESUME_ACTIVITY_FROM", "") : "";
            if (!resumedFrom.equals("SPermissions")) {
                ActivityCompat.requestPermissions(act, new String[]{permission},
                    SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED);
            }
        }
        // The mark is cleared on every call, so only the first check after a result skips the
        // request.
        act.getIntent().removeExtra("EXTRA_RESUME_ACTIVITY_FROM");

        return res;
    }
}
