/*
 * Theme parser whose only change from its base is reporting wallpaper category 8.
 */
package com.hihonor.wallpaper.foldonetake;

import com.hihonor.wallpaper.base.LiveWallpaperThemeParser;

public class FoldOneTakeThemeParser extends LiveWallpaperThemeParser
{
    @Override
    public int currentWallpaperCategory() {
        return 8;
    }
}
