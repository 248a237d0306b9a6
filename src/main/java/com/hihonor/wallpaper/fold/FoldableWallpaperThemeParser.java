/*
 * Extends the live-wallpaper theme parser, keeping its configuration setup unchanged and reporting
 * the fixed wallpaper category 1.
 */
package com.hihonor.wallpaper.fold;

import com.hihonor.wallpaper.base.LiveWallpaperThemeParser;

public class FoldableWallpaperThemeParser extends LiveWallpaperThemeParser {
    private static final String TAG = "FoldableWallpaperThemeParser";

    @Override
    public void initWallpaperConfiguration(int wallpaperId) {
        super.initWallpaperConfiguration(wallpaperId);
    }

    @Override
    public int currentWallpaperCategory() {
        return 1;
    }
}
