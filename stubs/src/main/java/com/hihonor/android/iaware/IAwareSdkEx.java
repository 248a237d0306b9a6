/*
 * Stand-in for the device SDK's com.hihonor.android.iaware.IAwareSdkEx, the device's awareness
 * service: it keeps the callback registered for each resource id.
 */
package com.hihonor.android.iaware;

import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class IAwareSdkEx {
    private static final String TAG = "IAwareSdkEx";
    private static final Map<Integer, IBinder> CALLBACKS = new HashMap<>();

    private IAwareSdkEx() {
    }

    public static synchronized void registerCallback(int resId, String packageName, IBinder callback) {
        Log.i(TAG, "registerCallback " + resId + " " + packageName);
        CALLBACKS.put(resId, callback);
    }

    public static synchronized void unregisterCallback(int resId, String packageName, IBinder callback) {
        Log.i(TAG, "unregisterCallback " + resId + " " + packageName);
        CALLBACKS.remove(resId, callback);
    }
}
