/*
 * Holds one currency row for one language and shows its image in an ImageView, with a static form
 * that also handles a missing currency.
 */
package com.velsadex.exchangerates;

import android.widget.ImageView;

/**
 * One currency in one language, as stored in the currencies table and sent by the server (the
 * JSON keys are the field names); times are epoch seconds.
 */
class Currency {
    private static final boolean DEBUG = false;
    private static final String TAG = "Currency";

    int id;
    String code;
    String name;
    String lang;
    int sn;
    int createdAt;
    int updatedAt;

    /**
     * Text fields start empty rather than null, so a new instance can be shown or saved before any
     * field is filled in.
     */
    Currency() {
        code = "";
        name = "";
        lang = "";
    }

    /**
     * No flag art ships, so every currency shows the same placeholder image.
     */
    void showImage(ImageView iv) {
        if (iv != null) iv.setImageResource(R.drawable.img_cur_flag);
    }

    /**
     * Shows the currency's image, or clears the view for a null currency (an empty card side).
     */
    static void showImage(ImageView iv, Currency currency) {
        if (iv == null) return;
        if (currency != null) {
            currency.showImage(iv);
        } else {
            // Clearing the drawable keeps a reused view from still showing the image of the
            // currency it held before.
            iv.setImageDrawable(null);
        }
    }
}
