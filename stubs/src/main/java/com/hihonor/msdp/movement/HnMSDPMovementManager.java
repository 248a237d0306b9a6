/*
 * Stand-in for the device SDK's com.hihonor.msdp.movement.HnMSDPMovementManager, the client of the
 * device's movement recognition service. Binding succeeds at once (onServiceConnected). A client
 * gets the changes of the movements it enabled, and the current movements are those entered and
 * not yet left. dispatchMovementEvent plays the service's side: the device recognised a change.
 */
package com.hihonor.msdp.movement;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HnMSDPMovementManager {
    /** The movements the device recognises. */
    private static final String[] SUPPORTED = {
        "android.activity_recognition.in_vehicle", "android.activity_recognition.on_bicycle",
        "android.activity_recognition.walking", "android.activity_recognition.running",
        "android.activity_recognition.still"
    };

    private static final Set<HnMSDPMovementManager> CONNECTED = new LinkedHashSet<>();

    /** Movements entered and not left, with their last event. */
    private static final Map<String, HnMSDPMovementEvent> CURRENT = new LinkedHashMap<>();

    private final Set<String> enabled = new LinkedHashSet<>();

    private HnMSDPMovementStatusChangeCallback callback;

    private HnMSDPMovementServiceConnection connection;

    public HnMSDPMovementManager(Context context) {
    }

    public boolean connectService(HnMSDPMovementStatusChangeCallback callback,
            HnMSDPMovementServiceConnection connection) {
        synchronized (HnMSDPMovementManager.class) {
            this.callback = callback;
            this.connection = connection;
            CONNECTED.add(this);
        }
        connection.onServiceConnected();
        return true;
    }

    public boolean disConnectService() {
        HnMSDPMovementServiceConnection gone;
        synchronized (HnMSDPMovementManager.class) {
            if (!CONNECTED.remove(this)) {
                return false;
            }
            gone = connection;
            enabled.clear();
        }
        gone.onServiceDisconnected(true);
        return true;
    }

    public String[] getSupportedMovements(int movementType) {
        return SUPPORTED.clone();
    }

    public boolean enableMovementEvents(List<HnMSDPMovementConfig> configs) {
        for (HnMSDPMovementConfig config : configs) {
            if (!List.of(SUPPORTED).contains(config.getMovement())) {
                return false;
            }
        }
        synchronized (HnMSDPMovementManager.class) {
            for (HnMSDPMovementConfig config : configs) {
                enabled.add(config.getMovement());
            }
        }
        return true;
    }

    public boolean disableMovementEvents(List<String> movements) {
        synchronized (HnMSDPMovementManager.class) {
            return enabled.removeAll(movements);
        }
    }

    /** The current movements among those this client enabled, as enter events. */
    public HnMSDPMovementChangeEvent getCurrentMovement(int movementType) {
        List<HnMSDPMovementEvent> events = new ArrayList<>();
        synchronized (HnMSDPMovementManager.class) {
            for (HnMSDPMovementEvent event : CURRENT.values()) {
                if (enabled.contains(event.getMovement())) {
                    events.add(event);
                }
            }
        }
        return new HnMSDPMovementChangeEvent(events);
    }

    /** The service's side: the device entered or left a movement; clients that enabled it hear. */
    public static void dispatchMovementEvent(HnMSDPMovementEvent event) {
        List<HnMSDPMovementStatusChangeCallback> callbacks = new ArrayList<>();
        synchronized (HnMSDPMovementManager.class) {
            if (event.getEventType() == HnMSDPMovementEvent.EVENT_TYPE_ENTER) {
                CURRENT.put(event.getMovement(), event);
            } else {
                CURRENT.remove(event.getMovement());
            }
            for (HnMSDPMovementManager manager : CONNECTED) {
                if (manager.enabled.contains(event.getMovement())) {
                    callbacks.add(manager.callback);
                }
            }
        }
        HnMSDPMovementChangeEvent change = new HnMSDPMovementChangeEvent(List.of(event));
        for (HnMSDPMovementStatusChangeCallback callback : callbacks) {
            callback.onMovementStatusChanged(0, change);
        }
    }

    /** The service restarts: no client is bound and no movement is current. */
    public static synchronized void reset() {
        CONNECTED.clear();
        CURRENT.clear();
    }
}
