package com.calronex.gritmobile.log;

import android.util.Log;

/**
 * The Grit player's log: lines go to android.util.Log under one tag while it is enabled. Debug
 * lines are written only when that tag is loggable at DEBUG.
 */
public final class GritLog {
    private static final String TAG = "Grit";

    private static volatile boolean sEnabled = true;

    private GritLog() {
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return sEnabled && Log.isLoggable(TAG, Log.DEBUG);
    }

    public static void log(int priority, String msg) {
        if (sEnabled && (priority > Log.DEBUG || isDebugEnabled())) {
            Log.println(priority, TAG, msg);
        }
    }
}
