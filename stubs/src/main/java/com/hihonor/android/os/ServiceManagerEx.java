/*
 * Stand-in for the device SDK's com.hihonor.android.os.ServiceManagerEx: a system service by
 * name, from the framework's ServiceManager (null where the device has no such service).
 */
package com.hihonor.android.os;

import android.os.IBinder;
import android.os.ServiceManager;

public final class ServiceManagerEx {
    private ServiceManagerEx() {
    }

    public static IBinder getService(String name) {
        return ServiceManager.getService(name);
    }
}
