/*
 * Stand-in for the device SDK's com.hihonor.android.fsm.HwFoldScreenManagerEx. It is a straight
 * (not foldable) phone until setDevice says otherwise: a foldable one, perhaps a vertical
 * inward-fold one (folding inward across its height); it keeps the fold listeners it is given,
 * compared by identity, and dispatchFoldScreenEvent plays the system's side that calls them.
 */
package com.hihonor.android.fsm;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class HwFoldScreenManagerEx {
    /** Display mode of a phone shown in full. */
    private static final int DISPLAY_MODE_FULL = 1;

    private static final List<FoldScreenEventListener> LISTENERS = new ArrayList<>();

    private static boolean sFoldable;

    private static boolean sVerticalInwardFold;

    private static int sDisplayMode = DISPLAY_MODE_FULL;

    private HwFoldScreenManagerEx() {
    }

    public interface FoldScreenEventListener {
        void onEventChanged(Bundle extra);
    }

    public static boolean isFoldable() {
        return sFoldable;
    }

    public static boolean isVerticalInwardFoldDevice() {
        return sVerticalInwardFold;
    }

    public static int getDisplayMode() {
        return sDisplayMode;
    }

    /** The device's side: whether the phone folds, and which screen shows (2 = the small one). */
    public static void setDevice(boolean foldable, int displayMode) {
        setDevice(foldable, false, displayMode);
    }

    /** As above, and whether the phone folds inward across its height. */
    public static void setDevice(boolean foldable, boolean verticalInwardFold, int displayMode) {
        sFoldable = foldable;
        sVerticalInwardFold = verticalInwardFold;
        sDisplayMode = displayMode;
    }

    /** The system's side: a fold event, e.g. "freezing_screen_state" 1 or 2, to every listener. */
    public static void dispatchFoldScreenEvent(Bundle extra) {
        List<FoldScreenEventListener> listeners;
        synchronized (HwFoldScreenManagerEx.class) {
            listeners = new ArrayList<>(LISTENERS);
        }
        for (FoldScreenEventListener listener : listeners) {
            listener.onEventChanged(extra);
        }
    }

    public static synchronized boolean registerFoldScreenEvent(FoldScreenEventListener listener, int type) {
        for (FoldScreenEventListener registered : LISTENERS) {
            if (registered == listener) {
                return false;
            }
        }
        return LISTENERS.add(listener);
    }

    public static synchronized boolean unregisterFoldScreenEvent(FoldScreenEventListener listener) {
        return LISTENERS.removeIf(registered -> registered == listener);
    }

    /** The app's process ends: the listeners it gave are gone. */
    public static synchronized void reset() {
        LISTENERS.clear();
    }
}
