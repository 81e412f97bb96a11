/*
 * Callback run when a popup window closes, given which button closed it.
 */
package com.velsadex.slib.widget;

/**
 * Told once when a popup window closes, with the position of the button that closed it
 * (1 = first, 2 = second) or 0 when it was closed otherwise.
 */
public interface SOnWindowClosed {
    void onClosed(int which);
}
