/*
 * Theme parser for this wallpaper type that reports the fixed category number 9 to the
 * LiveWallpaperThemeParser base.
 */
package com.hihonor.wallpaper.interactivedynamic;

import com.hihonor.wallpaper.base.LiveWallpaperThemeParser;

/**
 * 动态壁纸 主题解析器
 */
public class InteractiveDynamicWallpaperThemeParser extends LiveWallpaperThemeParser {
    private static final String TAG = InteractiveDynamicWallpaperThemeParser.class.getSimpleName();

    @Override
    public int currentWallpaperCategory() {
        return 9;
    }
}
