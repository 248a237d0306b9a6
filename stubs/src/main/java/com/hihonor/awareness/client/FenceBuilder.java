/*
 * Stand-in for the device SDK's awareness FenceBuilder: ready-made fences. GeoLocationFence's wait
 * for the device to enter or leave a place (home or company); their events carry the action and
 * the location as parameters.
 */
package com.hihonor.awareness.client;

import android.os.Bundle;

import com.hihonor.awareness.client.serviceInterface.AwarenessFence;
import com.hihonor.awareness.client.serviceInterface.AwarenessSnapshot;

public final class FenceBuilder {
    private FenceBuilder() {
    }

    public static final class GeoLocationFence {
        public static final String TYPE = "geoLocation";

        public static final String ACTION = "action";

        public static final String ENTER = "enter";

        public static final String EXIT = "exit";

        private GeoLocationFence() {
        }

        public static AwarenessFence backHome(String key) {
            return build(key, ENTER, AwarenessSnapshot.LOCATION_HOME);
        }

        public static AwarenessFence leaveHome(String key) {
            return build(key, EXIT, AwarenessSnapshot.LOCATION_HOME);
        }

        public static AwarenessFence arriveWorkplace(String key) {
            return build(key, ENTER, AwarenessSnapshot.LOCATION_COMPANY);
        }

        public static AwarenessFence leaveWorkplace(String key) {
            return build(key, EXIT, AwarenessSnapshot.LOCATION_COMPANY);
        }

        private static AwarenessFence build(String key, String action, String location) {
            Bundle condition = new Bundle();
            condition.putString(ACTION, action);
            condition.putString(AwarenessSnapshot.LOCATION, location);
            return AwarenessFence.build(key, TYPE, condition, null, null);
        }
    }
}
