/*
 * Holds one exchange rate from base_code to to_code together with its timestamp and
 * created/updated times, offering a copy constructor and a formatter for timestamps.
 */
package com.velsadex.exchangerates;

import com.velsadex.slib.platform.SRecord;
import com.velsadex.slib.utils.SDateTime;

class XRate {
    private static final boolean DEBUG = false;
    private static final String TAG = "XRate";

    int id;
    int timestamp;
    String base_code;
    String to_code;
    double rate;
    int createdAt;
    int updatedAt;

    /**
     * A new rate starts empty with createdAt stamped to the current epoch time and updatedAt 0.
     */
    XRate() {
        id = 0;
        timestamp = 0;
        base_code = "";
        to_code = "";
        rate = 0.0;
        createdAt = SDateTime.getEpochTime();
        updatedAt = 0;
    }

    /**
     * Copies every field; the string codes are immutable, so sharing them is enough.
     */
    XRate(XRate src) {
        id = src.id;
        timestamp = src.timestamp;
        base_code = src.base_code;
        to_code = src.to_code;
        rate = src.rate;
        createdAt = src.createdAt;
        updatedAt = src.updatedAt;
    }

    private static void log(String msg) {
    }

    static String getTimeString(int timestamp) {
        return SRecord.getTimeString(timestamp, "yyyy-MM-dd HH:mm:ss");
    }
}
