/*
 * Builds a new parser, controller, processor and interactor chain for each engine the system
 * requests. Service-level simple mode changes go to the chain of one tracked engine. A live engine
 * replaces a tracked preview, and a preview made while a live engine is tracked stays untracked.
 * Tracking is cleared when the tracked engine is destroyed.
 */
package com.hihonor.wallpaper.verticalinfold;

import android.service.wallpaper.WallpaperService;

import com.hihonor.wallpaper.base.HnCustomizedWallpaperService;
import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

/**
 * Vertical Infold wallpaper service implement.
 *
 */
public class VerticalInFoldWallpaperService extends HnCustomizedWallpaperService {
    private static final String TAG = VerticalInFoldWallpaperService.class.getSimpleName();

    private WallpaperService.Engine engine;

    private WallpaperServiceInteractor interactor;

    @Override
    protected void verifyWallpaperResources() {
        WallpaperConfigurationUtils.verifyVerticalInFoldWallpaperResources();
    }

    @Override
    public void onSimpleModeChanged(boolean inSimpleMode) {
        // Reaches only the tracked engine's interactor; an untracked preview engine gets just the
        // mode pushed when it was created.
        interactor.onSimpleModeChanged(inSimpleMode);
    }

    @Override
    public void onAodModeChanged(boolean inQuickPickUp) {
    }

    @Override
    public void onUiModeChanged(int currentWallpaperUiMode) {
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        LogUtil.i(TAG, "VerticalInFoldWallpaperService onCreateEngine");
        VerticalInFoldWallpaperThemeParser themeParser =
                new VerticalInFoldWallpaperThemeParser();
        VerticalInFoldWallpaperAnimationController animationController =
                new VerticalInFoldWallpaperAnimationController(isSystemUser());
        VerticalInFoldWallpaperProcessorImpl processor =
                new VerticalInFoldWallpaperProcessorImpl(themeParser, animationController, this);
        VerticalInFoldWallpaperServiceInteractor engineInteractor =
                new VerticalInFoldWallpaperServiceInteractor(processor);
        // The configuration is parsed through the new chain before the engine object exists. The
        // current simple mode is pushed to every new chain, whether or not it becomes tracked.
        engineInteractor.onCreate(fetchWallpaperUiMode(), isSystemUser());
        VerticalInFoldEngine newEngine = new VerticalInFoldEngine(this, engineInteractor);
        engineInteractor.onSimpleModeChanged(isInSimpleMode());
        // Service callbacks go to one engine: a preview made while the live engine runs leaves
        // them with the live one.
        if (engine == null || engine.isPreview()) {
            interactor = engineInteractor;
            engine = newEngine;
        }
        return newEngine;
    }

    /**
     * Called by each engine as it is destroyed. Service callbacks then wait for the next engine.
     */
    void onEngineDestroyed(VerticalInFoldEngine destroyedEngine) {
        // Compared by identity, so destroying an untracked preview leaves the live engine's
        // tracking intact.
        if (destroyedEngine == engine) {
            interactor = null;
            engine = null;
        }
    }

    @Override
    public void onPowerStateChanged(boolean isPowerSave) {
    }
}
