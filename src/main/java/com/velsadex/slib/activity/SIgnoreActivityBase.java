package com.velsadex.slib.activity;

/**
 * Marker base for screens that SActivityBase leaves out of the ad controller, privacy dialog,
 * ad check, password gate and message dialogs (terms of use, browser, ad splash).
 */
public abstract class SIgnoreActivityBase extends SActivityBase {
}
