/*
 * One saved conversion: base and target codes, rate, amount and note, stored through SRecord as
 * Gson JSON via decode and encode. Formatting helpers turn the amount, the converted result, the
 * rate and the creation time into the strings that RecordItem shows.
 */
package com.velsadex.exchangerates;

import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.platform.SRecord;

import java.util.Locale;

class Record extends SRecord {
    private final static String TAG = "Record";
    private final static boolean DEBUG = false;
    private final static double AMOUNT_UNIT_K = 1e3;
    private final static double AMOUNT_UNIT_M = 1e6;
    private final static double AMOUNT_SHOW_MAX = 999999999;

    int timestamp;
    String base_code;
    String to_code;
    double rate;
    double amount;
    String note;

    Record() {
        timestamp = 0;
        base_code = "";
        to_code = "";
        rate = 0;
        amount = 0;
        note = "";
    }
    /**
     * super(r) copies the SRecord state too, including createdAt, which getTimeString reads.
     */
    Record(Record r) {
        super(r);
        this.timestamp = r.timestamp;
        this.base_code = r.base_code;
        this.to_code = r.to_code;
        this.rate = r.rate;
        this.amount = r.amount;
        this.note = r.note;
    }
    /**
     * Returns a new instance parsed from data and leaves this one unchanged.
     */
    @Override
    public Record decode(String data) {
        Gson gson = new Gson();
        return gson.fromJson(data, Record.class);
    }
    @Override
    public String encode() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
    /**
     * Uses the base-class createdAt, not the timestamp field.
     */
    String getTimeString() {
        return getTimeString(createdAt, "yyyy-MM-dd HH:mm:ss");
    }
    String getRateString() {
        return String.format(Locale.getDefault(), "%.4f", rate);
    }
    String getAmountString() {
        return formatAmountString(amount);
    }
    String getResultString() {
        // The result is amount divided by rate, e.g. amount 72 at rate 7.2 gives 10. A rate of 0
        // or below yields 0 instead of dividing.
        return formatAmountString(rate > 0 ? amount / rate : 0);
    }
    /**
     * Examples: 1234567 becomes 1.234567, formatted "1.23", giving "1.23M"; 1500 becomes "1.50",
     * trimmed to "1.5K"; 12 becomes "12.00", trimmed to "12". Values beyond ±999999999 go to
     * Calculator's formatter.
     */
    static String formatAmountString(double amount) {
        String addon = "";
        if (amount > AMOUNT_SHOW_MAX || amount < -AMOUNT_SHOW_MAX) return Calculator.formatAmountString(amount);
        if (amount >= AMOUNT_UNIT_M || amount <= -AMOUNT_UNIT_M) {
            amount /= AMOUNT_UNIT_M;
            addon = "M";
        } else if (amount >= AMOUNT_UNIT_K || amount <= -AMOUNT_UNIT_K) {
            amount /= AMOUNT_UNIT_K;
            addon = "K";
        }
        String str = String.format(Locale.getDefault(), "%.2f", amount);
        if (str.endsWith(".00")) {
            str = str.substring(0, str.length() - 3);
        } else if (str.endsWith("0")) {
            str = str.substring(0, str.length() - 1);
        }
        return str + addon;
    }
    private static void log(String log) {
        if (DEBUG) Log.d(TAG, log);
    }
}
