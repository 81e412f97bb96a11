/*
 * Base for pages shown in the guide pager: the constructor hands the layout id to SFragment, and
 * the click hooks are empty defaults for subclasses to override, with onPageScroll only logging
 * when DEBUG is on.
 */
package com.velsadex.slib.activity.tab;

import android.util.Log;

import com.velsadex.slib.core.SFragment;

public abstract class SPageFragmentBase extends SFragment {
    private static final String TAG = "SPageFragmentBase";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public SPageFragmentBase(int layoutId) {
        super(layoutId);
    }

    public void onTitleBtnClick() {
    }

    public void onTopBtnClick() {
    }

    public void onTopBtnLeftClick() {
    }

    public void onPageScroll(float p) {
        log("onPageScroll: " + p);
    }
}
