/*
 * Sends three kinds of POST requests through the inherited httpApi: a currency list refresh, an
 * exchange-rate refresh and a currency-code lookup by country and city. The two refresh calls
 * throttle themselves with per-instance timestamps, send the timestamp DataController holds for
 * that data, store a non-empty parsed body back into DataController and only then call the
 * caller's handler. The lookup is not throttled and hands the code, or null, straight to its
 * handler. Errors from any request are only logged, so no handler is called on failure.
 */
package com.velsadex.exchangerates;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SApiBase;
import com.velsadex.slib.utils.SDateTime;
import com.velsadex.slib.utils.SHttpApi;

import java.util.HashMap;
import java.util.Map;

class Api extends SApiBase {
    private static final boolean DEBUG = BuildConfig.DEBUG;
    private static final String TAG = "Api";

    private static final String TOKEN = "YOUR_API_TOKEN";
    private static final int UPDATE_INTERVAL_MIN = 120;

    /**
     * Per-instance throttle marks, in the units of SDateTime.getEpochTime; starting at zero lets
     * the first call through, and a new Api instance starts unthrottled.
     */
    private int mLastUpdCurrenciesTime = 0;
    private int mLastUpdXratesTime = 0;

    private final DataController mDc;

    Api(SActivityBase a) {
        super(a);
        mDc = DataController.getInstance(a);
    }

    void updateCurrencies(CurrenciesUpdateRespHandler respHandler) {
        // Without an HTTP client the call is dropped silently and the handler never runs.
        if (httpApi == null) return;
        log("mLastUpdCurrenciesTime " + mLastUpdCurrenciesTime);
        int nowTimeStamp = SDateTime.getEpochTime();
        // Example: last request at 1000, now 1100; 1100 < 1000 + 120, so nothing is sent.
        if (nowTimeStamp < mLastUpdCurrenciesTime + UPDATE_INTERVAL_MIN) return;
        // The window starts when the request is sent, not when it succeeds, so a failed request
        // also blocks a retry until the interval passes.
        mLastUpdCurrenciesTime = nowTimeStamp;
        // The stored data timestamp goes out as "epc" with the request.
        int timeStamp = mDc.getCurrenciesTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("lang", SAppInfo.getLang());
        params.put("tkn", TOKEN);
        params.put("epc", "" + timeStamp);
        httpApi.post("currencies/update", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiCurrenciesUpdate.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiCurrenciesUpdate respData = (ApiCurrenciesUpdate) resp;
                    log("ApiCurrenciesUpdate " + respData.body.length);
                    // An empty array leaves the stored currencies alone and skips the handler.
                    if (respData.body.length > 0) {
                        mDc.updateCurrencies(respData.body);
                        if (respHandler != null) respHandler.respHandler();
                    }
                }
            }

            @Override
            public void onError(int err, String message) {
                // No handler call here, so callers waiting on respHandler get no signal of
                // failure.
                log("onError err " + err + " " + message);
            }
        });
    }

    /**
     * Same throttle-and-store flow as updateCurrencies, with its own timestamp and no language
     * parameter.
     */
    void updateXrates(XratesUpdateRespHandler respHandler) {
        if (httpApi == null) return;
        log("mLastUpdXratesTime " + mLastUpdXratesTime);
        int nowTimeStamp = SDateTime.getEpochTime();
        if (nowTimeStamp < mLastUpdXratesTime + UPDATE_INTERVAL_MIN) return;
        mLastUpdXratesTime = nowTimeStamp;
        int timeStamp = mDc.getXratesTimeStamp();
        Map<String, String> params = new HashMap<>();
        params.put("tkn", TOKEN);
        params.put("epc", "" + timeStamp);
        httpApi.post("xrates/update", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiXratesUpdate.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiXratesUpdate respData = (ApiXratesUpdate) resp;
                    log("ApiXratesUpdate " + respData.body.length);
                    // An empty array leaves stored rates unchanged and the handler is not called.
                    if (respData.body.length > 0) {
                        mDc.updateXrates(respData.body);
                        if (respHandler != null) respHandler.respHandler();
                    }
                }
            }

            @Override
            public void onError(int err, String message) {
                log("xrates/update onError err " + err + " " + message);
            }
        });
    }

    /**
     * Unthrottled: each call posts a request.
     */
    void queryCurrencyCode(String country, String city, CurrencyCodeRespHandler respHandler) {
        if (httpApi == null) return;
        Map<String, String> params = new HashMap<>();
        params.put("tkn", TOKEN);
        params.put("country", country);
        params.put("city", city);
        httpApi.post("currencies/getCode", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiGetCurrencyCode.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiGetCurrencyCode respData = (ApiGetCurrencyCode) resp;
                    // A response without a body still reaches the handler, with a null code.
                    String code = respData.body != null ? respData.body.currency_code : null;
                    log("ApiGetCurrencyCode " + code);
                    if (respHandler != null) respHandler.respHandler(code);
                }
            }

            @Override
            public void onError(int err, String message) {
                log("currencies/getCode onError err " + err + " " + message);
            }
        });
    }

    interface CurrenciesUpdateRespHandler {
        void respHandler();
    }

    interface XratesUpdateRespHandler {
        void respHandler();
    }

    interface CurrencyCodeRespHandler {
        void respHandler(String code);
    }

    /**
     * getParseClass returns these types so SHttpApi builds them from the response; onDone then
     * casts the Resp back to the same type.
     */
    private static class ApiCurrenciesUpdate extends SHttpApi.Resp {
        Currency[] body;
    }

    private static class ApiXratesUpdate extends SHttpApi.Resp {
        XRate[] body;
    }

    private static class ApiGetCurrencyCode extends SHttpApi.Resp {
        static class _body {
            String currency_code;
        }

        _body body;
    }

    /**
     * Empty body, so every log call in this class does nothing whatever DEBUG is.
     */
    private static void log(String msg) {
    }
}
