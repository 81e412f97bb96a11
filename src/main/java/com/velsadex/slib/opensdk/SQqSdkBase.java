/*
 * Abstract contract that a QQ sign-in wrapper fills in: it starts sign-in from an activity, logs
 * out, holds the handler that hears the outcome, and takes the activity results that the QQ flow
 * returns.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.content.Intent;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Base of the QQ sign-in wrapper (SUserAcc.qq). A subclass signs in through QQ, stores type "qq"
 * with the si* fields in SUserAcc, then calls the handler's onLoggedIn; the login screen forwards
 * its activity results here. This class needs no QQ SDK.
 */
public abstract class SQqSdkBase {

    /**
     * Told of the end of a sign-in: onLoggedIn once SUserAcc holds the QQ account, onError with
     * errCode "error" and the answer otherwise.
     */
    public interface EventHandler {
        void onLoggedIn();
        void onError(String errCode, String response);
    }

    public abstract void signIn(SActivityBase context);

    public abstract void logout(Context context);

    public abstract void setEventHandler(EventHandler eventHandler);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
