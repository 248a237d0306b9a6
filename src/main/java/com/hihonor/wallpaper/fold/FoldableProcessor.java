/*
 * Declares the callbacks a foldable wallpaper processor adds to WallpaperProcessor, from creation
 * with UI mode and user type, through surface and visibility changes, to destruction. Several
 * calls carry fold-specific state, such as whether the configuration is in foldable mode and
 * whether always-on display is active.
 */
package com.hihonor.wallpaper.fold;

import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperProcessor;

interface FoldableProcessor extends WallpaperProcessor {
    void onCreate(int currentWallpaperUiMode, boolean isSystemUser);

    void onEngineCreate(SurfaceHolder surfaceHolder);

    void onConfigurationChanged(boolean currentConfigurationInFoldableMode);

    void onUiModeChanged(int currentWallpaperUiMode);

    void onSurfaceCreated(SurfaceHolder surfaceHolder, int currentWallpaperUiMode);

    void onSurfaceChanged(
            SurfaceHolder surfaceHolder,
            boolean currentConfigurationInFoldableMode,
            boolean isAlwaysOnDisplayMode);

    void onSurfaceRedrawNeeded(SurfaceHolder holder);

    void onVisibilityChanged(boolean visible, boolean preview);

    void onEngineDestroy();

    void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested);

    void reapplyWallpaper(int currentWallpaperUiMode);

    void onPowerStateChanged(boolean isPowerOn);
}
