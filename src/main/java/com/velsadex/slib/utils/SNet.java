/*
 * Helpers for opening links and store pages, reading a snapshot of the current network, and
 * starting Flurry analytics. getState fills a State object, and its path depends on API level:
 * network capabilities from M onward, signal level from WifiManager or TelephonyManager, and
 * NetworkInfo through setupState before M. State also holds a local dBm-to-level scale that
 * getState uses when no WifiManager is available. The Flurry key is read from the app's manifest
 * meta-data before the agent is built.
 */
package com.velsadex.slib.utils;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;

public class SNet {
    private static final String TAG = "SNet";
    private static final boolean DEBUG = false;

    /**
     * Hands the url to any activity that handles ACTION_VIEW; a null or empty url does nothing,
     * and any failure, such as no handler, is only logged.
     */
    public static void openBrowser(SActivityBase activity, String url) {
        if (activity != null && url != null && !url.isEmpty()) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Opens this app's page through a market: uri in a new task; if no activity can handle it, a
     * short toast is shown instead.
     */
    public static void visitMarketDetail(SActivityBase activity) {
        try {
            if (activity != null) {
                Uri uri = Uri.parse("market://details?id=" + activity.getApplication().getPackageName());
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
            }
        } catch (ActivityNotFoundException e) {
            log("Exception: " + e.getMessage());
            Toast.makeText(activity, activity.getString(R.string.slib_count_not_open_app_store), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as the overload above for another package; a null or empty packageName does nothing.
     */
    public static void visitMarketDetail(SActivityBase activity, String packageName) {
        try {
            if (activity != null && packageName != null && !packageName.isEmpty()) {
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(it);
            }
        } catch (ActivityNotFoundException e) {
            log("Exception: " + e.getMessage());
            Toast.makeText(activity, activity.getString(R.string.slib_count_not_open_app_store), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Snapshot filled by getState; every field starts false or 0, which is what callers see when
     * no active network is found.
     */
    public static final class State {
        /**
         * Number of levels on the local scale, also reported as full strength when no reading is
         * possible.
         */
        public static final int RSSI_LEVEL_COUNT = 5;

        public boolean connected        = false;
        public boolean wifi             = false;
        /** signal level */
        public int rssi                 = 0;

        public boolean internet         = false;
        public boolean metered          = false;
        public boolean restricted       = false;

        /**
         * Maps a dBm reading onto levels in 12 dB steps: -50 or stronger gives 5, -110 or weaker
         * gives 0, and values between use (rssi + 110) / 12. For example, -80 gives 30 / 12 = 2
         * and -51 gives 59 / 12 = 4; a non-negative argument is returned unchanged.
         */
        public static int getRssiLevel(int rssi) {
            int level;

            if (rssi >= 0) {
                level = rssi;
            } else if (rssi >= -50) {
                level = RSSI_LEVEL_COUNT;
            } else if (rssi <= -110) {
                level = 0;
            } else {
                level = (rssi + 110) / 12;
            }

            return level;
        }
    }

    public static State getState(Context context) {
        State state = new State();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            // metered is read on every API level, before the version branches.
            state.metered = connectivityManager.isActiveNetworkMetered();

            if (SBuild.isMarshmallow()) {
                NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                // Without capabilities, for example with no active network, every field except
                // metered keeps its default.
                if (networkCapabilities != null) {
                    state.wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                    // Only Wi-Fi, cellular and Ethernet transports count as connected; any other
                    // transport leaves this false.
                    state.connected = state.wifi ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);

                    if (state.wifi) {
                        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        if (wm != null) {
                            // From Q the strength comes from the capabilities. From R the
                            // WifiManager instance scales it with the platform's own level count,
                            // so its range can differ from the 0 to 4 of the legacy path.
                            if (SBuild.isQ()) {
                                int signalStrengthDbm = networkCapabilities.getSignalStrength();
                                if (SBuild.isR()) {
                                    state.rssi = wm.calculateSignalLevel(signalStrengthDbm);
                                } else {
                                    state.rssi = getWifiRssiLevelLegacy(signalStrengthDbm);
                                }
                            } else {
                                int rssi = wm.getConnectionInfo().getRssi();
                                state.rssi = getWifiRssiLevelLegacy(rssi);
                            }
                        } else {
                            // Without a WifiManager, Q and later use the local 12 dB scale, and
                            // older versions assume full strength when connected.
                            if (SBuild.isQ()) {
                                int signalStrengthDbm = networkCapabilities.getSignalStrength();
                                state.rssi = State.getRssiLevel(signalStrengthDbm);
                            } else {
                                state.rssi = state.connected ? State.RSSI_LEVEL_COUNT : 0;
                            }
                        }
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            // From Pie the telephony level is used; a null SignalStrength leaves
                            // rssi at 0.
                            if (SBuild.isPie()) {
                                SignalStrength signalStrength = telephonyManager.getSignalStrength();
                                if (signalStrength != null) {
                                    state.rssi = signalStrength.getLevel();
                                }
                            } else {
                                state.rssi = state.connected ? State.RSSI_LEVEL_COUNT : 0;
                            }
                        }
                    }

                    // internet reflects only the declared capability, not a checked connection;
                    // restricted is true when NOT_RESTRICTED is absent.
                    state.internet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    state.restricted = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
                }
            } else {
                setupState(connectivityManager, state);
            }
        }

        return state;
    }

    /**
     * Static legacy scaling into RSSI_LEVEL_COUNT buckets, so results run from 0 to 4.
     */
    private static int getWifiRssiLevelLegacy(int rssi) {
        return WifiManager.calculateSignalLevel(rssi, State.RSSI_LEVEL_COUNT);
    }

    /**
     * fallback for versions before M
     */
    private static void setupState(ConnectivityManager connectivityManager, State state) {
        // With no active network info the state keeps its defaults, and wifi is only evaluated
        // once connected is true.
        if (connectivityManager.getActiveNetworkInfo() != null) {
            state.connected = connectivityManager.getActiveNetworkInfo().isConnected();

            if (state.connected) {
                state.wifi = connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
            }

            state.internet = true;  //it looks like there is no very direct way to determin if the internet is connected
            state.rssi = 10;        //can't determine the rssi, set a higher value
        }
    }

    @SuppressLint("CheckResult")
    public static void flurryInit(Context context) {
        // An empty id is still passed to the builder when no usable key is found.
        String flurryID = getFlurryId(context);
        log("Flurry ID: " + flurryID);
        new FlurryAgent
                .Builder()
                .withLogEnabled(true)
                .build(context, flurryID);
    }

    /**
     * Reads FLURRY_APIKEY from this app's manifest meta-data; an absent, non-string or
     * one-character value, or a failed package lookup, yields an empty string.
     */
    private static String getFlurryId(Context context) {
        String id = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                id = bundle.getString("FLURRY_APIKEY");
            }
            if (id == null || id.length() <= 1) {
                id = "";
            }
        } catch (PackageManager.NameNotFoundException e) {
            log(e.getMessage());
        }
        return id;
    }

    /**
     * Writes only when DEBUG is true, though callers still build their message strings first.
     */
    private static void log(String message) {
        if (DEBUG) {
            SLibUtils.log(TAG, message);
        }
    }
}
