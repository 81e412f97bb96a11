/*
 * Asks the server how many articles are new for this app since the stored timestamp and reports
 * that count through a callback. check sends the group, package, language and stored timestamp to
 * the "articles/check" endpoint. setTimestamp is the only way the value sent next time moves, and
 * it only moves forward.
 */
package com.velsadex.slib.content;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class SDiscovery {
    private static final boolean DEBUG = false;
    private static final String TAG = SDiscovery.class.getSimpleName();
    private EventHandler mEventHandler;

    private static class ApiArticleCheck extends SHttpApi.Resp {
        int count;
    }

    public boolean support() {
        return false;
    }

    public interface EventHandler {
        void onCheckFinished(int newCount);
    }

    public void check(SActivityBase activity, EventHandler eventHandler) {
        // Replaces any earlier handler, so a reply to an earlier check goes to the handler of the
        // latest call.
        mEventHandler = eventHandler;

        Map<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(activity));
        params.put("pkg", activity.getApplicationInfo().packageName);
        params.put("lang", SAppInfo.getLang());
        params.put("last", "" + SConfigsBase.getDiscoveryLastTimestamp());
        String url = SAppInfo.getApiUrlPrefix(activity);

        new SHttpApi(url).post("articles/check", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiArticleCheck.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                // A null response produces no callback at all. A transport or server error reports
                // -1, so callers can tell failure apart from zero new articles.
                if (resp != null) {
                    ApiArticleCheck check = (ApiArticleCheck) resp;
                    if (mEventHandler != null) {
                        mEventHandler.onCheckFinished(check.count);
                    }
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                if (mEventHandler != null) {
                    mEventHandler.onCheckFinished(-1);
                }
            }
        });
    }

    public static void setTimestamp(int timestamp) {
        // Only larger values are stored. With 1000 stored, 900 is ignored and 1200 replaces it.
        if (timestamp > SConfigsBase.getDiscoveryLastTimestamp()) {
            SConfigsBase.setDiscoveryLastTimestamp(timestamp);
        }
    }

    private static void log(String msg) {
    }
}
