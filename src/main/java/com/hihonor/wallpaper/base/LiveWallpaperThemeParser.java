package com.hihonor.wallpaper.base;

import com.hihonor.wallpaper.utils.ConfigParserUtils;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

public abstract class LiveWallpaperThemeParser implements ThemeParser {
    private static final String TAG = "LWTParser";

    protected WallpaperConfig config;

    /**
     * constructor to init parser config
     */
    public LiveWallpaperThemeParser() {
        // This calls the abstract currentWallpaperCategory before the subclass constructor has
        // run, so that method must not depend on subclass fields.
        parseWallpaperConfig();
    }

    @Override
    public WallpaperConfig getWallpaperConfig() {
        return config;
    }

    @Override
    public void freshConfigOnReapplyWallpaper() {
        // If parsing throws, config stays null rather than keeping the previous value.
        config = null;
        parseWallpaperConfig();
    }

    private void parseWallpaperConfig() {
        config = ConfigParserUtils.parseWallpaperConfig(currentWallpaperCategory());
    }

    /**
     * parse the config again and save the live wallpaper configuration
     *
     * @param wallpaperCategory category
     */
    public void initWallpaperConfiguration(int wallpaperCategory) {
        LogUtil.i(TAG, "initWallpaperConfiguration.");
        parseWallpaperConfig();
        // A null config skips saving the live wallpaper configuration.
        if (config != null) {
            WallpaperConfigurationUtils.saveLiveWallpaperConfiguration(
                    config.supportBackgroundBlur(),
                    config.supportDarkMode());
        }
    }

    /**
     * live wallpaper doesn't need to close configuration, set default empty body
     */
    public void closeConfiguration() {
    }

    /**
     * get current wallpaper category
     *
     * @return category
     */
    public abstract int currentWallpaperCategory();
}
