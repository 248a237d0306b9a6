/*
 * Extends the live wallpaper theme parser so that each configuration parse also records the super
 * wallpaper's AOD and animation settings through WallpaperConfigurationUtils. The saved AOD style
 * is reset first, then the base parser runs, then the parsed config is cast to
 * SuperWallpaperConfig and eight of its values are saved in one call.
 */
package com.hihonor.wallpaper.superwallpaper;

import com.hihonor.wallpaper.base.LiveWallpaperThemeParser;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

/**
 * Implementation of theme parser, used for parse the content value from the theme configuration
 *
 */
public class SuperWallpaperThemeParser extends LiveWallpaperThemeParser {
    private static final String TAG = "SuperWallpaperThemeParser";

    @Override
    public void initWallpaperConfiguration(int currentUiMode) {
        WallpaperConfigurationUtils.resetToSaveAodStyle();
        super.initWallpaperConfiguration(currentUiMode);
        // The base parser must yield a SuperWallpaperConfig or this cast throws; when it yields
        // null, nothing is saved and only the reset from the first step takes effect.
        SuperWallpaperConfig superWallpaperConfig = (SuperWallpaperConfig) getWallpaperConfig();
        if (null != superWallpaperConfig) {
            WallpaperConfigurationUtils.saveSuperWallpaperConfiguration(
                    superWallpaperConfig.lockToAodDuration(),
                    superWallpaperConfig.launcherToAodDuration(),
                    superWallpaperConfig.aodStyleNames(),
                    superWallpaperConfig.aodSupportTransitionAnimation(),
                    superWallpaperConfig.supportOffScreenAnimation(),
                    superWallpaperConfig.aodTotalSegment(),
                    superWallpaperConfig.supportFullScreenAod(),
                    superWallpaperConfig.superWallpaperScheme()
            );
            LogUtil.i(TAG, "current theme supports frame extraction: "
                    + superWallpaperConfig.isSupportFrameExtraction());
        }
    }

    @Override
    public int currentWallpaperCategory() {
        // super wallpaper category
        return 2;
    }
}
