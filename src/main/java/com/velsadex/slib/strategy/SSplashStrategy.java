/*
 * Decides whether the splash may be shown by comparing the current epoch second with the last
 * splash time kept by SConfigsBase. The limit is a minimum interval in seconds, thirty minutes
 * unless setup() replaces it for every later call in the process.
 */
package com.velsadex.slib.strategy;

import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

public class SSplashStrategy {
    static final boolean DEBUG = false;
    private static final String TAG = "SSplashStrategy";

	private static final int DEFAULT_MIN_INTERVAL = 30 * 60; //30 minutes
	private static int sMinInterval = DEFAULT_MIN_INTERVAL;
	
	public static void setup(int minInterval) {
		sMinInterval = minInterval;
	}
	
	public static boolean pass() { //true only if the time since the last splash is smaller than the min interval and the clock has not gone back
		int curTime = SDateTime.getEpochTime();
		int lastTime = SConfigsBase.getLastShowSplashTime();
		int interval = curTime - lastTime;
		if (interval < sMinInterval) {
		    // If the clock was set back, the interval is negative and so always below the minimum,
		    // which is why this case is checked separately and refused.
		    if (curTime < lastTime) {
		        log("interval DENIED curTime" + curTime + " last" + lastTime + " interval" + interval);
		        return false;
            } else {
		        log("interval PASS curTime" + curTime + " last" + lastTime + " interval" + interval);
		        return true;
            }
        } else {
            log("DENIED");
            return false;
        }
	}

    private static void log(String info) {
    }
}
