/*
 * WallpaperConfig built with a null argument whose supportDarkMode always returns false.
 */
package com.hihonor.wallpaper.avatar;

import com.hihonor.wallpaper.utils.WallpaperConfig;

public class AvatarConfig extends WallpaperConfig {
    public AvatarConfig() {
        super(null);
    }

    @Override
    public boolean supportDarkMode() {
        return false;
    }
}
