package com.hihonor.wallpaper.folddynamic;

import android.content.res.Configuration;
import android.service.wallpaper.WallpaperService;

import com.hihonor.wallpaper.base.HnCustomizedWallpaperService;
import com.hihonor.wallpaper.utils.LogUtil;

/**
 * Builds the parser, controller, processor and interactor once in onCreate. The engine field keeps
 * one engine: a preview made while the live engine runs leaves the live one there.
 */
public class FoldableDynamicWallpaperService extends HnCustomizedWallpaperService {

    protected static final String TAG = FoldableDynamicWallpaperService.class.getSimpleName();
    private static final int DELAY_TIME = 500;
    private FoldableDynamicWallpaperServiceInteractor interactor;
    private FoldableDynamicEngine engine;
    FoldableDynamicWallpaperThemeParser themeParser;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");
        themeParser = new FoldableDynamicWallpaperThemeParser();

        FoldableDynamicMediaAnimationController mediaAnimationController = new FoldableDynamicMediaAnimationController();
        FoldableDynamicWallpaperProcessorImpl processor = new FoldableDynamicWallpaperProcessorImpl(themeParser, mediaAnimationController, this);
        interactor = new FoldableDynamicWallpaperServiceInteractor(processor);
        // The theme and user type are read once here. Later theme changes arrive through
        // onUiModeChanged.
        interactor.onCreate(fetchWallpaperUiMode(), isSystemUser());
    }

    public int getCutScreenVisibilityDelayTime() {
        // Fixed delay of 500 ms.
        return DELAY_TIME;
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        LogUtil.i(TAG, "FoldableWallpaper onUiModeChanged");
        if (interactor != null) {
            interactor.onUiModeChanged(uiMode);
        }
    }

    @Override
    public void onSimpleModeChanged(boolean simpleMode) {
        LogUtil.i(TAG, "FoldableDynamicWallpaper onSimpleModeChanged");
    }

    @Override
    public void onAodModeChanged(boolean isAod) {
        // no need to do anything here.
    }

    @Override
    public void onPowerStateChanged(boolean interactive) {
        LogUtil.i(TAG, "onPowerStateChanged: " + interactive);
        if (interactor != null) {
            interactor.onPowerStateChanged(interactive);
        }
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        LogUtil.i(TAG, "onCreateEngine");
        // The parser is null only before onCreate has run. In that case the framework gets no
        // engine.
        if (themeParser == null) {
            LogUtil.e(TAG, "themeParser is null");
            return null;
        }
        // The config is refreshed before useOpenGL is read, so each new engine follows the current
        // config. The cast requires a FoldableDynamicWallpaperConfig.
        themeParser.freshConfigOnReapplyWallpaper();
        FoldableDynamicWallpaperConfig wallpaperConfig = (FoldableDynamicWallpaperConfig) themeParser.getWallpaperConfig();
        boolean useOpenGL = wallpaperConfig.getUseOpenGL();
        // The new engine takes the field unless the field holds a live engine.
        FoldableDynamicEngine newEngine = new FoldableDynamicEngine(this, interactor, useOpenGL);
        if (engine == null || engine.isPreview()) {
            engine = newEngine;
        }
        return newEngine;
    }

    /**
     * Called by each engine as it is destroyed. Configuration changes then wait for the next
     * engine.
     */
    void onEngineDestroyed(FoldableDynamicEngine destroyedEngine) {
        if (destroyedEngine == engine) {
            engine = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.i(TAG, "onConfigurationChanged new config : %s", newConfig);
        // Configuration changes are not forwarded while the kept engine is a preview.
        if (engine != null && !engine.isPreview()) {
            LogUtil.i(TAG, "Engine isPreview : %b", engine.isPreview());
            interactor.onConfigurationChanged(newConfig);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "FoldableWallpaper onDestroy");
        interactor.onDestroy();
    }

}
