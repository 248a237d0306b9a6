/*
 * Stand-in for the device SDK's awareness FenceEvent: what happened at a fence (parameters, e.g.
 * action and location) and its data (extras, e.g. the gaze state and position).
 */
package com.hihonor.awareness.client.serviceInterface;

import android.os.Bundle;

public class FenceEvent {
    private final Bundle mParameters;

    private final Bundle mExtras;

    public FenceEvent(Bundle parameters, Bundle extras) {
        mParameters = parameters;
        mExtras = extras;
    }

    public Bundle getParameters() {
        return mParameters;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
