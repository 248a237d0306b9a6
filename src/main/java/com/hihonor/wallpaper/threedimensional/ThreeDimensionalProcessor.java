/*
 * Declares the callbacks a processor for the three-dimensional wallpaper must handle, on top of
 * what WallpaperProcessor requires. They cover power and UI-mode changes, creation and
 * destruction, engine and surface lifecycle, commands, visibility and reapplying a wallpaper.
 */
package com.hihonor.wallpaper.threedimensional;

import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperProcessor;

/**
 * Package-private, so only classes in this package can implement or refer to it.
 */
interface ThreeDimensionalProcessor extends WallpaperProcessor {
    void onPowerStateChanged(boolean isPowerOn, boolean isUserPresent);

    void onUiModeChanged(int uiMode);

    void onCreate(int mode, boolean isPreview);

    void onDestroy();

    void onEngineCreate(SurfaceHolder surfaceHolder);

    void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested);

    void onSurfaceCreated(SurfaceHolder surfaceHolder, int surfaceType);

    void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height);

    void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder);

    void onConfigurationChanged(boolean changed);

    void onVisibilityChanged(boolean visible, boolean isPreview);

    void reapplyWallpaper(int wallpaperType);

    void onEngineDestroy();

    void onSurfaceDestroyed(SurfaceHolder surfaceHolder);
}
