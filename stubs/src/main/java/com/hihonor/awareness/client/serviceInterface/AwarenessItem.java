/*
 * Part of the awareness SDK stand-in: what a fence and a snapshot both are, a key, a type and a
 * bundle (the fence's condition, the snapshot's arguments).
 */
package com.hihonor.awareness.client.serviceInterface;

import android.os.Bundle;

abstract class AwarenessItem {
    private final String mKey;

    private final String mType;

    private final Bundle mBundle;

    AwarenessItem(String key, String type, Bundle bundle) {
        mKey = key;
        mType = type;
        mBundle = bundle == null ? new Bundle() : bundle;
    }

    public String getKey() {
        return mKey;
    }

    public String getType() {
        return mType;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
