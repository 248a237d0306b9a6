package com.hihonor.wallpaper.base;

import com.hihonor.wallpaper.utils.WallpaperConfig;

/**
 * live wallpaper or video wallpaper need base background and avatar wallpaper config
 */
public interface ThemeParser {
    /**
     * Get ConfigBean
     *
     * @return bean of WallpaperConfig
     */
    WallpaperConfig getWallpaperConfig();

    /**
     * fresh Config When Reapply Wallpaper
     */
    void freshConfigOnReapplyWallpaper();
}
