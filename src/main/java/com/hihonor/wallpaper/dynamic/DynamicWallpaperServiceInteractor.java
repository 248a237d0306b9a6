/*
 * Adapts engine and service callbacks to one DynamicWallpaperProcessorImpl, passing most of them
 * straight through. It keeps the current wallpaper UI mode and a full-screen AOD flag and adds
 * them to the calls that need them: onAodModeChanged, onSurfaceCreated and the reapply command.
 * onCreate should run before any surface callback, because until then the mode is 0 and the AOD
 * flag is false; the service shown calls it right after construction.
 */
package com.hihonor.wallpaper.dynamic;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.AodConfigurationUtils;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

public class DynamicWallpaperServiceInteractor implements WallpaperServiceInteractor {
    private static final String TAG = "DynamicWallpaperServiceInteractor";
    private final DynamicWallpaperProcessorImpl wallpaperProcessor;
    /**
     * Set only in onCreate; onAodModeChanged does not update it, so onSurfaceCreated always passes
     * the value read at creation time.
     */
    private boolean mIsInFullScreenAod;
    private int currentWallpaperUiMode = 0;

    public DynamicWallpaperServiceInteractor(DynamicWallpaperProcessorImpl wallpaperProcessor) {
        this.wallpaperProcessor = wallpaperProcessor;
    }

    @Override
    public void onCreate(int currentWallpaperUiMode, boolean isSystemUser) {
        this.currentWallpaperUiMode = currentWallpaperUiMode;
        wallpaperProcessor.onCreate(currentWallpaperUiMode);
        mIsInFullScreenAod = AodConfigurationUtils.isInFullScreenAodMode();
    }

    @Override
    public void onUiModeChanged(int currentWallpaperUiMode) {
        LogUtil.i(TAG, "onUiModeChanged " + currentWallpaperUiMode);
        // Stored before forwarding so later AOD, surface and reapply calls use the new mode.
        this.currentWallpaperUiMode = currentWallpaperUiMode;
        wallpaperProcessor.onUiModeChanged(this.currentWallpaperUiMode);
    }

    @Override
    public void onPowerStateChanged(boolean isPowerOn) {
        wallpaperProcessor.onPowerStateChanged(isPowerOn);
    }

    @Override
    public void onAodModeChanged(boolean isAodMode) {
        wallpaperProcessor.onAodModeChanged(isAodMode, currentWallpaperUiMode);
    }

    @Override
    public void onSimpleModeChanged(boolean inSimpleMode) {
        wallpaperProcessor.onSimpleModeChanged(inSimpleMode);
    }

    @Override
    public void onEngineCreated(SurfaceHolder holder) {
        wallpaperProcessor.onEngineCreate(holder);
    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        // A reapply command first checks the wallpaper resources and then reapplies with the
        // cached UI mode; the command is still forwarded to the processor below, as every other
        // action is. action must not be null, since equals is called on it.
        if (action.equals("android.wallpaper.reapply")) {
            LogUtil.i(TAG, "reapply command currentWallpaperUiMode = " + currentWallpaperUiMode);
            WallpaperConfigurationUtils.verifyWallpaperResources();
            reapplyWallpaper(currentWallpaperUiMode);
        }
        wallpaperProcessor.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        wallpaperProcessor.onSurfaceCreated(holder, currentWallpaperUiMode, mIsInFullScreenAod);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        wallpaperProcessor.onSurfaceChanged(holder, format, width, height);
    }

    public void reapplyWallpaper(int currentWallpaperUiMode) {
        wallpaperProcessor.reapplyWallpaper(currentWallpaperUiMode);
    }

    /**
     * Redraw requests stop here and do not reach the processor.
     */
    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        return;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        wallpaperProcessor.onVisibilityChanged(visible);
    }

    public void isPreview(boolean isPreview) {
        wallpaperProcessor.isPreview(isPreview);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        return;
    }

    /**
     * Reached from the service's ACTION_USER_PRESENT receiver.
     */
    public void onUserPresentIntentReceived() {
        LogUtil.i(TAG, "onUserPresentIntentReceived");
        wallpaperProcessor.onUserPresentIntentReceived();
    }

    @Override
    public void onEngineDestroyed() {
        wallpaperProcessor.onEngineDestroy();
    }

    @Override
    public void onDestroy() {
        wallpaperProcessor.onDestroy();
    }
}
