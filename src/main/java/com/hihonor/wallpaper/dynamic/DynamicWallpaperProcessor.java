/*
 * Lifecycle calls the wallpaper engine makes for a dynamic wallpaper: creation, surface,
 * visibility, mode changes, wake and sleep commands, power state and teardown.
 * DynamicWallpaperProcessorImpl forwards them to a theme parser and animation controller.
 */
package com.hihonor.wallpaper.dynamic;

import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperProcessor;

public interface DynamicWallpaperProcessor extends WallpaperProcessor {
    void onCreate(int uiMode);

    void onUiModeChanged(int uiMode);

    void onSimpleModeChanged(boolean isInSimpleMode);

    void onEngineCreate(SurfaceHolder holder);

    void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested);

    /**
     * The AOD flag reaches the controller, where with off-screen support it makes sleep play back
     * to frame 0.
     */
    void onSurfaceCreated(SurfaceHolder holder, int uiMode, boolean isInAod);

    void onVisibilityChanged(boolean visible);

    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    void reapplyWallpaper(int uiMode);

    void onDestroy();

    void onEngineDestroy();

    void onPowerStateChanged(boolean isInteractive);

    void onAodModeChanged(boolean isInAod, int uiMode);
}
