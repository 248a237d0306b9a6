/*
 * Stand-in for the device SDK's com.hihonor.android.hardware.input.SwingGazingRegionEventCallback:
 * what the device's input service calls with each gaze position and with its result code.
 */
package com.hihonor.android.hardware.input;

public class SwingGazingRegionEventCallback {
    public void onEvent(int x, int y) {
    }

    public void onResult(int code) {
    }
}
