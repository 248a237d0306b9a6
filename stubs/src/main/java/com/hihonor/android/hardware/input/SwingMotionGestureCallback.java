/*
 * Stand-in for the device SDK's com.hihonor.android.hardware.input.SwingMotionGestureCallback:
 * the binder the device's input service calls with each air gesture.
 */
package com.hihonor.android.hardware.input;

import android.os.Binder;

public class SwingMotionGestureCallback extends Binder {
}
