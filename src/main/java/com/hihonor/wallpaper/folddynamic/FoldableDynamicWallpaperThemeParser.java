/*
 * Theme parser that keeps LiveWallpaperThemeParser's configuration setup unchanged and reports
 * wallpaper category 4.
 */
package com.hihonor.wallpaper.folddynamic;

import com.hihonor.wallpaper.base.LiveWallpaperThemeParser;

public class FoldableDynamicWallpaperThemeParser extends LiveWallpaperThemeParser {

    private static final String TAG = "FoldableDynamicWallpaperThemeParser";

    @Override
    public void initWallpaperConfiguration(int uiMode) {
        super.initWallpaperConfiguration(uiMode);
    }

    @Override
    public int currentWallpaperCategory() {
        return 4;
    }
}
