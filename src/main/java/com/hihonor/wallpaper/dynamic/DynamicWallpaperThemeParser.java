/*
 * Extends the live-wallpaper theme parsing: after the base class reads the configuration for the
 * given UI mode, it stores whether that configuration supports off-screen animation as 1 or 0, and
 * it saves nothing when no configuration was loaded. It reports wallpaper category 0.
 */
package com.hihonor.wallpaper.dynamic;

import com.hihonor.wallpaper.base.LiveWallpaperThemeParser;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

public class DynamicWallpaperThemeParser extends LiveWallpaperThemeParser {

    private static final String TAG = "DynamicWallpaperThemeParser";

    @Override
    public void initWallpaperConfiguration(int currentWallpaperUiMode) {
        super.initWallpaperConfiguration(currentWallpaperUiMode);
        DynamicWallpaperConfig config = (DynamicWallpaperConfig) this.getWallpaperConfig();
        if (config != null) {
            WallpaperConfigurationUtils.saveDynamicWallpaperConfiguration(config.supportOffScreenAnimation() ? 1 : 0);
        }
    }

    @Override
    public int currentWallpaperCategory() {
        return 0;
    }
}
