/*
 * Reports whether the given accessibility service class of this app is enabled. It splits the
 * secure setting, which lists enabled services as colon-separated flattened component names, and
 * compares each entry with the expected component.
 */
package com.velsadex.slib.android;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class SAccessibilityService {
    private static final String TAG = "SAccessibilityService";

    private static final boolean DEBUG = false;

    public static boolean isEnabled(Context ctx, Class<?> accessibilityService) {
        ComponentName expectedComponentName = new ComponentName(ctx, accessibilityService);

        // The setting is null when no accessibility service has ever been enabled, and that case
        // counts as not enabled.
        String enabledServicesSetting = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServicesSetting == null)
            return false;

        TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
        colonSplitter.setString(enabledServicesSetting);

        while (colonSplitter.hasNext()) {
            String componentNameString = colonSplitter.next();
            // Entries that are not in package/class form unflatten to null and are skipped.
            ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);

            if (enabledService != null && enabledService.equals(expectedComponentName))
                return true;
        }

        return false;
    }
}
