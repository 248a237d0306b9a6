/*
 * Adapts engine and service callbacks to one processor and keeps the last known UI mode, so
 * surface creation and wallpaper reapply use it. Surface, engine and command callbacks are passed
 * through. A reapply command is handled here, and the same command then still reaches the
 * processor. Visibility, redraw, configuration, AOD and power callbacks are ignored.
 */
package com.hihonor.wallpaper.verticalinfold;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

/**
 * Vertical Infold wallpaper service interactor.
 *
 */
public class VerticalInFoldWallpaperServiceInteractor implements WallpaperServiceInteractor {
    private static final String TAG = "VerticalInFoldWallpaperServiceInteractor";

    private final VerticalInFoldWallpaperProcessorImpl wallpaperProcessor;

    /**
     * Starts at 0 and is set by onCreate and onUiModeChanged; the surface-creation and reapply
     * paths read it.
     */
    private int currentWallpaperUiMode;

    public VerticalInFoldWallpaperServiceInteractor(
            VerticalInFoldWallpaperProcessorImpl wallpaperProcessor) {
        currentWallpaperUiMode = 0;
        this.wallpaperProcessor = wallpaperProcessor;
    }

    @Override
    public void onCreate(int currentWallpaperUiMode, boolean isSystemUser) {
        this.currentWallpaperUiMode = currentWallpaperUiMode;
        wallpaperProcessor.onCreate(this.currentWallpaperUiMode);
    }

    @Override
    public void onDestroy() {
        wallpaperProcessor.onDestroy();
    }

    @Override
    public void onUiModeChanged(int currentWallpaperUiMode) {
        LogUtil.i(TAG, "onUiModeChanged " + currentWallpaperUiMode);
        // The mode is stored before forwarding, so a later surface creation or reapply uses it.
        this.currentWallpaperUiMode = currentWallpaperUiMode;
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onUiModeChanged(currentWallpaperUiMode);
        }
    }

    @Override
    public void onAodModeChanged(boolean inQuickPickUp) {
    }

    @Override
    public void onPowerStateChanged(boolean isPowerSave) {
    }

    @Override
    public void onSimpleModeChanged(boolean inSimpleMode) {
        wallpaperProcessor.onSimpleModeChanged(inSimpleMode);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
    }

    @Override
    public void onCommand(String animState, int xPosition, int yPosition, int stage,
            Bundle extras, boolean informSystem) {
        // animState must be non-null, because equals is called on it. For the reapply action the
        // resources are verified and the wallpaper is reapplied with the stored mode. The command
        // is then forwarded like any other.
        if (animState.equals("android.wallpaper.reapply")) {
            LogUtil.i(TAG, "reapply command currentWallpaperUiMode = "
                    + this.currentWallpaperUiMode);
            WallpaperConfigurationUtils.verifyVerticalInFoldWallpaperResources();
            reapplyWallpaper(this.currentWallpaperUiMode);
        }
        wallpaperProcessor.onCommand(animState, xPosition, yPosition, stage, extras, informSystem);
    }

    private void reapplyWallpaper(int uiMode) {
        wallpaperProcessor.reapplyWallpaper(uiMode);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        // Surface creation uses the stored mode, so a mode that changed after onCreate applies
        // here only if onUiModeChanged was called.
        wallpaperProcessor.onSurfaceCreated(holder, this.currentWallpaperUiMode);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        wallpaperProcessor.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onEngineCreated(SurfaceHolder surfaceHolder) {
        // Resources are verified each time an engine is created, before the processor is notified.
        WallpaperConfigurationUtils.verifyVerticalInFoldWallpaperResources();
        wallpaperProcessor.onEngineCreate(surfaceHolder);
    }

    @Override
    public void onEngineDestroyed() {
        wallpaperProcessor.onEngineDestroy();
    }
}
