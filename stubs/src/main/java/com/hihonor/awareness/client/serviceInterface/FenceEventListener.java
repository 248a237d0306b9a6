/*
 * Stand-in for the device SDK's awareness FenceEventListener: the callback, AIDL style, that
 * receives the events of a fence added with AwarenessRequest.Builder.addFence.
 */
package com.hihonor.awareness.client.serviceInterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface FenceEventListener extends IInterface {
    void onEvent(FenceEvent event) throws RemoteException;

    abstract class Stub extends Binder implements FenceEventListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
