// Stand-in for the Flurry analytics SDK, which no registry here serves: it does nothing.
// Only the members that com.velsadex.slib.utils.SNet calls are present.
package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for Flurry's agent: building it records nothing and sends nothing.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    /** Stand-in builder: keeps no settings. */
    public static class Builder {

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        /** Does nothing. */
        public void build(Context context, String apiKey) {
        }
    }
}
