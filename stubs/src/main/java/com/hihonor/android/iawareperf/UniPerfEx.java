/*
 * Stand-in for the device SDK's com.hihonor.android.iawareperf.UniPerfEx, the device's
 * performance hints: an event is written to the log.
 */
package com.hihonor.android.iawareperf;

import android.util.Log;

import java.util.Arrays;

public final class UniPerfEx {
    private static final String TAG = "UniPerfEx";
    private static final UniPerfEx INSTANCE = new UniPerfEx();

    private UniPerfEx() {
    }

    public static UniPerfEx getInstance() {
        return INSTANCE;
    }

    public int uniPerfEvent(int eventId, String packageName, int[] args) {
        Log.i(TAG, "uniPerfEvent " + eventId + " " + packageName + " " + Arrays.toString(args));
        return 0;
    }
}
