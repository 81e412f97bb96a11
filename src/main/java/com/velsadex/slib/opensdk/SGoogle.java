/*
 * Stands in for Google sign-in with the same shape of calls as the WeChat wrapper. The start hook
 * and logout only log, and every sign-in attempt fails at once through the handler.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Google sign-in entry of the login screen. Google's sign-in library is not served to this
 * build, so sign-in is not available here: signIn always ends in the handler's onError("error",
 * ...), and nothing is stored in SUserAcc.
 */
public class SGoogle {
    private static final String TAG = "SGoogle";
    private static final boolean DEBUG = false;

    /**
     * The response text passed with every onError from signIn.
     */
    static final String NOT_AVAILABLE = "Google sign-in is not available";

    /**
     * Told of the end of a sign-in, as SWechat.EventHandler.
     */
    public interface EventHandler {
        void onLoggedIn();
        void onError(String errCode, String response);
    }

    /**
     * Called from the login screen's onStart; there is no signed-in Google account to look up.
     */
    public static void onStart(SActivityBase activity) {
        log("onStart");
    }

    /**
     * Reports at once through the handler's error path that Google sign-in is not available.
     */
    public static void signIn(SActivityBase activity, EventHandler handler) {
        log("signIn: " + NOT_AVAILABLE);
        // The error is reported synchronously, before signIn returns; with a null handler the
        // attempt passes without any report.
        if (handler != null) handler.onError("error", NOT_AVAILABLE);
    }

    /**
     * Nothing is held for a Google account, so there is nothing to sign out of.
     */
    public static void logout(Context context) {
        log("logout");
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
