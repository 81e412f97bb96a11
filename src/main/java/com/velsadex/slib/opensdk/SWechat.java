/*
 * Runs WeChat sign-in as two halves joined through the stored SUserAcc. signIn saves a pending wx
 * account and sends the auth request. When the answer comes back through the entry activity,
 * onAuthResp checks it against the saved state and either stores the code or cancels the pending
 * account. checkStatus then tells the handler and wipes the one-time code. One process-wide
 * instance holds the SDK object, the handler and the pending state, so every call must reach it
 * through getInstance.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;

import java.util.UUID;

/**
 * WeChat sign-in over the WeChat SDK (app id from SAppInfo.getWxAppId). signIn stores type "wx"
 * in SUserAcc and asks the WeChat app for an auth code; WeChat answers through the app's
 * wxapi.WXEntryActivity (SWxEntryActivityBase), which hands the answer to onAuthResp. The code
 * is stored as SUserAcc.siid and .sitoken, where the login screen, polling SUserAcc, finds it and
 * calls checkStatus; the server's groups/signin turns the code into the account.
 */
public class SWechat {
    private static final String TAG = "SWechat";
    private static final boolean DEBUG = false;

    private static final String TYPE_WX = "wx";

    /**
     * Told of the end of a sign-in: onLoggedIn when SUserAcc holds a WeChat auth code, onError
     * with errCode "not_install" (no WeChat app) or "error" and a short reason otherwise.
     */
    public interface EventHandler {
        void onLoggedIn();
        void onError(String errCode, String response);
    }

    private static SWechat sInstance;

    private final Context mContext;
    private final String mAppId;
    private IWXAPI mApi;
    private EventHandler mEventHandler;
    /** The state sent with the pending auth request; an answer must carry it back. */
    private String mState;

    public static synchronized SWechat getInstance(Context context) {
        // The application context is kept, so the lasting instance does not hold on to the
        // activity that first asked for it. A null context throws here.
        if (sInstance == null) sInstance = new SWechat(context.getApplicationContext());
        return sInstance;
    }

    private SWechat(Context context) {
        mContext = context;
        String appId = SAppInfo.getWxAppId(context);
        // A missing app id becomes an empty string, which available and getApi treat as no WeChat
        // support.
        mAppId = appId == null ? "" : appId;
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * True when the app has a WeChat app id; the login screen shows its third-party sign-in
     * section only then.
     */
    public boolean available() {
        return !mAppId.isEmpty();
    }

    /**
     * WeChat sign-in is served, so it is never announced as coming soon.
     */
    public boolean comingSoon() {
        return false;
    }

    /**
     * Marks acc as a pending WeChat sign-in (type "wx", no siid yet), saves it and sends the auth
     * request to the WeChat app. Without the WeChat app, nothing is stored and the handler gets
     * onError("not_install").
     */
    public void signIn(SUserAcc acc) {
        IWXAPI api = getApi();
        // getApi returns null without an app id, so that case is also reported as not_install.
        if (api == null || !api.isWXAppInstalled()) {
            reportError("not_install", "WeChat is not installed");
            return;
        }

        acc.type = TYPE_WX;
        acc.siid = "";
        acc.sitoken = "";
        // Saved before the request goes out, because onAuthResp later loads the account from
        // storage rather than using this object.
        acc.save();

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // A fresh random state is made for each request. An answer whose state does not match, or
        // that arrives after logout has cleared it, is rejected.
        mState = UUID.randomUUID().toString();
        req.state = mState;
        log("sendReq");
        if (!api.sendReq(req)) {
            // If the SDK refuses the request, the pending mark is undone so storage does not show
            // a sign-in that will never be answered; siid and sitoken are already empty.
            mState = null;
            acc.type = "";
            acc.save();
            reportError("error", "WeChat auth request not sent");
        }
    }

    /**
     * Called once acc holds what WeChat answered: a pending WeChat sign-in with its auth code
     * goes on to onLoggedIn, anything else to onError("error"). The one-time code is then taken
     * out of storage, so it is not sent a second time.
     */
    public void checkStatus(SUserAcc acc) {
        // A non-empty siid under type wx means an auth code is stored; an empty one means the
        // answer failed or has not yet come.
        if (TYPE_WX.equals(acc.type) && acc.siid != null && !acc.siid.isEmpty()) {
            if (mEventHandler != null) mEventHandler.onLoggedIn();
        } else {
            reportError("error", "no WeChat auth code");
        }

        // The clearing works on a fresh load from storage, not on acc. It runs only while the
        // stored account has no id above 0, so an account that already holds an id keeps its
        // fields.
        SUserAcc stored = new SUserAcc();
        stored.load();
        if (stored.id <= 0) {
            stored.type = "";
            stored.siid = "";
            stored.sitoken = "";
            stored.save();
        }
    }

    /**
     * Drops a pending auth request; the caller clears SUserAcc.
     */
    public void logout() {
        mState = null;
    }

    /**
     * Passes an intent from the WeChat app to the SDK, which calls back handler; false when the
     * intent is not WeChat's.
     */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        IWXAPI api = getApi();
        return api != null && api.handleIntent(intent, handler);
    }

    /**
     * Takes WeChat's answer to the auth request: on success with the state that was sent, the
     * code is stored for the login screen; otherwise the pending sign-in is cancelled (type "")
     * and the handler gets onError("error").
     */
    void onAuthResp(SendAuth.Resp resp) {
        log("onAuthResp " + resp.errCode);
        SUserAcc acc = new SUserAcc();
        acc.load();
        boolean ok = resp.errCode == BaseResp.ErrCode.ERR_OK
                && resp.code != null && !resp.code.isEmpty()
                && mState != null && mState.equals(resp.state);
        // Cleared whatever the result, so one state value is accepted at most once.
        mState = null;
        if (ok) {
            acc.type = TYPE_WX;
            acc.siid = resp.code;
            // The same code goes into both siid and sitoken; checkStatus looks only at siid.
            acc.sitoken = resp.code;
            acc.save();
        } else {
            acc.type = "";
            acc.siid = "";
            acc.sitoken = "";
            acc.save();
            reportError("error", resp.errCode + ":" + resp.errStr);
        }
    }

    private IWXAPI getApi() {
        if (mApi == null && available()) {
            // Created once, on first need, and registered with the app id; the true argument asks
            // the SDK to check the WeChat app's signature.
            mApi = WXAPIFactory.createWXAPI(mContext, mAppId, true);
            mApi.registerApp(mAppId);
        }
        return mApi;
    }

    private void reportError(String errCode, String response) {
        log("error " + errCode + " " + response);
        // Errors go only to the handler; with no handler set they are only logged, and only when
        // DEBUG is on.
        if (mEventHandler != null) mEventHandler.onError(errCode, response);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
