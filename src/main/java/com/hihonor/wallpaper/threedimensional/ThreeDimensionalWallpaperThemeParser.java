/*
 * Theme parser for the 3D wallpaper. It keeps the base class's configuration setup unchanged and
 * overrides only the reported wallpaper category, returning the fixed value 5.
 */
package com.hihonor.wallpaper.threedimensional;

import com.hihonor.wallpaper.base.LiveWallpaperThemeParser;

public class ThreeDimensionalWallpaperThemeParser extends LiveWallpaperThemeParser {
    private static final String TAG = "ThreeDimensionalWallpaperThemeParser";
    @Override
    public void initWallpaperConfiguration(int wallpaperMode) {
        super.initWallpaperConfiguration(wallpaperMode);
    }

    @Override
    public int currentWallpaperCategory() {
        return 5;
    }
}
