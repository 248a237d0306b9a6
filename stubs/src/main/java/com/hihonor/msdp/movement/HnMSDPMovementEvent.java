/*
 * Stand-in for the device SDK's com.hihonor.msdp.movement.HnMSDPMovementEvent: one movement
 * entered (event type 1) or left (2), with the service's confidence in percent.
 */
package com.hihonor.msdp.movement;

public class HnMSDPMovementEvent {
    public static final int EVENT_TYPE_ENTER = 1;

    public static final int EVENT_TYPE_EXIT = 2;

    private final String movement;

    private final int eventType;

    private final int confidence;

    public HnMSDPMovementEvent(String movement, int eventType, int confidence) {
        this.movement = movement;
        this.eventType = eventType;
        this.confidence = confidence;
    }

    public String getMovement() {
        return movement;
    }

    public int getEventType() {
        return eventType;
    }

    public int getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return "HnMSDPMovementEvent{" + movement + "," + eventType + "," + confidence + "}";
    }
}
