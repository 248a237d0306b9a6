/*
 * Runs the foldable video wallpaper as a wallpaper service. onCreate builds the theme parser, a
 * media animation controller, the processor wrapping both, and the interactor that receives
 * service events. The interactor is told the UI mode and whether this is the system user. Each
 * onCreateEngine call makes a new engine sharing that interactor, while one engine is kept in a
 * field to gate configuration changes. UI mode and power changes reach the interactor as they
 * arrive; simple mode changes are only logged and AOD changes are ignored.
 */
package com.hihonor.wallpaper.fold;

import android.content.res.Configuration;

import com.hihonor.wallpaper.base.HnCustomizedWallpaperService;
import com.hihonor.wallpaper.utils.LogUtil;

public class FoldableWallpaperService extends HnCustomizedWallpaperService {
    protected static final String TAG = "FoldableWallpaperService";

    /**
     * Value returned by getCutScreenVisibilityDelayTime.
     */
    private static final int DELAY_TIME = 500;

    private FoldableWallpaperThemeParser themeParser;

    private FoldableEngine engine;

    private FoldableWallpaperServiceInteractor interactor;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "FoldableWallpaper onCreate");
        themeParser = new FoldableWallpaperThemeParser();
        FoldableMediaAnimationController animationController = new FoldableMediaAnimationController();
        FoldableWallpaperProcessorImpl processor = new FoldableWallpaperProcessorImpl(
                themeParser, animationController, this);
        interactor = new FoldableWallpaperServiceInteractor(processor);
        interactor.onCreate(fetchWallpaperUiMode(), isSystemUser());
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        LogUtil.i(TAG, "FoldableWallpaper onUiModeChanged");
        if (interactor != null) {
            interactor.onUiModeChanged(uiMode);
        }
    }

    @Override
    public void onSimpleModeChanged(boolean isLiteSimpleMode) {
        LogUtil.i(TAG, "FoldableWallpaper onSimpleModeChanged");
    }

    @Override
    public void onPowerStateChanged(boolean isPowerOn) {
        LogUtil.i(TAG, "onPowerStateChanged: " + isPowerOn);
        if (interactor != null) {
            interactor.onPowerStateChanged(isPowerOn);
        }
    }

    public int getCutScreenVisibilityDelayTime() {
        return DELAY_TIME;
    }

    @Override
    public Engine onCreateEngine() {
        LogUtil.i(TAG, "FoldableWallpaper onCreateEngine");
        // themeParser is set in onCreate; before that no engine can be made and null is returned.
        if (themeParser == null) {
            LogUtil.e(TAG, "themeParser is null");
            return null;
        }
        // The config is refreshed before useOpenGL is read, so each new engine follows the current
        // theme setting.
        themeParser.freshConfigOnReapplyWallpaper();
        FoldableWallpaperConfig config = (FoldableWallpaperConfig) themeParser.getWallpaperConfig();
        boolean useOpenGL = config.getUseOpenGL();
        LogUtil.i(TAG, "use openGL: %b", useOpenGL);
        // One engine is kept, and onConfigurationChanged checks that one alone: a preview made
        // while the live engine runs leaves the live one kept.
        FoldableEngine newEngine = new FoldableEngine(this, interactor, useOpenGL);
        if (engine == null || engine.isPreview()) {
            engine = newEngine;
        }
        return newEngine;
    }

    /**
     * Called by each engine as it is destroyed. Configuration changes then wait for the next
     * engine.
     */
    void onEngineDestroyed(FoldableEngine destroyedEngine) {
        // Destroying any engine other than the kept one leaves the field unchanged.
        if (destroyedEngine == engine) {
            engine = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.i(TAG, "onConfigurationChanged new config : %s", newConfig);
        // Ignored while no engine is kept and while the kept engine is a preview.
        if (engine == null || engine.isPreview()) {
            return;
        }
        LogUtil.i(TAG, "Engine isPreview : %b", engine.isPreview());
        // Only a kept engine that is not a preview lets the change through to the interactor.
        interactor.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "FoldableWallpaper onDestroy");
        // The interactor is set in onCreate, and it is told here after super.onDestroy has run.
        interactor.onDestroy();
    }

    @Override
    public void onAodModeChanged(boolean isAodMode) {
    }
}
