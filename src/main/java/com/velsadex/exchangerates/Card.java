/*
 * A persisted conversion card pairing a base and a target currency with an amount, an optional
 * calculator formula and a cached rate. calcRate derives the rate from the two DataController
 * xrates; switchCurrency swaps the pair and carries the converted result over as the new amount.
 * autoLoc marks which side setAutoLocCurrency overwrites. Cards are stored as JSON through Gson.
 */
package com.velsadex.exchangerates;

import com.google.gson.Gson;
import com.velsadex.slib.platform.SRecord;

import java.util.Locale;

class Card extends SRecord {
    private static final boolean DEBUG = BuildConfig.DEBUG;
    private static final String TAG = "Card";

    static final int CARD_MAX = 9;

    /**
     * autoLoc values: which side, if any, setAutoLocCurrency writes to; switchCurrency moves the
     * mark with the currency.
     */
    static final int AUTO_LOC_NONE = 0;
    static final int AUTO_LOC_TO = 1;
    static final int AUTO_LOC_BASE = 2;

    int autoLoc;
    String base_code;       //base currency
    String to_code;         //target currency
    double amount;
    String formula;
    int timestamp;          //time stamp of base currency xrate
    double rate;            //latest updated rate

    Card() {
        id = -1;
        autoLoc = AUTO_LOC_NONE;
        base_code = Configs.getBaseCurrency();
        // An empty target code keeps isActivated false until a target is chosen.
        to_code = "";
        amount = Configs.getDefaultAmount();
        formula = "";
        timestamp = 0;
        rate = 0;
    }

    Card(Card src) {
        super(src);
        autoLoc = src.autoLoc;
        base_code = src.base_code;
        to_code = src.to_code;
        amount = src.amount;
        formula = src.formula;
        timestamp = src.timestamp;
        rate = src.rate;
    }

    @Override
    public Card decode(String src) {
        // Returns a new card parsed from src; the receiver is not changed.
        return new Gson().fromJson(src, Card.class);
    }

    @Override
    public String encode() {
        return new Gson().toJson(this);
    }

    static String getRateString(double rate, String fromCurrencyCode, String toCurrencyCode) {
        // Uses the default locale, so the decimal separator follows the device; rate 1.23456 shows
        // as 1.2346.
        return String.format(Locale.getDefault(), "1 %s = %.4f %s", fromCurrencyCode, rate, toCurrencyCode);
    }

    void setAutoLocCurrency(String code) {
        if (autoLoc == AUTO_LOC_BASE) base_code = code;
        else if (autoLoc == AUTO_LOC_TO) to_code = code;
    }

    void switchCurrency() {
        String tmp = base_code;
        base_code = to_code;
        to_code = tmp;
        // The old displayed result becomes the new amount: amount 100 with rate 2 gives 50. rate
        // still holds the old pair's value until calcRate runs again, and the formula is cleared
        // because it described the old amount.
        if (rate > 0) amount = amount / rate;
        formula = "";
        if (autoLoc == AUTO_LOC_BASE) autoLoc = AUTO_LOC_TO;
        else if (autoLoc == AUTO_LOC_TO) autoLoc = AUTO_LOC_BASE;
    }

    void calcRate(DataController dc) {
        log("calcRate " + base_code + " vs " + to_code);
        XRate baseXrate = dc.getXrate(base_code);
        XRate toXrate = dc.getXrate(to_code);
        log("calcRate base: " + (baseXrate != null ? baseXrate.rate : "null"));
        log("calcRate to: " + (toXrate != null ? toXrate.rate : "null"));
        // If either rate is missing, rate and timestamp keep their previous values. Example:
        // target 1.5 over base 0.5 gives rate 3.
        if (baseXrate != null && toXrate != null) {
            timestamp = baseXrate.timestamp;
            log("calcRate timestamp: " + baseXrate.timestamp);
            rate = toXrate.rate / baseXrate.rate;
            log("calcRate rate = " + rate);
        }
    }

    String getAmountString() {
        return Calculator.formatAmountString(amount);
    }

    String getResultString() {
        // With no rate yet computed, the result shows 0.
        double res = rate > 0 ? amount / rate : 0;
        return Calculator.formatAmountString(res);
    }

    String getTimeString() {
        return getTimeString(timestamp, "yyyy-MM-dd HH:mm:ss");
    }

    boolean isActivated() {
        return base_code != null && !base_code.isEmpty() && to_code != null && !to_code.isEmpty();
    }

    private static void log(String msg) {
    }
}
