/*
 * Callback that receives the option and its current side when the option is selected.
 */
package com.velsadex.slib.widget;

/**
 * Told when an option is selected, with the side it is now on.
 */
public interface SOnOptionSelected {
    void onOptionSelected(SOptionInterface option, boolean onSideA);
}
