/*
 * Stand-in for the device SDK's com.hihonor.android.hardware.input.InputManagerEx: it keeps the
 * motion gesture and gazing region listeners it is given.
 */
package com.hihonor.android.hardware.input;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InputManagerEx {
    private static final List<SwingMotionGestureCallback> GESTURE_LISTENERS = new ArrayList<>();
    private static final Map<String, SwingGazingRegionEventCallback> GAZING_LISTENERS = new HashMap<>();

    private InputManagerEx() {
    }

    public static synchronized void registerMotionGestureListener(SwingMotionGestureCallback callback) {
        GESTURE_LISTENERS.add(callback);
    }

    public static synchronized void unRegisterMotionGestureListener(SwingMotionGestureCallback callback) {
        GESTURE_LISTENERS.remove(callback);
    }

    /** The listener is kept under its name; the device drops it after timeoutMs. */
    public static synchronized void registerGazingRegionListener(String name, int timeoutMs,
            SwingGazingRegionEventCallback callback) {
        GAZING_LISTENERS.put(name, callback);
    }

    public static synchronized void unRegisterGazingRegionListener(String name,
            SwingGazingRegionEventCallback callback) {
        GAZING_LISTENERS.remove(name, callback);
    }
}
