/*
 * Parses the vertical infold wallpaper configuration for category 7 into the inherited config
 * field. Parsing happens once at construction and again on every initialization and reapply, and
 * the configuration's background blur and dark mode support flags are saved.
 */
package com.hihonor.wallpaper.verticalinfold;

import com.hihonor.wallpaper.base.LiveWallpaperThemeParser;
import com.hihonor.wallpaper.utils.ConfigParserUtils;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

/**
 * Vertical Infold wallpaper theme parser.
 *
 */
public class VerticalInFoldWallpaperThemeParser extends LiveWallpaperThemeParser {
    private static final String TAG = VerticalInFoldWallpaperThemeParser.class.getSimpleName();

    public VerticalInFoldWallpaperThemeParser() {
        parseWallpaperConfig();
    }

    private void parseWallpaperConfig() {
        LogUtil.i(TAG, "parse VerticalInFoldWallpaperConfig");
        config = ConfigParserUtils.parseVerticalInFoldWallpaperConfig(currentWallpaperCategory());
    }

    @Override
    public void freshConfigOnReapplyWallpaper() {
        // The old configuration is dropped before reparsing, so it is not kept even if parsing
        // yields null.
        config = null;
        parseWallpaperConfig();
    }

    @Override
    public void initWallpaperConfiguration(int currentWallpaperUiMode) {
        parseWallpaperConfig();

        // When parsing yields null, no flags are saved.
        if (config != null) {
            WallpaperConfigurationUtils.saveLiveWallpaperConfiguration(
                    config.supportBackgroundBlur(),
                    config.supportDarkMode());
        }
    }

    // category id of the vertical infold wallpaper
    @Override
    public int currentWallpaperCategory() {
        return 7;
    }
}
