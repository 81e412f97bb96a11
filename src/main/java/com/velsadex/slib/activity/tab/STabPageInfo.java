/*
 * Plain holder for one tab page's settings: resource ids for the tab name, title, title drawables
 * and colour, top buttons and two page icons, plus URLs for the two top buttons. Fields are
 * assigned directly; title is package-private.
 */
package com.velsadex.slib.activity.tab;

import android.util.Log;

public class STabPageInfo {
    private final static String TAG = "STabPageInfo";
    private final static boolean DEBUG = false;
    public int tabNameResId;
    public int titleResId;
    String title;
    public int titleDrawableLeftResId = 0;
    public int titleDrawableRightResId = 0;
    public int titleColorResId;
    public int pageTopBtnLeftResId;
    public int pageTopBtnResId;
    public int pageBgIconResId;
    public int pageHiIconResId;
    public String pageTopBtnUrl;
    public String pageTopBtnLeftUrl;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
