/*
 * Stand-in for the device SDK's com.hihonor.msdp.movement.HnMSDPMovementConfig: one movement a
 * client wants reported, and how often.
 */
package com.hihonor.msdp.movement;

public class HnMSDPMovementConfig {
    private final int movementType;

    private final String movement;

    private final long reportPeriodNs;

    private final Object parameters;

    public HnMSDPMovementConfig(int movementType, String movement, long reportPeriodNs, Object parameters) {
        this.movementType = movementType;
        this.movement = movement;
        this.reportPeriodNs = reportPeriodNs;
        this.parameters = parameters;
    }

    public String getMovement() {
        return movement;
    }

    @Override
    public String toString() {
        return "HnMSDPMovementConfig{" + movementType + "," + movement + "," + reportPeriodNs + "," + parameters + "}";
    }
}
