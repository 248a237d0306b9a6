/*
 * Stand-in for the device SDK's com.hihonor.android.os.PowerManagerEx, forwarding to the
 * framework's PowerManager.userActivity.
 */
package com.hihonor.android.os;

import android.os.PowerManager;

public final class PowerManagerEx {
    private PowerManagerEx() {
    }

    public static void userActivity(PowerManager powerManager, long when, int event, int flags) {
        powerManager.userActivity(when, event, flags);
    }

    public static int getUserActivityEventOther() {
        return PowerManager.USER_ACTIVITY_EVENT_OTHER;
    }
}
