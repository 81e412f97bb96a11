/*
 * Stub QQ sign-in SDK that satisfies SQqSdkBase without doing anything: getInstance returns null
 * and each of the four overridden callbacks has an empty body.
 */
package com.velsadex.slib.ad.opensdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.opensdk.SQqSdkBase;

public class SQqSdk extends SQqSdkBase {
    private static final String TAG = "SQqSdk";
    private static final boolean DEBUG = false;

    /**
     * Always returns null, so callers must check the result before calling any instance method.
     */
    public static SQqSdk getInstance(Context context) {
        return null;
    }

    @Override
    public void signIn(SActivityBase context) {

    }

    @Override
    public void logout(Context context) {

    }

    @Override
    public void setEventHandler(EventHandler eventHandler) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private static void log(String st) {if (DEBUG) Log.d(TAG, st);}
}
