/*
 * Static helpers asking the fold-screen manager whether the device folds and whether its display
 * mode equals 2.
 */
package com.dorbebex.mage.wallpaper;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;

public class CommonUtils {
    public static boolean isFoldable() {
        return HwFoldScreenManagerEx.isFoldable();
    }

    public static boolean isSmallScreen() {
        return HwFoldScreenManagerEx.getDisplayMode() == 2;
    }
}
