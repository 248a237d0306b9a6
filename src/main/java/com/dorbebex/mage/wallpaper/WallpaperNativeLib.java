/*
 * Loads the mage-wallpaper native library and exposes its native start and exit calls.
 */
package com.dorbebex.mage.wallpaper;

public class WallpaperNativeLib {
    static {
        System.loadLibrary("mage-wallpaper");
    }
    public static native void entryPoint();
    public static native void exitPoint();
}
