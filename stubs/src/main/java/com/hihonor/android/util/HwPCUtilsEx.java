/*
 * Stand-in for the device SDK's com.hihonor.android.util.HwPCUtilsEx on a phone that casts to
 * no car screen.
 */
package com.hihonor.android.util;

public final class HwPCUtilsEx {
    private HwPCUtilsEx() {
    }

    public static boolean isHiCarCastMode() {
        return false;
    }

    public static boolean isHonorAutoCastingMode() {
        return false;
    }
}
