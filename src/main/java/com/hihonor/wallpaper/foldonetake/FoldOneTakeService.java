/*
 * Runs the fold one-take live wallpaper as wallpaper type 8. onCreate creates one theme parser and
 * a controller that shares it. UI-mode and AOD-mode changes go to that controller. Simple-mode and
 * power-state changes are only logged. Each new engine first makes the parser re-read its config,
 * and that config decides whether the engine renders with OpenGL.
 */
package com.hihonor.wallpaper.foldonetake;

import android.content.res.Configuration;
import android.service.wallpaper.WallpaperService;

import com.hihonor.wallpaper.base.HnCustomizedWallpaperService;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

public class FoldOneTakeService extends HnCustomizedWallpaperService
{
    private static final String TAG = "FoldOneTakeService";

    private FoldOneTakeController controller;

    private FoldOneTakeThemeParser themeParser;

    @Override
    public void onCreate() {
        // The type is set before super.onCreate() runs. The same 8 is passed to
        // verifyWallpaperResources and returned by
        // FoldOneTakeThemeParser.currentWallpaperCategory.
        super.setWallpaperType(8);
        super.onCreate();
        LogUtil.i(TAG, "serviceCreated!");
        themeParser = new FoldOneTakeThemeParser();
        // The controller gets the same parser instance that onCreateEngine later reads the config
        // from.
        controller = new FoldOneTakeController(themeParser);
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        LogUtil.i(TAG, "onUiModeChanged");
        // The controller is only assigned in onCreate, so a callback that arrives before it is
        // dropped.
        if (controller != null) {
            controller.onUiModeChanged(uiMode);
        }
    }

    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {
        LogUtil.i(TAG, "onSimpleModeChanged");
    }

    @Override
    public void onPowerStateChanged(boolean isPowerSave) {
        LogUtil.i(TAG, "onSimpleModeChanged");
    }

    @Override
    public void onAodModeChanged(boolean aodMode) {
        LogUtil.i(TAG, "onAodModeChanged");
        if (controller != null) {
            controller.onAodModeChanged(aodMode);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        LogUtil.i(TAG, "onCreateEngine");
        WallpaperConfigurationUtils.verifyWallpaperResources(8);
        // themeParser is only set in onCreate; returning null here means no engine is created.
        if (themeParser == null) {
            LogUtil.e(TAG, "themeParser is null");
            return null;
        }

        // The config is refreshed on every engine creation so a reapplied wallpaper picks up
        // current settings before useOpenGL is read. The cast expects this parser to yield a
        // FoldOneTakeConfig.
        themeParser.freshConfigOnReapplyWallpaper();
        FoldOneTakeConfig config = (FoldOneTakeConfig) themeParser.getWallpaperConfig();
        boolean useOpenGl = config.getUseOpenGL();

        return new FoldOneTakeEngine(controller,this, useOpenGl);
    }
}
