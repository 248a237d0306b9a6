package com.hihonor.wallpaper.verticalinfold;

import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperProcessor;

/**
 * Vertical Infold wallpaper processor.
 *
 */
public interface VerticalInFoldWallpaperProcessor extends WallpaperProcessor {
    /**
     * Callback for Surface created. The rendering or animation maybe start immediately here.
     *
     * @param holder   the EGL surface holder should be drawn by static/dynamic wallpaper on the Home.
     * @param uiMode   the system ui mode that is consistent to device setting change.
     */
    void onSurfaceCreated(SurfaceHolder holder, int uiMode);

    /**
     * Callback for Surface changed.
     *
     * @param holder the EGL surface holder should be drawn by static/dynamic wallpaper on the Home.
     * @param format the surface format
     * @param width  the surface width
     * @param height the surface height
     */
    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    /**
     * Engine resources creation notify.
     *
     * @param surfaceHolder The surface holder used for surface create.
     */
    void onEngineCreate(SurfaceHolder surfaceHolder);

    /**
     * Engine resources destroy notify.
     */
    void onEngineDestroy();

    /**
     * Service created notify.
     *
     * @param uiMode The ui mode of current configuration.
     */
    void onCreate(int uiMode);

    /**
     * Service destroyed notify.
     */
    void onDestroy();

    /**
     * Live wallpaper changed from simple mode.
     *
     * @param inSimpleMode Current mode from simple mode.
     */
    void onSimpleModeChanged(boolean inSimpleMode);

    /**
     * Ui mode changed notify.
     *
     * @param currentWallpaperUiMode The new ui mode of current configuration.
     */
    void onUiModeChanged(int currentWallpaperUiMode);

    /**
     * The received notify for the actions like aod changed.
     *
     * @param animState   The value describing the action
     * @param xPosition   The local x of On-screen position of current touch or aod
     * @param yPosition   The local y of On-screen position of current touch or aod
     * @param stage       Finger down or up stage
     * @param extras      The bundle to convey auxiliary information
     * @param informSystem Inform system wallpaper service or not
     */
    void onCommand(String animState, int xPosition, int yPosition, int stage, Bundle extras,
            boolean informSystem);

    /**
     * Drops and re-parses the theme config, applies it for the given ui mode and hands the fresh
     * config to the animation controller. The interactor calls this on the reapply command.
     */
    void reapplyWallpaper(int uiMode);
}
