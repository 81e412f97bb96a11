/*
 * Receives the intents that the WeChat app sends back and lets the WeChat SDK decode them into
 * onReq or onResp calls. Auth answers are forwarded to the SWechat instance. The screen closes
 * itself in every case, so it never stays visible.
 */
package com.velsadex.slib.opensdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Base of the app's wxapi.WXEntryActivity, which the WeChat app opens with its answers. It hands
 * the intent to the WeChat SDK, passes an auth answer (SendAuth.Resp) to SWechat and closes.
 */
public class SWxEntryActivityBase extends Activity implements IWXAPIEventHandler {
    private static final String TAG = "SWxEntryActivityBase";
    private static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent on the newest intent when the activity is reused.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // An intent the SDK does not take brings no callback, so the screen closes here.
        if (!SWechat.getInstance(this).handleIntent(intent, this)) {
            log("not a WeChat intent");
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests started by WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        log("onResp " + resp.errCode);
        // Only auth answers are passed on; any other response type closes the screen without
        // effect.
        if (resp instanceof SendAuth.Resp) {
            SWechat.getInstance(this).onAuthResp((SendAuth.Resp) resp);
        }
        finish();
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
