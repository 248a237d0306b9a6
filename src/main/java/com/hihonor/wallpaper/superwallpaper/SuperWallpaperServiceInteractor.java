/*
 * Passes service and engine events on to a SuperWallpaperProcessorImpl, with little logic of its
 * own. It caches the wallpaper ui mode and the full-screen AOD flag, seeded in onCreate and
 * updated by onUiModeChanged and onAodModeChanged, and hands these cached values to the processor
 * on surface creation, AOD mode changes and reapply commands. Super wallpaper resources are
 * verified before engine creation, AOD mode changes and reapply. onCreate must run before
 * onSurfaceCreated, or the surface gets the defaults 0 and false instead of the real state.
 */
package com.hihonor.wallpaper.superwallpaper;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.AodConfigurationUtils;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

/**
 * Implementation of service wallpaperServiceInteractor, used for the interaction between the service and
 * the wallpaperProcessor
 *
 */
public class SuperWallpaperServiceInteractor implements WallpaperServiceInteractor {
    private static final String TAG = "SuperWallpaperServiceInteractor";
    private final SuperWallpaperProcessorImpl wallpaperProcessor;
    /**
     * Last ui mode given to onCreate or onUiModeChanged; 0 until then.
     */
    private int currentWallpaperUiMode = 0;
    /**
     * Full-screen AOD flag, read from the AOD configuration in onCreate and then overwritten by
     * each onAodModeChanged.
     */
    private boolean mIsInFullScreenAod;

    public SuperWallpaperServiceInteractor(SuperWallpaperProcessorImpl wallpaperProcessor) {
        this.wallpaperProcessor = wallpaperProcessor;
    }

    public void onAodPosChanged(int aodPosY) {
        LogUtil.i(TAG, "onAodPosChanged, aodPosY: " + aodPosY);
        if (null != wallpaperProcessor) {
            wallpaperProcessor.onAodPosChanged(aodPosY);
        }
    }

    public void onStandBySupportPostureChanged(boolean isStandBySupportPostureOn) {
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onStandBySupportPostureChanged(isStandBySupportPostureOn);
        }
    }

    public void onStandBySwitchChanged(boolean isStandBySwitchOn) {
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onStandBySwitchChanged(isStandBySwitchOn);
        }
    }

    public void onStandByDispStatusChanged(boolean isStandByDispStatusOn) {
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onStandByDispStatusChanged(isStandByDispStatusOn);
        }
    }

    @Override
    public void onCreate(int wallpaperUiMode, boolean isSystemUser) {
        // Storing the mode here lets later AOD, surface and reapply calls use it even if no ui
        // mode change ever arrives.
        this.currentWallpaperUiMode = wallpaperUiMode;
        mIsInFullScreenAod = AodConfigurationUtils.isInFullScreenAodMode();
        wallpaperProcessor.onCreate(wallpaperUiMode);
    }

    @Override
    public void onUiModeChanged(int currentWallpaperUiMode) {
        LogUtil.i(TAG, "onUiModeChanged " + currentWallpaperUiMode);
        this.currentWallpaperUiMode = currentWallpaperUiMode;
        if (null != wallpaperProcessor) {
            wallpaperProcessor.onUiModeChanged(currentWallpaperUiMode);
        }
    }

    @Override
    public void onIsCloseFace(boolean isCloseFace) {
        if (null != wallpaperProcessor) {
            wallpaperProcessor.onIsCloseFace(isCloseFace);
        }
    }

    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {
        // do nothing
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // do nothing
    }

    @Override
    public void onAodModeChanged(boolean isFullScreenAod) {
        LogUtil.i(TAG, "onAodModeChanged, isFullScreenAod: "
                + isFullScreenAod + ", currentUiMode: " + currentWallpaperUiMode);
        // The flag is stored even when forwarding is skipped, and resources are verified before
        // the processor sees the change; the processor gets the new flag with the cached ui mode,
        // not a freshly read one.
        this.mIsInFullScreenAod = isFullScreenAod;

        WallpaperConfigurationUtils.verifySuperWallpaperResources();
        if (null != wallpaperProcessor) {
            wallpaperProcessor.onAodModeChanged(mIsInFullScreenAod, currentWallpaperUiMode);
        }
    }

    @Override
    public void onPowerStateChanged(boolean isPowerConnected) {
        // do nothing
    }

    @Override
    public void onEngineCreated(SurfaceHolder surfaceHolder) {
        WallpaperConfigurationUtils.verifySuperWallpaperResources();
        wallpaperProcessor.onEngineCreate(surfaceHolder);
    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        // action must not be null, since equals is called on it. For the reapply action, resources
        // are verified and the wallpaper is reapplied with the cached ui mode first; the command
        // is then passed to the processor too, like every other action.
        if (action.equals("android.wallpaper.reapply")) {
            LogUtil.i(TAG, "reapply command currentWallpaperUiMode = " + currentWallpaperUiMode);
            WallpaperConfigurationUtils.verifySuperWallpaperResources();
            reapplyWallpaper(currentWallpaperUiMode);
        }
        wallpaperProcessor.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        // Uses cached values: after onCreate(1, ...) with full-screen AOD off and a later
        // onAodModeChanged(true), the surface is created with mode 1 and true.
        wallpaperProcessor.onSurfaceCreated(surfaceHolder, currentWallpaperUiMode, mIsInFullScreenAod);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        wallpaperProcessor.onSurfaceChanged(surfaceHolder, format, width, height);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        // do nothing
    }

    /**
     * Takes the mode as a parameter instead of reading the field, so a caller can reapply for
     * another mode without changing the cached one.
     */
    public void reapplyWallpaper(int currentWallpaperUiMode) {
        wallpaperProcessor.reapplyWallpaper(currentWallpaperUiMode);
    }

    @Override
    public void onEngineDestroyed() {
        wallpaperProcessor.onEngineDestroy();
    }

    @Override
    public void onDestroy() {
        wallpaperProcessor.onDestroy();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        //do nothing
    }
}
