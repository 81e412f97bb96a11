/*
 * Puts the wxapi entry activity in the app's package, inheriting all of its behaviour from
 * SWxEntryActivityBase.
 */
package com.velsadex.exchangerates.wxapi;

import com.velsadex.slib.opensdk.SWxEntryActivityBase;

public class WXEntryActivity extends SWxEntryActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "WXEntryActivity";

    private static void log(String msg) {
    }
}
