/*
 * Stand-in for the device SDK's com.hihonor.android.os.SystemPropertiesEx, forwarding to
 * android.os.SystemProperties.
 */
package com.hihonor.android.os;

import android.os.SystemProperties;

public final class SystemPropertiesEx {
    private SystemPropertiesEx() {
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return SystemProperties.getInt(key, def);
    }
}
