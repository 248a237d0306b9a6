/*
 * Stand-in for the device SDK's awareness AwarenessSnapshot: a question to the awareness service,
 * by key and type, with its arguments (e.g. a capability query, or whether the device is at home).
 */
package com.hihonor.awareness.client.serviceInterface;

import android.os.Bundle;

public class AwarenessSnapshot extends AwarenessItem {
    public static final String TYPE_LOCATION = "locationQuery";

    public static final String LOCATION = "location";

    public static final String LOCATION_HOME = "home";

    public static final String LOCATION_COMPANY = "company";

    private AwarenessSnapshot(String key, String type, Bundle arguments) {
        super(key, type, arguments);
    }

    public static AwarenessSnapshot build(String key, String type, Bundle arguments) {
        return new AwarenessSnapshot(key, type, arguments);
    }

    public static final class Builder {
        private Builder() {
        }

        public static AwarenessSnapshot isAtHome(String key, boolean geo, boolean wifi, boolean cell) {
            return location(key, LOCATION_HOME, geo, wifi, cell);
        }

        public static AwarenessSnapshot isInWorkplace(String key, boolean geo, boolean wifi,
                boolean cell) {
            return location(key, LOCATION_COMPANY, geo, wifi, cell);
        }

        private static AwarenessSnapshot location(String key, String location, boolean geo,
                boolean wifi, boolean cell) {
            Bundle arguments = new Bundle();
            arguments.putString(LOCATION, location);
            arguments.putBoolean("geo", geo);
            arguments.putBoolean("wifi", wifi);
            arguments.putBoolean("cell", cell);
            return build(key, TYPE_LOCATION, arguments);
        }
    }
}
