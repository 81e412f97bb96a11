/*
 * Abstract callback with empty started and finished hooks for the start and end of a view effect.
 */
package com.velsadex.slib.widget;

/**
 * Told when a view effect (animation) starts and when it ends. Both do nothing by default, so a
 * listener overrides only what it needs.
 */
public abstract class SOnEffectPlaying {

    public void started() {
    }

    public void finished() {
    }
}
