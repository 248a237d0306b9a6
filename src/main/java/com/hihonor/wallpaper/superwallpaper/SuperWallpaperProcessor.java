package com.hihonor.wallpaper.superwallpaper;

import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperProcessor;

/**
 * Superwallpaper supported wallpaper processor interface.
 */
public interface SuperWallpaperProcessor extends WallpaperProcessor {
    /**
     * Invokes when the engine has been created.
     *
     * @param holder the Surfaceholder to render.
     */
    void onEngineCreate(SurfaceHolder holder);

    /**
     * Invokes when the engine will be destroyed.
     */
    void onEngineDestroy();

    /**
     * Invokes while the engine created, the home wallpaper service onCreate has been invoked.
     *
     * @param theme UI theme.
     */
    void onCreate(int theme);

    /**
     * Event of UI mode changed, the lock wallpaper's animation resources should been refresh.
     *
     * @param wallpaperTheme New UI theme. See {@code EXTRA_WALLPAPER_THEME}.
     */
    void onUiModeChanged(int wallpaperTheme);

    /**
     * Invokes when the AOD mode changed.
     *
     * @param isFullScreenAodEnabled whether enable full screen AOD mode
     * @param wallpaperTheme         New UI theme. See {@code EXTRA_WALLPAPER_THEME}.
     */
    void onAodModeChanged(boolean isFullScreenAodEnabled, int wallpaperTheme);

    /**
     * Invokes when the surface created.
     *
     * @param holder                 the Surfaceholder to render.
     * @param orientation            phone's orientation.
     * @param isFullScreenAodEnabled whether enable full screen AOD mode
     */
    void onSurfaceCreated(SurfaceHolder holder, int orientation, boolean isFullScreenAodEnabled);

    /**
     * Invokes when the Surface has been changed.
     *
     * @param holder The Surface that changed.
     * @param format The new PixelFormat of the surface.
     * @param width  The new width of the surface.
     * @param height The new height of the surface.
     */
    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    /**
     * Invokes when a new wallpaper has been applied.
     *
     * @param wallpaperTheme New UI theme.
     */
    void reapplyWallpaper(int wallpaperTheme);

    /**
     * Invokes when the Always-On-Display position has changed.
     *
     * @param aodUiModeType Always On Display channel type. See {@code EXTRA_SINGLE_AOD_POS}.
     */
    void onAodPosChanged(int aodUiModeType);

    /**
     * Invokes when a command is sent to the wallpaper.
     *
     * @param action        action
     * @param x             x position
     * @param y             y position
     * @param z             z position
     * @param extras        Optional extras
     * @param resultRequest Whether the caller wants a result for the call
     */
    void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequest);

    /**
     * Invokes when the state of close-face changed.
     *
     * @param isCloseFace the state of close-face.
     */
    default void onIsCloseFace(boolean isCloseFace) {
    }

    /**
     * Invokes when the processor will be destroyed.
     */
    void onDestroy();
}
