/*
 * Stand-in for the device SDK's awareness WorkingEventListener: the callback, AIDL style, that
 * receives the result of a dispatched request.
 */
package com.hihonor.awareness.client.serviceInterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface WorkingEventListener extends IInterface {
    void onResult(WorkingEvent event) throws RemoteException;

    abstract class Stub extends Binder implements WorkingEventListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
