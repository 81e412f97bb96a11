/*
 * Sends POST requests to a fixed URL prefix with OkHttp and returns each JSON reply to a caller's
 * callback on a chosen looper. post builds either a url-encoded form or a multipart body with one
 * file, and checks HTTPS host names against a fixed list. The OkHttp callback turns every outcome
 * into a JSON string, including network failures and empty bodies. ApiRespHandler then parses that
 * string with Gson into a Resp subclass and calls onDone for code 0 or onError otherwise.
 * getErrorMsgRes maps server error codes to string resources for display.
 */
package com.velsadex.slib.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.google.gson.Gson;
import com.velsadex.slib.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SHttpApi {
    private static final String TAG = "SHttpApi";
    private static final boolean DEBUG = false;

    /**
     * Codes in the 100000 and 200000 ranges are values a server reply can carry in its code field,
     * and they are what getErrorMsgRes looks up.
     */
    public static final int ERR_UNKNOWN_ERROR           = 100000;
    public static final int ERR_REQUEST_FORMAT_ERROR    = 100001;
    public static final int ERR_REQUEST_PARAM_ERROR     = 100002;
    public static final int ERR_DATA_DO_NOT_EXIST       = 100003;
    public static final int ERR_OPERATION_FAILED        = 100004;
    public static final int ERR_UPLOAD_FAILED           = 100005;
    public static final int ERR_DATA_ALREADY_EXIST      = 100006;
    public static final int ERR_ACCESS_DENIED           = 100007;
    public static final int ERR_FILE_IS_INVALID         = 100008;
    public static final int ERR_FILE_TOO_BIG            = 100009;

    public static final int ERR_TRY_AGAIN_LATER         = 200001;
    public static final int ERR_VERIFY_CODE_EXPIRED     = 200002;
    public static final int ERR_WRONG_VERIFY_CODE       = 200003;
    public static final int ERR_ACCOUNT_ALREADY_EXISTS  = 200004;
    public static final int ERR_AUTH_FAILED             = 200005;
    public static final int ERR_ACCOUNT_NOT_EXIST       = 200006;

    /**
     * These negative codes are produced by this class: -1 when the request fails before any reply,
     * -2 when a reply cannot be parsed into a Resp.
     */
    public static final int ERR_NETWORK_FAILURE         = -1;
    public static final int ERR_RESPONSE_PARSE_ERROR    = -2;
    public static final int ERR_RESULT_ERROR            = -3;

    /**
     * Exact, case-sensitive host names that an HTTPS connection made by post may present; the
     * verifier in post rejects any other host.
     */
    private static final String[] VALID_HOSTNAMES = {
            "www.alpha-apps.example",
            "api.alpha-apps.example",
            "www.beta-apps.example",
            "www.gamma-apps.example"
    };

    /**
     * post joins this prefix directly with each url argument, so any separating slash must be in
     * one of the two strings.
     */
    private final String mUrlBase;

    /**
     * Base of every parsed reply; Gson fills code and error by reflection, and the handler treats
     * a code of 0 as success.
     */
    public abstract static class Resp {
        int code;
        String error;
    }

    /**
     * getParseClass picks the Resp subclass to parse into, and null means the default ApiResp with
     * an untyped body; onDone or onError then runs on the handler's looper.
     */
    public interface Callback {
        Class<?> getParseClass();
        void onDone(Resp resp);
        void onError(int errCode, String errMsg);
    }

    public SHttpApi(String urlBase) {
        mUrlBase = urlBase;
    }

    public void post(String url, Map<String, String> params, Callback callback) {
        post(url, params, null, null, callback);
    }

    public void post(String url, Map<String, String> params, String filename, Callback callback) {
        post(url, params, filename, null, callback);
    }

    /**
     * The call returns at once; the request is queued on OkHttp and the reply reaches the callback
     * later through the handler.
     */
    public void post(String url, Map<String, String> params, String filename, Looper looper, Callback callback) {
        // The handler is bound to the given looper or to the main looper, so callbacks run there
        // and not on OkHttp's worker thread.
        ApiRespHandler handler = (looper != null) ? new ApiRespHandler(callback, looper) : new ApiRespHandler(callback);
        RequestBody body;
        File file = (filename != null) ? new File(filename) : null;

        // A filename that is null or names a missing file quietly falls back to a url-encoded form
        // body with only the params.
        if (file != null && file.exists()) {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String k = entry.getKey();
                    String v = entry.getValue();
                    // Entries with a null key or value are dropped rather than sent as empty
                    // fields.
                    if (k != null && v != null) {
                        builder.addFormDataPart(k, v);
                    }
                }
            }
            // The file is sent under the part name "file" with its own file name and a generic
            // binary media type.
            RequestBody fileBody = RequestBody.create(file, MediaType.parse("application/octet-stream"));
            builder.addFormDataPart("file", file.getName(), fileBody);
            body = builder.setType(MultipartBody.FORM).build();
        } else {
            FormBody.Builder builder = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String k = entry.getKey();
                    String v = entry.getValue();
                    if (k != null && v != null) {
                        builder.add(k, v);
                    }
                }
            }
            body = builder.build();
        }

        Request request = new Request.Builder()
                .url(mUrlBase + url)
                .post(body)
                .build();

        // A new client is built for each call, with 10 s to connect and 30 s for each read or
        // write.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .hostnameVerifier((hostname, session) -> {
                    log("hostname: " + hostname);
                    // Both checks must pass: the host must be listed in VALID_HOSTNAMES and the
                    // platform's default verifier must also accept the session for it.
                    return validHostName(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                })
                .build();

        Call call = client.newCall(request);
        // Both methods below run on an OkHttp background thread and only forward a JSON string in
        // msg.obj to the handler.
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                log("onFailure: " + e.getMessage());
                // Failures are encoded as a reply so they share the handler path; Gson reads the
                // unquoted keys leniently, so the callback receives onError(-1, message).
                String json = "{code:" + ERR_NETWORK_FAILURE + ",error:\"" + e.getMessage() + "\"}";
                Message msg = handler.obtainMessage(0, json);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (DEBUG) {
                    log(response.protocol() + " " + response.code() + " " + response.message());
                    Headers headers = response.headers();
                    for (int i = 0; i < headers.size(); i++) {
                        log(headers.name(i) + ":" + headers.value(i));
                    }
                }

                // The HTTP status is not checked: any body, even from a 404 or 500, is passed on
                // and judged only by its code field.
                ResponseBody respBody = response.body();
                String json;
                if (respBody != null) {
                    json = respBody.string();
                    log("onResponse: " + json);
                } else {
                    // With no body the reply becomes code 100000 with an empty error string.
                    json = "{code:" + ERR_UNKNOWN_ERROR + ",error:\"\"}";
                }
                Message msg = handler.obtainMessage(0, json);
                handler.sendMessage(msg);

                // string() has already buffered the whole body, so closing here does not affect
                // the message already sent.
                if (respBody != null) {
                    respBody.close();
                }
                response.close();
            }
        });
    }

    /**
     * Exact match only; a null host or any unlisted subdomain returns false.
     */
    private static boolean validHostName(String hostname) {
        if (hostname != null) {
            for (String h : VALID_HOSTNAMES) {
                if (hostname.equals(h)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * get the resource ID of the error string
     * @param code - the error code
     * @return 0 means the code has no message
     */
    public static @StringRes int getErrorMsgRes(int code) {
        @StringRes int resId;
        // Negative local codes and any code without a case fall through to the default and give 0.
        switch (code) {
            case ERR_UNKNOWN_ERROR:
                resId = R.string.slib_err_100000;
                break;
            case ERR_REQUEST_FORMAT_ERROR:
                resId = R.string.slib_err_100001;
                break;
            case ERR_REQUEST_PARAM_ERROR:
                resId = R.string.slib_err_100002;
                break;
            case ERR_DATA_DO_NOT_EXIST:
                resId = R.string.slib_err_100003;
                break;
            case ERR_OPERATION_FAILED:
                resId = R.string.slib_err_100004;
                break;
            case ERR_UPLOAD_FAILED:
                resId = R.string.slib_err_100005;
                break;
            case ERR_DATA_ALREADY_EXIST:
                resId = R.string.slib_err_100006;
                break;
            case ERR_ACCESS_DENIED:
                resId = R.string.slib_err_100007;
                break;
            case ERR_FILE_IS_INVALID:
                resId = R.string.slib_err_100008;
                break;
            case ERR_TRY_AGAIN_LATER:
                resId = R.string.slib_err_200001;
                break;
            case ERR_VERIFY_CODE_EXPIRED:
                resId = R.string.slib_err_200002;
                break;
            case ERR_WRONG_VERIFY_CODE:
                resId = R.string.slib_err_200003;
                break;
            case ERR_ACCOUNT_ALREADY_EXISTS:
                resId = R.string.slib_err_200004;
                break;
            case ERR_AUTH_FAILED:
                resId = R.string.slib_err_200005;
                break;
            case ERR_ACCOUNT_NOT_EXIST:
                resId = R.string.slib_err_200006;
                break;
            default:
                resId = 0;
                break;
        }
        return resId;
    }

    /**
     * Runs on its looper, turns each JSON string into a Resp and dispatches it to the callback.
     */
    private static class ApiRespHandler extends Handler {
        SHttpApi.Callback mCallback;

        ApiRespHandler(SHttpApi.Callback callback) {
            super(Looper.getMainLooper());
            mCallback = callback;
        }

        ApiRespHandler(SHttpApi.Callback callback, Looper looper) {
            super(looper);
            mCallback = callback;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            String json = (String) msg.obj;
            log("json: " + json);
            // A null string is ignored, and no callback fires for it.
            if (json == null) {
                return;
            }

            Gson gson = new Gson();
            Resp resp = null;

            try {
                Class<?> parseClass = (mCallback != null) ? mCallback.getParseClass() : null;
                // If the parse class does not extend Resp, the cast throws inside the try and the
                // reply is reported as a parse error; malformed JSON ends the same way. Example:
                // {code:0,body:[1]} with no parse class gives an ApiResp with code 0, so onDone
                // runs.
                resp = (Resp) gson.fromJson(json, (parseClass != null) ? parseClass : ApiResp.class);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
            // A null result, whether from an exception or from an empty string that Gson parses to
            // null, is reported as ERR_RESPONSE_PARSE_ERROR with an empty message.
            if (resp == null) {
                if (mCallback != null) {
                    mCallback.onError(ERR_RESPONSE_PARSE_ERROR, "");
                }
            } else if (resp.code == 0) {
                if (mCallback != null) {
                    mCallback.onDone(resp);
                }
            } else {
                // A non-zero code goes to onError with the server's text, or with an empty string
                // if error is absent.
                if (mCallback != null) {
                    mCallback.onError(resp.code, (resp.error != null) ? resp.error : "");
                }
            }
        }
    }

    /**
     * Default parse target; Gson fills body with maps, lists, strings, doubles or booleans to
     * match the JSON.
     */
    private static class ApiResp extends Resp {
        public Object body;
    }

    public static void init() {
    }

    /**
     * Writes only when DEBUG is true, though callers still build their message strings first.
     */
    private static void log(String message) {
        if (DEBUG) {
            SLibUtils.log(TAG, message);
        }
    }
}
