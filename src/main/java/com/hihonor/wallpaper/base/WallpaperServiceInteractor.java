package com.hihonor.wallpaper.base;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;

/**
 * wallpaper service interactor interface between engine and service.
 */
public interface WallpaperServiceInteractor {
    /**
     * engine create event callback
     *
     * @param wallpaperType : BACKGROUND_TYPE or COLLAPSED_TYPE
     * @param isPreview     : true is in preview mode
     */
    void onCreate(int wallpaperType, boolean isPreview);

    /**
     * engine type to InitSurfaceHolder
     *
     * @param holder : SurfaceHolder
     */
    void onEngineCreated(SurfaceHolder holder);

    /**
     * engine type to EngineDestroyed
     */
    void onEngineDestroyed();

    /**
     * engine type to surface create holder
     *
     * @param holder SurfaceHolder
     */
    void onSurfaceCreated(SurfaceHolder holder);

    /**
     * engine type to surface destory holder
     *
     * @param holder SurfaceHolder
     */
    default void onSurfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * engine type to surface changed holder
     *
     * @param holder SurfaceHolder
     * @param format int value
     * @param width  Surface been changed int value
     * @param height height Surface been changed int value
     */
    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    /**
     * engine type to surface ReDraw Needed
     *
     * @param holder SurfaceHolder
     */
    void onSurfaceRedrawNeeded(SurfaceHolder holder);

    /**
     * engine type to visibility
     *
     * @param visible if be true, means show
     *                all engine show view if visible
     */
    void onVisibilityChanged(boolean visible);

    /**
     * Custom Service Event processor.
     *
     * @param action the action for this command
     * @param x      command event coordinate point x
     * @param y      command event coordinate point y
     * @param z      command event coordinate point z
     * @param extras command's extras, may be null
     * @param sync   True when the user is in HAP and the command can be invoked synchronously, eg:
     *               AOD in FOLD-Z.
     */
    void onCommand(String action, int x, int y, int z, Bundle extras, boolean sync);

    /**
     * config acquire
     *
     * @param config Configuration
     */
    void onConfigurationChanged(Configuration config);

    /**
     * engine type to destory
     */
    void onDestroy();

    /**
     * aod mode changed
     *
     * @param isAodModeOn Aod
     */
    void onAodModeChanged(boolean isAodModeOn);

    /**
     * power state changed
     *
     * @param isPowerOff power state
     */
    void onPowerStateChanged(boolean isPowerOff);

    /**
     * uimode changed
     *
     * @param mode uimode
     */
    void onUiModeChanged(int mode);

    /**
     * simplemode changed
     *
     * @param isSimpleModeOn simplemode
     */
    void onSimpleModeChanged(boolean isSimpleModeOn);

    /**
     * GL init for some service
     *
     * @param wallpaperView GL wallpaper view
     */
    default void configGLWallpaperView(IWallpaperView wallpaperView) {
    }

    /**
     * on close face changed
     *
     * @param isCloseFace isCloseFace
     */
    default void onIsCloseFace(boolean isCloseFace) {
    }

}
