/*
 * Gets a single location fix for an activity, turns it into an address, and reports each state
 * change to an EventHandler. start checks that a provider is on and the permission is held, posts
 * a timeout, and registers a listener on the best enabled provider. The first accepted fix stops
 * updates and posts a geocoding task to a worker HandlerThread. That task sends MSG_LOC_UPDATED
 * back through LocHandler, which stores the accuracy and sets STATE_LOC_UPDATED. stop, called
 * directly or by the timeout, cancels pending work, unregisters the listener and returns to idle
 * with the last error code.
 */
package com.velsadex.slib.ad.android;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SPermissions;
import com.velsadex.slib.core.SHandler;

import java.lang.ref.WeakReference;
import java.util.List;

public class SLocation {
    private static final String TAG = "SLocation";
    private static final boolean DEBUG = false;

    /**
     * A message code for LocHandler, distinct from the error code below even though both are 1.
     */
    private static final int MSG_LOC_UPDATED = 1;
    /**
     * Set by the timeout and reported through stop, where 0 means a stop with no error.
     */
    private static final int ERR_TIME_OUT = 1;

    /**
     * Milliseconds; the default used until start is given a positive tmoMax.
     */
    private static final int LOCATING_DEFAULT_TIME_OUT = 45000;
    /**
     * Passed to requestLocationUpdates as 3000 ms and 0 metres, so the distance moved never holds
     * back updates.
     */
    private static final int LOCATING_MIN_INTERVAL = 3000;
    private static final int LOCATING_MIN_DISTANT = 0;

    /**
     * In fine-only mode, a fix whose accuracy radius is over 100 m is ignored. For example, a 150
     * m fix is dropped and waiting goes on until a better fix or the timeout.
     */
    private static final float MIN_ACCURACY = 100f;

    public static final int STATE_IDLE_NO_UPD = 0;
    public static final int STATE_LOCATING = 1;
    public static final int STATE_LOC_UPDATED = 2;
    public static final int STATE_LOC_DISABLED = 3;

    public interface EventHandler {
        void onStateChanged(int state, int errCode);
    }

    private final SActivityBase mHost;
    private final LocHandler mLocHandler;
    private int mState;
    private EventHandler mEventHandler;

    private int mTmoMax = LOCATING_DEFAULT_TIME_OUT;
    private boolean mFineLocOnly = true;
    private int mLastErrCode = 0;

    public SLocation (SActivityBase host) {
        mHost = host;
        mState = STATE_IDLE_NO_UPD;
        mLocHandler = new LocHandler(this);
    }

    /**
     * Holds SLocation weakly, so a queued message does not keep it alive. It receives
     * MSG_LOC_UPDATED from WorkerTask.
     */
    private static class LocHandler extends SHandler {
        private final WeakReference<SLocation> mRef;

        LocHandler(SLocation locIns) {
            mRef = new WeakReference<>(locIns);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (mRef == null) {
                return;
            }
            SLocation locIns = mRef.get();
            if (locIns == null) {
                return;
            }
            if (msg.what == MSG_LOC_UPDATED) {
                // mLocation is always set before the geocode task that sends this message is
                // posted.
                locIns.mAccuracy = locIns.mLocation.getAccuracy();
                locIns.mState = STATE_LOC_UPDATED;
                if (locIns.mEventHandler != null) {
                    locIns.mEventHandler.onStateChanged(locIns.mState, 0);
                }
            }
        }
    }

    private Handler mHandler;
    /**
     * Sets the error code before calling stop, so stop reports ERR_TIME_OUT to the handler.
     */
    private final Runnable mRunnableTimeout = new Runnable() {
        public void run() {
            log("mRunnableTimeout " + (mHandler == null));
            mLastErrCode = ERR_TIME_OUT;
            stop();
        }
    };
    private LocationManager mLm;
    private Location mLocation;
    private Address mAddress;
    private float mAccuracy;

    private Handler mWorkerHandler;
    private Runnable mWorkerTask;
    private HandlerThread mWorkerThread;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            log("onLocationChanged " + location);
            log("getAccuracy " + location.getAccuracy());
            // In coarse mode every fix is accepted, whatever its accuracy.
            if (mFineLocOnly && location.getAccuracy() > MIN_ACCURACY) {
                return;
            }
            // Cancelling the timeout here keeps it from calling stop, which would quit the worker
            // thread during the address lookup.
            mHandler.removeCallbacks(mRunnableTimeout);
            mLocation = location;
            String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
            if (mFineLocOnly) {
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
            }
            // Uses the same permission that start checked before registering; one accepted fix is
            // enough, so updates are removed.
            if (SPermissions.hasPermission(mHost, permission)) {
                if (mLm != null) {
                    mLm.removeUpdates(mLocationListener);
                }
            }
            updateAddress();
        }

        @Override
        public void onProviderEnabled(String s) {
            log("onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String s) {
            log("onProviderEnabled");
        }
    };

    /**
     * Same as the three-argument start, with fine-only accuracy required.
     */
    public void start(EventHandler eventHandler, int tmoMax) {
        start(eventHandler, tmoMax, true);
    }

    public void start(EventHandler eventHandler, int tmoMax, boolean fineLocOnly) {
        log ("start locating");
        mEventHandler = eventHandler;
        // A tmoMax of zero or less keeps the previous timeout (45000 at first).
        if (tmoMax > 0) {
            mTmoMax = tmoMax;
        }
        // Clears any earlier timeout code so a later stop or getLocInfo does not report a stale
        // failure.
        mLastErrCode = 0;
        mFineLocOnly = fineLocOnly;
        boolean open = gpsIsOpen(mHost);
        log ("GPS ON " + open);
        // With both providers off it reports STATE_LOC_DISABLED and posts no timeout.
        if (!open) {
            mState = STATE_LOC_DISABLED;
            if (mEventHandler != null) {
                mEventHandler.onStateChanged(mState, 0);
            }
            return;
        }
        String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        if (mFineLocOnly) {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        // Without the permission nothing changes: the state stays as it was and no callback is
        // made.
        if (SPermissions.hasPermission(mHost, permission)) {
            mState = STATE_LOCATING;
            if (mEventHandler != null) {
                mEventHandler.onStateChanged(mState, 0);
            }
            // Removes the timeout left by an earlier start, so that timer cannot stop this new
            // attempt.
            if (mHandler != null) {
                mHandler.removeCallbacks(mRunnableTimeout);
            }
            mHandler = new SHandler();
            mHandler.postDelayed(mRunnableTimeout, mTmoMax);
            mLm = (LocationManager) mHost.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            if (mFineLocOnly) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // Only enabled providers are chosen, so a provider that is off, GPS or network, is passed
            // over for one that can give a fix.
            String bestProvider = mLm.getBestProvider(criteria, true);
            // With no provider, the state stays LOCATING until the timeout calls stop.
            if (bestProvider != null) {
                try {
                    mLm.requestLocationUpdates(bestProvider,
                            LOCATING_MIN_INTERVAL, LOCATING_MIN_DISTANT, mLocationListener);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Creates the worker thread lazily and reuses it until stop quits it; each call posts a new
     * task with the current coordinates.
     */
    private void updateAddress() {
        if (mLocation != null) {
            if (mWorkerThread == null) {
                mWorkerThread = new HandlerThread("QueryAddressTask");
                mWorkerThread.start();
            }
            mWorkerHandler = new Handler(mWorkerThread.getLooper());
            mWorkerTask = new WorkerTask(this,
                    mLocation.getLatitude(),
                    mLocation.getLongitude());
            mWorkerHandler.post(mWorkerTask);
        }
    }

    /**
     * Runs on the worker thread because getFromLocation blocks. It asks for up to 3 addresses and
     * keeps the first one. If no address is found or an exception is thrown, no message is sent
     * and the state does not become STATE_LOC_UPDATED.
     */
    private class WorkerTask implements Runnable {
        private final double mLat;
        private final double mLng;

        private final WeakReference<SLocation> mRef;

        WorkerTask (SLocation locIns, double lat, double lng) {
            mRef = new WeakReference<>(locIns);
            mLat = lat;
            mLng = lng;
        }

        @Override
        public void run() {
            SLocation locIns = mRef.get();
            Geocoder gc = new Geocoder(mHost);
            try {
                List<Address> addresses = gc.getFromLocation(mLat, mLng, 3);
                if (addresses != null && addresses.size() > 0) {
                    mAddress = addresses.get(0);
                    log("address " + mAddress);
                    Message.obtain(locIns.mLocHandler, MSG_LOC_UPDATED, 0, 0).sendToTarget();
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Cancels the timeout, the pending geocode and the worker thread, then unregisters the
     * listener and reports idle with mLastErrCode: 0 after a direct call, ERR_TIME_OUT after the
     * timeout.
     */
    public void stop() {
        log ("stop locating");
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableTimeout);
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mWorkerTask);
            mWorkerHandler = null;
        }
        if (mWorkerThread != null) {
            mWorkerThread.quitSafely();
            mWorkerThread = null;
        }
        String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        if (mFineLocOnly) {
            permission = Manifest.permission.ACCESS_FINE_LOCATION;
        }
        if (mHost != null && SPermissions.hasPermission(mHost, permission)) {
            if (mLm != null) {
                mLm.removeUpdates(mLocationListener);
            }
        }
        mState = STATE_IDLE_NO_UPD;
        if (mEventHandler != null) {
            mEventHandler.onStateChanged(mState, mLastErrCode);
        }
    }

    public int getState() {
        return mState;
    }

    /**
     * Maps the state to display text. While updated, it fills {C} with the country, {P} with the
     * admin area, {T} with the locality and {F} with the feature, so "{T}, {C}" might give "Paris,
     * France". A null or empty format gives "". When idle, error 0 gives the open-service text;
     * any other code gives the failure text.
     */
    public String getLocInfo(String format) {
        if (mHost == null) {
            return "";
        }

        if (mState == STATE_LOCATING) {
            return mHost.getString(R.string.slib_loc_locating);
        } else if (mState == STATE_LOC_DISABLED) {
            return mHost.getString(R.string.slib_loc_disabled);
        } else if (mState == STATE_LOC_UPDATED) {
            String res = "";
            if (format != null && !format.isEmpty()) {
                String country = getCountryName();
                res = format.replace("{C}", country != null ? country : "");
                String province = getProvinceName();
                res = res.replace("{P}", province != null ? province : "");
                String city = getCityName();
                res = res.replace("{T}", city != null ? city : "");
                String feature = getFeatureName();
                res = res.replace("{F}", feature != null ? feature : "");
            }
            return res;
        } else {
            if (mLastErrCode == 0) {
                return mHost.getString(R.string.slib_loc_open_service);
            } else {
                return mHost.getString(R.string.slib_loc_locate_fail);
            }
        }
    }

    /**
     * These getters return "" before any address exists; Address may still return null, which
     * getLocInfo replaces with "".
     */
    public String getCountryName() {
        if (mAddress != null) {
            return mAddress.getCountryName();
        }
        return "";
    }

    public String getProvinceName() {
        if (mAddress != null) {
            return mAddress.getAdminArea();
        }
        return "";
    }

    public String getCityName() {
        if (mAddress != null) {
            return mAddress.getLocality();
        }
        return "";
    }

    public String getFeatureName() {
        if (mAddress != null) {
            return mAddress.getFeatureName();
        }
        return "";
    }

    /**
     * The accuracy of the fix that produced the current address, copied by LocHandler; 0 until the
     * first update.
     */
    public float getAccuracy() {
        return mAccuracy;
    }

    /**
     * True if either the GPS or the network provider is enabled; uses the application context for
     * the lookup.
     */
    public static boolean gpsIsOpen(Context context) {
        LocationManager lm = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        log("gps " + gps);
        log("network " + network);
        return gps || network;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }
}
