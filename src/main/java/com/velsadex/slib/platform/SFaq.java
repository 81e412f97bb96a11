/*
 * Opens the FAQ page in the in-app browser, choosing a bundled HTML asset by the app language and
 * recording the open time first. A single static entry point looks up the asset, stamps the check
 * time in SConfigsBase, then hands the URI to SBrowserActivity with the slib_faq string as title.
 */
package com.velsadex.slib.platform;

import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SFaq {
    private static final String TAG = "SFaq";
    private static final boolean DEBUG = false;

    public static void startActivity(SActivityBase activity) {
        if (activity == null) {
            return;
        }

        String uri;
        String lang = SAppInfo.getLang();
        // Codes must match exactly, lowercase with region where listed; any other code, such as
        // plain "en", falls to the default faq.html.
        switch (lang) {
            case "zh-cn":
                uri = "file:///android_asset/web/faq_cn.html";
                break;
            case "zh-tw":
                uri = "file:///android_asset/web/faq_tw.html";
                break;
            case "fr-fr":
                uri = "file:///android_asset/web/faq_fr.html";
                break;
            case "es-es":
                uri = "file:///android_asset/web/faq_es.html";
                break;
            case "pt-pt":
                uri = "file:///android_asset/web/faq_pt.html";
                break;
            case "ko-kr":
                uri = "file:///android_asset/web/faq_ko.html";
                break;
            case "ar":
                uri = "file:///android_asset/web/faq_ar.html";
                break;
            case "de-de":
                uri = "file:///android_asset/web/faq_de.html";
                break;
            case "ja-jp":
                uri = "file:///android_asset/web/faq_ja.html";
                break;
            case "ru-ru":
                uri = "file:///android_asset/web/faq_ru.html";
                break;
            case "id-id":
                uri = "file:///android_asset/web/faq_id.html";
                break;
            case "ms-my":
                uri = "file:///android_asset/web/faq_ms.html";
                break;
            case "tl-ph":
                uri = "file:///android_asset/web/faq_tl.html";
                break;
            case "th-th":
                uri = "file:///android_asset/web/faq_th.html";
                break;
            default:
                uri = "file:///android_asset/web/faq.html";
                break;
        }
        // The check timestamp is set to the current epoch time on every open, before the browser
        // activity is started.
        SConfigsBase.setFaqCheckTimestamp(SDateTime.getEpochTime());
        SBrowserActivity.startActivity(activity, activity.getString(R.string.slib_faq), uri, "", "");
    }

    /**
     * Writes to logcat only when DEBUG is true.
     */
    private static void log(String s) {
        if (DEBUG) {
            Log.d(TAG, s);
        }
    }
}
