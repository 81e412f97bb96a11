/*
 * Sends a usage report to the "qanalyse/rpt" API when onStart or onDestroy is called. Each report
 * serialises a DeviceInfo to JSON with Gson, encrypts it with the code read from the app's
 * manifest meta-data, and posts it with group id, package and, when logged in, account id and
 * token. The reply carries an encrypted device id that is decrypted and stored in SConfigsBase. A
 * single instance is shared, and a two-minute cool-down after each send drops further reports.
 */
package com.velsadex.slib.platform;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

public class SQAnalyse {
    private static final String TAG = "SQAnalyse";
    private static final boolean DEBUG = false;
    /**
     * Milliseconds: 120000 is two minutes.
     */
    private static final int COOL_DOWN_TIMEOUT = 120000;
    private static SQAnalyse sInstance = null;
    private final String mGid, mPkg, mChannel, mVer;
    private final int mBn;
    /**
     * Read from the "qanalyse.QCODE" meta-data entry; stays null if that lookup throws.
     */
    private String mQcode;
    private boolean mCoolingDown;
    private final SHttpApi mHttpApi;

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static class ApiQanalyseRpt extends SHttpApi.Resp {
        _rptRes body;
        static class _rptRes {
            String res;
        }
    }

    /**
     * Gson writes every field by name; the constructor fills the device fields and sendReport
     * fills channel, build number, version and type, while log is never set.
     */
    private static class DeviceInfo {
        int devid, bn, osver;
        String channel, model, lang, os, osdetail, type, ver, log;

        DeviceInfo() {
            devid = SConfigsBase.getDeviceId();
            model = SAppInfo.getBrandId();
            os = "android";
            osver = SBuild.num();
            osdetail = "Android" + SBuild.num();
            lang = SAppInfo.getLang();
        }

        public DeviceInfo decode(String jsonStr){
            Gson gson = new Gson();
            return gson.fromJson(jsonStr, DeviceInfo.class);
        }

        public String  encode(){
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * The first caller's activity configures the instance; activities passed later are ignored.
     */
    public static SQAnalyse getInstance(SActivityBase activityBase) {
         if(sInstance == null)
             sInstance = new SQAnalyse(activityBase);
         return sInstance;
    }

    private SQAnalyse(SActivityBase activityBase) {
        String host = SAppInfo.getApiUrlPrefix(activityBase);
        mHttpApi = new SHttpApi(host);

        try {
            ApplicationInfo ai = activityBase.getPackageManager().getApplicationInfo(activityBase.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            mQcode = bundle.getString("qanalyse.QCODE");
        } catch (Exception e) {
            log(e.getMessage());
        }

        mGid = SAppInfo.getGroupId(activityBase);
        mPkg = activityBase.getApplicationInfo().packageName;
        mChannel = SAppInfo.getChannel(activityBase);
        mBn = SAppInfo.getBuildNumber(activityBase);
        mVer = SAppInfo.getVer(activityBase);

        mCoolingDown = false;
    }

    public void onStart() {
        sendReport("onStart");
    }

    public void onDestroy() {
        sendReport("onDestroy");
    }

    private void sendReport(String type) {
        // Reports inside the cool-down are dropped, not queued; e.g. onStart then onDestroy within
        // two minutes sends only onStart.
        if(mCoolingDown) return;

        mCoolingDown = true;
        // The flag is set before posting the timer, so a second call during this send already sees
        // it.
        new SHandler().postDelayed(this::coolDownTimeOut, COOL_DOWN_TIMEOUT);

        SUserAcc acc = new SUserAcc();
        acc.load();

        HashMap<String, String> params = new HashMap<>();
        // Credentials are sent only for a positive id with a non-empty token; otherwise the report
        // goes anonymously.
        if(acc.id > 0 && acc.token != null && !acc.token.isEmpty()) {
            params.put("id", "" + acc.id);
            params.put("token", acc.token);
        }
        params.put("gid", mGid);
        params.put("pkg", mPkg);

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.channel = mChannel;
        deviceInfo.bn = mBn;
        deviceInfo.ver = mVer;
        deviceInfo.type = type;

        String str = deviceInfo.encode();
        log("str: " + str);
        String enc = SEncryption.encryptBase64(str, mQcode);
        log("report: " + enc);
        params.put("report", enc);

        mHttpApi.post("qanalyse/rpt", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiQanalyseRpt.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                if (resp instanceof ApiQanalyseRpt) {
                    // A reply that fails to decrypt yields null and leaves the stored device id
                    // unchanged.
                    String dev = SEncryption.decryptBase64(((ApiQanalyseRpt) resp).body.res, mQcode);
                    if (dev == null) return;

                    log("onDone dev " + dev);
                    try {
                        // Text that is not an integer throws here and is only logged.
                        int id = Integer.parseInt(dev);
                        log("onDone id " + id);
                        SConfigsBase.setDeviceId(id);
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onError(int err, String errStr) {
                log("onError err " + err + " " + errStr);
            }
        });
    }

    private void coolDownTimeOut() {
        mCoolingDown = false;
    }

    private static void log(String s) {
        if(DEBUG) Log.i(TAG, s);
    }
}
