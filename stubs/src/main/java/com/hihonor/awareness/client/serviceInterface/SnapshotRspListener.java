/*
 * Stand-in for the device SDK's awareness SnapshotRspListener: the callback, AIDL style, that
 * receives the answer to a snapshot request (AwarenessRequest.Builder.getSnapshot).
 */
package com.hihonor.awareness.client.serviceInterface;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface SnapshotRspListener extends IInterface {
    void onReceive(SnapshotResponse response) throws RemoteException;

    abstract class Stub extends Binder implements SnapshotRspListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
