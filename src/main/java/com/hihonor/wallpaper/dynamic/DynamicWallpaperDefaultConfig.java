package com.hihonor.wallpaper.dynamic;

/**
 * WallpaperDefaultConfig
 */
public class DynamicWallpaperDefaultConfig {

    /**
    * The wallpaper supports off screen animation
    */
    public static final int SUPPORT_OFF_SCREEN_ANIMATION_DYNAMIC = 1;

    /**
     * The wallpaper not support off screen animation
     */
    public static final int NOT_SUPPORT_OFF_SCREEN_ANIMATION_DYNAMIC = 0;

    /**
     * Holds constants only. The private constructor keeps the class from being instantiated.
     */
    private DynamicWallpaperDefaultConfig() {
    }
}
