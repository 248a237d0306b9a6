/*
 * Stand-in for the device SDK's com.hihonor.msdp.movement.HnMSDPMovementStatusChangeCallback: what
 * the movement service calls when an enabled movement starts or ends.
 */
package com.hihonor.msdp.movement;

public interface HnMSDPMovementStatusChangeCallback {
    void onMovementStatusChanged(int movementType, HnMSDPMovementChangeEvent event);
}
