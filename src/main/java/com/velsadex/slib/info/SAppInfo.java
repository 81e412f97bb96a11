/*
 * Static helpers that read the running app's identity from PackageManager (label, version name,
 * version code, package name) and its manifest meta-data. From these they derive a language tag, a
 * platform letter, a device brand code and server base URLs. The helpers keep no state between
 * calls, and each meta-data helper fetches ApplicationInfo again with GET_META_DATA. Lookups catch
 * their exceptions and return a fixed fallback such as "", "1", "*" or the first host. The three
 * URL getters switch on the same integer group-id entry, and two of them defer to the
 * slib.apiUrlPrefix system property first.
 */
package com.velsadex.slib.info;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.velsadex.slib.android.SBuild;

import java.util.Locale;

public class SAppInfo {
    private static final String TAG = "SAppInfo";
    /**
     * Compile-time false, so log() never reaches Log.d; set it true to send the swallowed
     * exception messages to logcat under TAG.
     */
    private static final boolean DEBUG = false;

    /**
     * Resolves the user-visible label through the application context's PackageManager; any
     * exception, including an unknown package, leaves the empty string.
     */
    public static String getName(Activity act) {
        String app_name = "";
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = act.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(act.getPackageName(), 0);
            app_name = packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return app_name;
    }

    /**
     * Returns PackageInfo.versionName, or "" when the lookup throws NameNotFoundException; other
     * exceptions are not caught and propagate to the caller.
     */
    public static String getVer(Activity act) {
        PackageInfo pi = null;
        try {
            PackageManager pm = act.getPackageManager();
            pi = pm.getPackageInfo(act.getApplication().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi == null ? "" : pi.versionName;
    }

    public static int getBuildNumber(Activity act) {
        PackageInfo pi = null;
        int ret = 0;
        try {
            PackageManager pm = act.getPackageManager();
            pi = pm.getPackageInfo(act.getApplication().getPackageName(), 0);
            // When SBuild.isPie() is true the long version code is narrowed to int, keeping only
            // its low 32 bits; otherwise the int versionCode field is used. A failed lookup
            // returns 0.
            ret = SBuild.isPie() ? (int)pi.getLongVersionCode() : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Looks the package up by the Application's own package name and returns the name from
     * PackageInfo, so the result matches that name unless the lookup fails and "" is returned.
     */
    public static String getPackageName(Activity act) {
        PackageInfo pi = null;
        try {
            PackageManager pm = act.getPackageManager();
            pi = pm.getPackageInfo(act.getApplication().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi == null ? "" : pi.packageName;
    }

    /**
     * Maps the default locale to a lowercase language-region tag in three passes: first the
     * two-letter language, then the first five characters, then the full locale string. Anything
     * still unmatched becomes "en-us".
     */
    public static String getLang() {
        String full_lang = Locale.getDefault().toString();
        // Truncation to five characters: "fil_PH" becomes "fil_P", which the second switch
        // matches, while "zh_TW" stays whole.
        String lang = full_lang.substring(0, Math.min(5, full_lang.length()));
        // Only this two-letter prefix reaches the first switch, so "pt_BR" and "pt" both resolve
        // through case "pt" to "pt-pt", and "zh" matches nothing there and falls through to the
        // second switch.
        String short_lang = lang.substring(0, 2);
        log("lang " + lang);
        switch (short_lang) {
            case "es":
            case "es_ES":
                return "es-es";
            case "fr":
            case "fr_FR":
                return "fr-fr";
            case "pt":
            case "pt_BR":
            case "pt_PT":
                return "pt-pt";
            case "ja":
            case "ja_JP":
                return "ja-jp";
            case "ar":
                return "ar";
            case "in":
            case "in_ID":
                return "in-id";
            case "ms":
            case "ms_MY":
                return "ms-my";
            case "ko":
            case "ko_KR":
                return "ko-kr";
            case "de":
            case "de_DE":
                return "de-de";
            case "th":
            case "th_TH":
                return "th-th";
            case "ru":
                return "ru-ru";
            case "tl":
            case "tl_PH":
                return "tl-ph";
            default:
                break;
        }

        switch (lang) {
            case "fil_P":
                return "tl-ph";
            case "zh_CN":
                return "zh-cn";
            case "zh_TW":
            case "zh_HK":
                return "zh-tw";
            default:
                break;
        }

        // Compares the untruncated Locale.toString() form, which carries a script suffix such as
        // "_#Hant" when the locale has a script.
        switch (Locale.getDefault().toString()) {
            case "zh_TW_#Hant":
            case "zh_HK_#Hant":
                return "zh-tw";
            case "zh_CN_#Hans":
                return "zh-cn";
            default:
                break;
        }

        return "en-us";
    }

    /**
     * Returns the integer slightfun.GROUP_ID meta-data entry as text. A missing key reads as
     * Bundle's default 0 and gives "0", while absent meta-data (a null Bundle) throws inside the
     * try and keeps "1".
     */
    public static String getGroupId(Context context) {
        String result = "1";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int id = applicationInfo.metaData.getInt("slightfun.GROUP_ID");
            result = "" + id;
        } catch (Exception e) {
            log(e.getMessage());
        }
        return result;
    }

    /**
     * Returns the CHANNEL meta-data string, which is null when the key is absent but other
     * meta-data exists; "" only when the lookup throws.
     */
    public static String getChannel(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString("CHANNEL");
        } catch (Exception e) {
            log(e.getMessage());
            return "";
        }
    }

    /**
     * Maps the three recognised CHANNEL values to one-letter codes. An unrecognised value falls
     * out of the switch, and a null channel throws NullPointerException in the string switch; both
     * end at "*".
     */
    public static String getPlatform(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String channel = applicationInfo.metaData.getString("CHANNEL");
            switch (channel) {
                case "Huawei":
                    return "H";
                case "Global":
                    return "O";
                case "Play":
                    return "P";
            }
        } catch (Exception e) {
            log(e.getMessage());
        }

        return "*";
    }

    /**
     * Returns the slightfun.WX_APP_ID meta-data string, null if that key is absent, or "" when the
     * lookup throws.
     */
    public static String getWxAppId(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString("slightfun.WX_APP_ID");
        } catch (Exception e) {
            log(e.getMessage());
            return "";
        }
    }

    /**
     * Same lookup as getWxAppId for the slightfun.WX_APP_SECRET key, with the same null and ""
     * outcomes.
     */
    public static String getWxAppSecret(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString("slightfun.WX_APP_SECRET");
        } catch (Exception e) {
            log(e.getMessage());
            return "";
        }
    }

    /**
     * Drops the first seven characters of slightfun.QQ_APP_ID, so a 10-character value returns its
     * last 3. A value shorter than seven throws StringIndexOutOfBoundsException, which is caught
     * and gives "" as a missing key does.
     */
    public static String getQQAppId(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String value = applicationInfo.metaData.getString("slightfun.QQ_APP_ID");
            if (value != null)
                return value.substring(7);
        } catch (Exception e) {
            log(e.getMessage());
        }
        return "";
    }

    /**
     * Picks the web page base by group id: 2 and 3 select their own hosts, and any other value
     * keeps the first host. That includes 0 from a missing key and a failed lookup.
     */
    public static String getWebUrl(Context context) {
        String url = "https://www.site-a.example/#/";

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int gid = applicationInfo.metaData.getInt("slightfun.GROUP_ID");
            switch (gid) {
                case 2:
                    url = "https://www.site-b.example/#/";
                    break;

                case 3:
                    url = "https://www.site-c.example/#/";
                    break;
            }
        } catch (Exception e) {
            log(e.getMessage());
        }

        return url;
    }

    /**
     * Returns the prefix that callers put in front of a resource path. A res starting with "http"
     * gets "", so an absolute URL passes through the caller's concatenation unchanged; a null res
     * skips that test and goes on to the host lookup.
     */
    public static String getResUrl(Context context, String res) {
        if (res != null) {
            if (res.indexOf("http") == 0) {
                return "";
            }
        }

        String override = System.getProperty("slib.apiUrlPrefix");
        // Shares the API prefix property and cuts one trailing "api/", so "X/api/" yields "X/",
        // matching the non-api host form below. The regex is anchored at the end, so "api/"
        // elsewhere in the value stays.
        if (override != null && !override.isEmpty()) return override.replaceFirst("api/$", "");

        String url = "https://www.site-a.example/";

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int gid = applicationInfo.metaData.getInt("slightfun.GROUP_ID");
            // Same group-id mapping as getWebUrl, without the "#/" fragment.
            switch (gid) {
                case 2:
                    url = "https://www.site-b.example/";
                    break;

                case 3:
                    url = "https://www.site-c.example/";
                    break;
            }
        } catch (Exception e) {
            log(e.getMessage());
        }

        return url;
    }

    /**
     * Returns the API base: a non-empty slib.apiUrlPrefix system property wins verbatim; otherwise
     * the host chosen by group id is used, with "api/" appended.
     */
    public static String getApiUrlPrefix(Context context) {
        String override = System.getProperty("slib.apiUrlPrefix");
        if (override != null && !override.isEmpty()) return override;

        String url = "https://www.site-a.example/api/";

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int gid = applicationInfo.metaData.getInt("slightfun.GROUP_ID");
            switch (gid) {
                case 2:
                    url = "https://www.site-b.example/api/";
                    break;

                case 3:
                    url = "https://www.site-c.example/api/";
                    break;
            }
        } catch (Exception e) {
            log(e.getMessage());
        }

        return url;
    }

    /**
     * Returns the slightfun.SPECIAL_REQ meta-data string, mapping both an absent key and a failed
     * lookup to "".
     */
    public static String getSpecialReq(Context context) {
        String value = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String req = applicationInfo.metaData.getString("slightfun.SPECIAL_REQ");
            if (req != null) value = req;
        } catch (Exception e) {
            log(e.getMessage());
        }

        return value;
    }

    /**
     * Returns the slightfun.APP_SECRET meta-data string, with "" for an absent key or a failed
     * lookup, as in getSpecialReq.
     */
    public static String getAppSecret(Context context) {
        String value = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String secret = applicationInfo.metaData.getString("slightfun.APP_SECRET");
            if (secret != null) value = secret;
        } catch (Exception e) {
            log(e.getMessage());
        }

        return value;
    }

    /**
     * Maps Build.BRAND case-insensitively to a short code for five brands; null, empty or any
     * other brand gives "unknown".
     */
    public static String getBrandId() {
        String brand = Build.BRAND;
        if (brand != null && !brand.isEmpty()) {
            if (brand.equalsIgnoreCase("HUAWEI")) return "hw";
            else if (brand.equalsIgnoreCase("XIAOMI")) return "xm";
            else if (brand.equalsIgnoreCase("VIVO")) return "vv";
            else if (brand.equalsIgnoreCase("OPPO")) return "op";
            else if (brand.equalsIgnoreCase("ONEPLUS")) return "1+";
        }
        return "unknown";
    }

    /**
     * Writes to logcat only when DEBUG is true; with the constant false every call here does
     * nothing.
     */
    private static void log(String text) {
        if (DEBUG) {
            Log.d(TAG, text);
        }
    }
}
