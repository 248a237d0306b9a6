/*
 * Stand-in for the device SDK's com.hihonor.msdp.movement.HnMSDPMovementChangeEvent: the movement
 * events of one change.
 */
package com.hihonor.msdp.movement;

import java.util.ArrayList;
import java.util.List;

public class HnMSDPMovementChangeEvent {
    private final List<HnMSDPMovementEvent> events;

    public HnMSDPMovementChangeEvent(List<HnMSDPMovementEvent> events) {
        this.events = new ArrayList<>(events);
    }

    public Iterable<HnMSDPMovementEvent> getMovementEvents() {
        return events;
    }

    @Override
    public String toString() {
        return "HnMSDPMovementChangeEvent" + events;
    }
}
