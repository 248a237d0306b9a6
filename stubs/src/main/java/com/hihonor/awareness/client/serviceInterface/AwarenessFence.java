/*
 * Stand-in for the device SDK's awareness AwarenessFence: a condition, by key and type, whose
 * bundle says what it waits for (e.g. action and location, or the eye gaze and its ability).
 */
package com.hihonor.awareness.client.serviceInterface;

import android.os.Bundle;

public class AwarenessFence extends AwarenessItem {
    private AwarenessFence(String key, String type, Bundle condition) {
        super(key, type, condition);
    }

    /** The last two arguments are passed null by every caller and not kept. */
    public static AwarenessFence build(String key, String type, Bundle condition, Object extra,
            Object option) {
        return new AwarenessFence(key, type, condition);
    }
}
