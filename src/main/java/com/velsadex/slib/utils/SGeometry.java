/*
 * Planar point helpers: the Euclidean distance between two points, and the direction from one
 * point to another in radians within [0, 2π).
 */
package com.velsadex.slib.utils;

import android.graphics.PointF;
import android.util.Log;

public class SGeometry {
    private static final String TAG = "SGeometry";
    private static final boolean DEBUG = false;

    public static double distance(PointF v1, PointF v2) {
        if (v1 == null || v2 == null) return 0;
        return Math.hypot(v2.x - v1.x, v2.y - v1.y);
    }

    /**
     * Vertical cases are handled first to avoid dividing by zero. For origin (0,0) and target
     * (-1,1), atan(-1) = -π/4, and adding π gives 3π/4.
     */
    public static double radian(PointF origin, PointF target) {
        if (target.x == origin.x) {
            if (origin.y > target.y) return Math.PI * 3 / 2;
            else return Math.PI / 2;
        }

        double radian = Math.atan((target.y - origin.y) / (target.x - origin.x));
        if (origin.x > target.x) radian += Math.PI;
        if (radian < 0) radian += Math.PI * 2;

        return radian;
    }

    public static double radian(PointF target) {
        PointF origin = new PointF(0, 0);
        return radian(origin, target);
    }

    private static void log(String str) {
        if (DEBUG) Log.d(TAG, str);
    }
}
