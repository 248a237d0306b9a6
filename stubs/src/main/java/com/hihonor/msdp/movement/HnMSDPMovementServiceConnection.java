/*
 * Stand-in for the device SDK's com.hihonor.msdp.movement.HnMSDPMovementServiceConnection: told
 * when the movement service is bound and when it goes away.
 */
package com.hihonor.msdp.movement;

public interface HnMSDPMovementServiceConnection {
    void onServiceConnected();

    void onServiceDisconnected(Boolean isNormalDie);
}
