/*
 * Stand-in for the device SDK's com.hihonor.android.fsm.HwFoldScreenManagerEx on a straight
 * (not foldable) phone: it keeps the fold listeners it is given, compared by identity.
 */
package com.hihonor.android.fsm;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class HwFoldScreenManagerEx {
    /** Display mode of a phone shown in full. */
    private static final int DISPLAY_MODE_FULL = 1;

    private static final List<FoldScreenEventListener> LISTENERS = new ArrayList<>();

    private HwFoldScreenManagerEx() {
    }

    public interface FoldScreenEventListener {
        void onEventChanged(Bundle extra);
    }

    public static boolean isFoldable() {
        return false;
    }

    public static int getDisplayMode() {
        return DISPLAY_MODE_FULL;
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
}
