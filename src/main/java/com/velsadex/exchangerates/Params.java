/*
 * User settings (base currency, auto locating, default amount, guide) kept in step with the
 * account server as Gson JSON, with a timestamp and version. accParamsUpdated is the entry point
 * for the server's copy. If that copy is missing, unparsable or has no positive timestamp, the
 * local settings are stamped with the current time and posted to groups/setparams. Otherwise save
 * writes the server values into Configs, but only when they are newer than the last sync
 * timestamp. Upload and save both move that timestamp forward, and later comparisons rely on it.
 */
package com.velsadex.exchangerates;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

class Params {
    private final static String TAG = "Params";
    private final static boolean DEBUG = false;

    int timestamp;
    String version;

    String baseCurrency;
    boolean isAutoLocatingOn;
    int defaultAmount;
    boolean isGuideOn;

    Params() {
    }
    /**
     * Any parse exception leaves every field at its default, timestamp 0, so isEmpty reports true
     * and the caller uploads the local settings instead.
     */
    Params(String paramsString) {
        try {
            Gson gson = new Gson();
            Params params = gson.fromJson(paramsString, Params.class);
            copy(params);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }
    void copy(Params params) {
        timestamp = params.timestamp;
        version = params.version;
        baseCurrency = params.baseCurrency;
        isAutoLocatingOn = params.isAutoLocatingOn;
        defaultAmount = params.defaultAmount;
        isGuideOn = params.isGuideOn;
    }
    /**
     * Only a positive timestamp counts as real data; 0 or negative means empty.
     */
    boolean isEmpty() {
        return timestamp > 0 ? false : true;
    }
    static void setVersion(SActivityBase activity) {
        Configs.setParamsLastSyncVersion(SAppInfo.getVer(activity));
    }
    static void upload(Context context) {
        if (context == null) return;
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();
        // Without a logged-in account (id 0 or less, or no token), nothing is sent and the last
        // sync timestamp stays as it was.
        if (userAcc.id <= 0 || userAcc.token == null || userAcc.token.isEmpty()) return;

        Gson gson = new Gson();
        Map<String, String> body = new HashMap<>();
        body.put("id", "" + userAcc.id);
        body.put("token", userAcc.token);
        body.put("gid", SAppInfo.getGroupId(context));
        body.put("pkg", context.getApplicationInfo().packageName);

        Params params = new Params();
        params.load();
        // The last sync timestamp is stored before the post and is kept even if the post fails. A
        // server copy must then be newer than this moment for save to apply it.
        params.timestamp = SDateTime.getEpochTime();
        Configs.setParamsLastSyncTimestamp(params.timestamp);
        // version is never set on this object, and Gson skips null fields by default, so the
        // uploaded JSON carries no version.
        body.put("params", gson.toJson(params));

        String apiPrefix = SAppInfo.getApiUrlPrefix(context);
        log("apiPrefix: " + apiPrefix);
        SHttpApi api = new SHttpApi(apiPrefix);
        api.post("groups/setparams", body, new SHttpApi.Callback() {
            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
            }

            @Override
            public void onError(int err, String description) {
                log("onError err " + err + " " + description);
                // Login no longer valid: reset the stored account
                if (err == SHttpApi.ERR_ACCESS_DENIED) {
                    SUserAcc userAcc = new SUserAcc();
                    userAcc.save();
                }
            }

            @Override
            public Class<?> getParseClass() {
                return null;
            }
        });
    }
    void load() {
        baseCurrency = Configs.getBaseCurrency();
        isAutoLocatingOn = Configs.isAutoLocatingOn();
        defaultAmount = Configs.getDefaultAmount();
        isGuideOn = Configs.isGuideOn();
    }
    /**
     * Example: last sync 1000 and server timestamp 1200 writes all four settings and moves last
     * sync to 1200; a server timestamp of 900 or 1000 changes nothing.
     */
    void save() {
        int lastSyncTimeStamp = Configs.getParamsLastSyncTimestamp();
        if (timestamp > lastSyncTimeStamp) {
            Configs.setBaseCurrency(baseCurrency);
            Configs.setAutoLocatingOn(isAutoLocatingOn);
            Configs.setDefaultAmount(defaultAmount);
            Configs.setGuideOn(isGuideOn);
            Configs.setParamsLastSyncVersion(version);
            Configs.setParamsLastSyncTimestamp(timestamp);
        }
    }

    static void accParamsUpdated(SActivityBase activity, String paramsString) {
        if (paramsString == null || paramsString.isEmpty()) {
            setVersion(activity);
            upload(activity);
        } else {
            Params params = new Params(paramsString);
            if (params.isEmpty()) {
                setVersion(activity);
                upload(activity);
            } else {
                params.save();
            }
        }
    }
    private static void log(String log) {
        if (DEBUG) Log.d(TAG, log);
    }
}
