package com.hihonor.wallpaper.interactivedynamic;

import android.content.res.Configuration;
import android.service.wallpaper.WallpaperService;

import com.hihonor.wallpaper.base.HnCustomizedWallpaperService;
import com.hihonor.wallpaper.utils.LogUtil;

/**
 * This class is used for interactive wallpaper service.
 */
public class InteractiveDynamicWallpaperService extends HnCustomizedWallpaperService {
    /**
     * Tag for logging.
     */
    protected static final String TAG = InteractiveDynamicWallpaperService.class.getSimpleName();

    /**
     * All three are those of one engine made in onCreateEngine. Service callbacks that arrive
     * while no engine holds them are dropped by the null checks below.
     */
    private InteractiveDynamicWallpaperServiceInteractor mInteractor;

    private InteractiveDynamicEngine mEngine;

    private InteractiveDynamicWallpaperThemeParser mThemeParser;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.i(TAG, "onCreate");
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        LogUtil.i(TAG, "onUiModeChanged");
        if (null != mInteractor) {
            mInteractor.onUiModeChanged(uiMode);
        }
    }

    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {
        LogUtil.i(TAG, "onSimpleModeChanged");
        if (null != mInteractor) {
            mInteractor.onSimpleModeChanged(isSimpleMode);
        }
    }

    @Override
    public void onPowerStateChanged(boolean isPowerGoingToSleep) {
        LogUtil.i(TAG, "onPowerStateChanged: isPowerGoingToSleep " + isPowerGoingToSleep);
        if (null != mInteractor) {
            mInteractor.onPowerStateChanged(isPowerGoingToSleep);
        }
    }

    @Override
    public void onAodModeChanged(boolean isFullScreenAod) {
        LogUtil.i(TAG, "onAodModeChanged: isFullScreenAod " + isFullScreenAod);
        if (null != mInteractor) {
            mInteractor.onAodModeChanged(isFullScreenAod);
        }
    }

    /**
     * Every call builds a fresh parser, processor and interactor. They take the fields unless the
     * fields hold a live engine, so a preview made while the live engine runs leaves the
     * service-level events with the live one.
     */
    @Override
    public WallpaperService.Engine onCreateEngine() {
        LogUtil.i(TAG, "onCreateEngine");
        InteractiveDynamicWallpaperThemeParser themeParser = new InteractiveDynamicWallpaperThemeParser();
        InteractiveDynamicWallpaperProcessorImpl wallpaperProcessor =
                new InteractiveDynamicWallpaperProcessorImpl(themeParser, this);
        InteractiveDynamicWallpaperServiceInteractor interactor =
                new InteractiveDynamicWallpaperServiceInteractor(wallpaperProcessor);
        // The interactor is initialised with the UI mode and system-user flag before the engine
        // that will feed it exists.
        interactor.onCreate(fetchWallpaperUiMode(), isSystemUser());
        InteractiveDynamicEngine engine = new InteractiveDynamicEngine(this, interactor);
        if (mEngine == null || mEngine.isPreview()) {
            mThemeParser = themeParser;
            mInteractor = interactor;
            mEngine = engine;
        }
        return engine;
    }

    /**
     * Called by each engine as it is destroyed. Service-level events then wait for the next
     * engine.
     */
    void onEngineDestroyed(InteractiveDynamicEngine engine) {
        if (engine == mEngine) {
            mThemeParser = null;
            mInteractor = null;
            mEngine = null;
        }
    }

    @Override
    protected boolean needVerifyWallpaperResources() {
        // The base service's resource verification is turned off for this wallpaper.
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.i(TAG, "onConfigurationChanged new config : " + newConfig);

        // Configuration changes arriving before the first engine exists are ignored.
        if ((mEngine == null) || (mInteractor == null)) {
            return ;
        }

        boolean isPreview = mEngine.isPreview();
        LogUtil.i(TAG, "Engine isPreview : " + isPreview);
        // Only a non-preview engine gets configuration changes, so nothing is forwarded while the
        // fields hold a preview engine.
        if (!isPreview) {
            mInteractor.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onDestroy() {
        // The interactor is told after the base service has finished its own teardown.
        super.onDestroy();
        LogUtil.i(TAG, "Service onDestroy");
        if (null != mInteractor) {
            mInteractor.onDestroy();
        }
    }

}
