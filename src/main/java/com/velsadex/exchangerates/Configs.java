/*
 * Keeps the app's user settings (base currency, auto-locating, default amount and guide flag) in
 * the preferences object sSp from SConfigsBase. It also maps default amounts to and from positions
 * in a fixed list of choices. Each setter saves through apply, so the new value is visible to
 * later getters at once while the disk write happens in the background.
 */
package com.velsadex.exchangerates;

import android.content.SharedPreferences;

import com.velsadex.slib.info.SConfigsBase;

class Configs extends SConfigsBase {
    private static final String TAG = "Configs";
    private static final boolean DEBUG = false;

    /**
     * The enum names become the preference keys through toString, so renaming a constant loses the
     * value already stored under the old name.
     */
    private enum CFG {
        BASE_CURRENCY,
        AUTO_LOCATING,
        DEFAULT_AMOUNT,
        GUIDE_ON
    }

    /**
     * Kept in ascending order; both index helpers below depend on it.
     */
    private static final int[] DEFAULT_AMOUNTS = {1, 10, 100, 200, 500, 1000, 2000, 5000, 10000};

    static String getBaseCurrency() {
        return sSp.getString(CFG.BASE_CURRENCY.toString(), "CNY");
    }

    static void setBaseCurrency(String value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.BASE_CURRENCY.toString(), value);
        editor.apply();
    }

    static boolean isAutoLocatingOn() {
        return sSp.getBoolean(CFG.AUTO_LOCATING.toString(), true);
    }

    static void setAutoLocatingOn(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.AUTO_LOCATING.toString(), value);
        editor.apply();
    }

    static int getDefaultAmount() {
        return sSp.getInt(CFG.DEFAULT_AMOUNT.toString(), 100);
    }

    static void setDefaultAmount(int value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.DEFAULT_AMOUNT.toString(), value);
        editor.apply();
    }

    static int getDefaultAmountMax() {
        return DEFAULT_AMOUNTS.length;
    }

    /**
     * Out-of-range indexes are clamped to the ends: -1 gives 1 and 20 gives 10000.
     */
    static int getDefaultAmountAt(int index) {
        if (index < 0) {
            return DEFAULT_AMOUNTS[0];
        }
        if (index < DEFAULT_AMOUNTS.length) {
            return DEFAULT_AMOUNTS[index];
        }
        return DEFAULT_AMOUNTS[DEFAULT_AMOUNTS.length - 1];
    }

    /**
     * Returns the first choice that is not smaller than amount. For example, 150 maps to index 3
     * (200) and 1 maps to 0, while anything above 10000 maps to the last index, 8.
     */
    static int getDefaultAmountIndex(int amount) {
        for (int i = 0; i < DEFAULT_AMOUNTS.length; i++) {
            if (amount <= DEFAULT_AMOUNTS[i]) {
                return i;
            }
        }
        return DEFAULT_AMOUNTS.length - 1;
    }

    static boolean isGuideOn() {
        return sSp.getBoolean(CFG.GUIDE_ON.toString(), true);
    }

    static void setGuideOn(boolean value) {
        SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.GUIDE_ON.toString(), value);
        editor.apply();
    }

    private static void log(String msg) {
    }
}
