/*
 * Sends two check-in POST requests through the injected HTTP helper and stores what comes back.
 * queryServerFlags posts package, version, language and a token to "stat/ckin", then saves the
 * reply's sys flags and pp timestamp into SConfigsBase. accountCheckIn loads the saved account and
 * posts its id and token with a fresh epoch timestamp, which it records in SConfigsBase first. On
 * reply it passes ext to checkExt and the params to the host. Error code 100007 wipes the saved
 * account. checkExt decrypts ext and keeps its middle part only when the text starts with the
 * recorded timestamp and ends with the server's.
 */
package com.velsadex.slib.core;

import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;

public class SCoreApi {
    private static final String TAG = "SCoreApi";

    /**
     * Kept false, so every log call returns at once and nothing is written to logcat.
     */
    static final boolean DEBUG = false;

    private static void log(String s) {
        if (!DEBUG) return;
        Log.d(TAG, s);
    }

    /**
     * May be null; both request methods then return without doing anything.
     */
    private final SHttpApi mHttpApi;

    public SCoreApi(SHttpApi httpApi) {
        this.mHttpApi = httpApi;
    }

    public void queryServerFlags(SActivityBase host) {
        if (mHttpApi == null || host == null) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("pkg", host.getApplicationInfo().packageName);
        params.put("ver", SAppInfo.getVer(host));
        params.put("lang", SAppInfo.getLang());
        params.put("tkn", "YOUR_CHECK_TOKEN");

        log("queryServerFlags");
        mHttpApi.post("stat/ckin", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiStatCkin.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiStatCkin api = (ApiStatCkin) resp;
                    log("QueryStat res.body.timestamp " + api.body.timestamp);
                    log("QueryStat res.body.pkg " + api.body.pkg);
                    log("QueryStat res.body.sys " + api.body.sys);
                    log("QueryStat res.body.pp " + api.body.pp);

                    // Only sys and pp are kept; the reply's timestamp and pkg are only logged.
                    SConfigsBase.setServerFlags(api.body.sys);
                    SConfigsBase.setServerPrivacyTimestamp(api.body.pp);
                }
            }

            @Override
            public void onError(int error, String desc) {
                log("onError err " + error + " " + desc);
            }
        });
    }

    public void accountCheckIn(final SActivityBase host) {
        if (mHttpApi == null || host == null) {
            return;
        }

        final SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        // No request is made unless the stored account has a positive id and a non-empty token.
        if (userAcc.id <= 0 || userAcc.token == null || userAcc.token.isEmpty()) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", SAppInfo.getGroupId(host));
        params.put("pkg", host.getApplicationInfo().packageName);
        int timestamp = SDateTime.getEpochTime();
        // Stored before posting so that onDone can read the same value back and match it against
        // the start of the decrypted ext.
        SConfigsBase.setAccountCkinTimestamp(timestamp);
        params.put("timestamp", "" + timestamp);

        log("accountCheckIn " + timestamp);
        mHttpApi.post("groups/ckin", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiAccountCkin.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiAccountCkin api = (ApiAccountCkin) resp;
                    log("accountCheckIn res.body.timestamp " + api.body.timestamp);
                    log("accountCheckIn res.body.pkg " + api.body.pkg);
                    log("accountCheckIn res.body.params " + api.body.params);

                    // Reads the stored value rather than the local timestamp, so a later check-in
                    // started before this reply arrives changes what ext must start with.
                    String ckinStr = "" + SConfigsBase.getAccountCkinTimestamp();
                    checkExt(host, api.body.ext, api.body.timestamp, ckinStr);

                    // The params reach the host whether or not checkExt accepted ext.
                    host.onAccParamsUpd(api.body.params);
                }
            }

            @Override
            public void onError(int error, String desc) {
                log("onError err " + error + " " + desc);

                // Drop the stored account on this error code
                if (error == 100007) {
                    // A new instance is cleared and saved, so the stored account is overwritten
                    // rather than the one loaded above.
                    SUserAcc userAcc = new SUserAcc();
                    userAcc.clear();
                    userAcc.save();
                }
            }
        });
    }

    /**
     * The decrypted text must be ckinStr followed by the payload and then the timestamp. With
     * ckinStr "100", timestamp 205 and decrypted "100[x]205", the saved assets string is "[x]".
     */
    public static void checkExt(SActivityBase host, String ext, int timestamp, String ckinStr) {
        if (host == null || ext == null || ext.isEmpty()) return;
        log("checkExt ext " + ext);
        String decrypted = SEncryption.decryptBase64(ext, SAppInfo.getQcode(host));
        if (decrypted != null) {
            log("checkExt s: " + decrypted);
            String ts = "" + timestamp;
            if (decrypted.startsWith(ckinStr) && decrypted.endsWith(ts)) {
                String assets = decrypted.substring(ckinStr.length(), decrypted.length() - ts.length());
                log("checkExt a: " + assets);
                SUserAcc.setUserAccAssetsJson(assets);
            }
        }
    }

    /**
     * The parser fills these fields by their names in the reply JSON.
     */
    private static class ApiStatCkin extends SHttpApi.Resp {
        ApiStatCkin._statCkin body;

        static class _statCkin {
            int timestamp;
            String pkg;
            String sys;
            int pp;
        }
    }

    private static class ApiAccountCkin extends SHttpApi.Resp {
        ApiAccountCkin._groupsCkin body;

        static class _groupsCkin {
            int timestamp;
            String pkg;
            String params;
            String ext;
        }
    }
}
