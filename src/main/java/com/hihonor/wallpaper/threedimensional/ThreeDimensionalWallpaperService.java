/*
 * Live 3D wallpaper service. For each engine request it builds a chain of its own: a theme parser,
 * then a processor, then an interactor, then the engine. It forwards service-level callbacks (UI
 * mode, power state, configuration and destroy) to the interactor of the single engine it tracks.
 * That tracked pair is replaced when none exists or the current one is a preview, and
 * onEngineDestroyed clears it. AOD and simple mode changes are ignored.
 */
package com.hihonor.wallpaper.threedimensional;

import android.content.res.Configuration;
import android.service.wallpaper.WallpaperService;

import com.hihonor.wallpaper.base.HnCustomizedWallpaperService;
import com.hihonor.wallpaper.utils.LogUtil;

/**
 * 3D动效壁纸
 *
 */
public class ThreeDimensionalWallpaperService extends HnCustomizedWallpaperService {
    protected static final String TAG = "ThreeDimensionalWallpaperService";
    /**
     * The engine whose interactor receives service callbacks. It is null before the first engine
     * is created and again after the tracked engine reports its destruction.
     */
    private ThreeDimensionalEngine engine;
    private ThreeDimensionalWallpaperServiceInteractor interactor;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");
    }

    @Override
    public void onUiModeChanged(int currentWallpaperUiMode) {
        LogUtil.i(TAG,"ThreeDimensionalWallpaper onUiModeChanged");
        // The interactor is null when no engine is tracked, so the UI mode change is dropped
        // rather than queued.
        if(interactor != null){
            interactor.onUiModeChanged(currentWallpaperUiMode);
        }
    }

    @Override
    public void onAodModeChanged(boolean aodMode) {
        // 3D动效壁纸无需此监听
    }

    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {
        LogUtil.i(TAG,"ThreeDimensionalWallpaper onSimpleModeChanged");
        // 3D动效壁纸无需此监听
    }

    @Override
    public void onPowerStateChanged(boolean powerState) {
        LogUtil.i(TAG,"onPowerStateChanged: " + powerState);
        if(interactor != null){
            interactor.onPowerStateChanged(powerState);
        }
    }

    @Override
    public WallpaperService.Engine onCreateEngine() {
        LogUtil.i(TAG,"onCreateEngine");
        // Each engine gets a fresh parser, processor and interactor, so engines share no wallpaper
        // state through this service. The interactor receives the current UI mode and system-user
        // flag before the engine is built around it.
        ThreeDimensionalWallpaperThemeParser mParser = new ThreeDimensionalWallpaperThemeParser();
        ThreeDimensionalProcessor processor = new ThreeDimensionalWallpaperProcessorImpl(mParser, this);
        ThreeDimensionalWallpaperServiceInteractor engineInteractor =
                new ThreeDimensionalWallpaperServiceInteractor(processor);
        engineInteractor.onCreate(fetchWallpaperUiMode(),isSystemUser());
        ThreeDimensionalEngine newEngine = new ThreeDimensionalEngine(this,engineInteractor);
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
    void onEngineDestroyed(ThreeDimensionalEngine destroyedEngine) {
        // Destruction of an untracked engine, such as a preview made while the live engine runs,
        // leaves the tracked pair in place.
        if (destroyedEngine == engine) {
            interactor = null;
            engine = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.i(TAG, "onConfigurationChanged new config : %s", newConfig);
        if (null == engine) {
            return;
        }
        boolean isPreview = engine.isPreview();
        LogUtil.i(TAG, "Engine isPreview : %b", isPreview);
        // A tracked preview engine gets no configuration changes. This happens when the preview
        // was created with no live engine present.
        if (!isPreview) {
            interactor.onConfigurationChanged(newConfig);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG,"ThreeDimensionalWallpaper onDestroy");
        // Only the tracked interactor is destroyed here. Other engines' interactors get nothing
        // from this method.
        if (interactor != null) {
            interactor.onDestroy();
        }
    }

    @Override
    protected boolean needVerifyWallpaperResources() {
        return false;
    }
}
