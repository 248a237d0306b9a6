package com.hihonor.wallpaper.folddynamic;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperProcessor;

/**
 * Callbacks that the service and engine forward to the wallpaper logic. The uiMode values
 * documented below, 0x10 and 0x20, equal Configuration.UI_MODE_NIGHT_NO and UI_MODE_NIGHT_YES.
 * Implementations may leave callbacks empty; onEngineCreate and onSurfaceRedrawNeeded do nothing
 * in FoldableDynamicWallpaperProcessorImpl. In onSurfaceChanged, isDrawingDisplay and isSizeChange
 * decide whether a redraw is needed. In onCommand, the column, row and page arguments may be
 * ignored.
 */
interface FoldableDynamicProcessor extends WallpaperProcessor {
    /**
     * onCreate callback
     *
     * @param uiMode initial theme, 0x10 means light theme, 0x20 means dark theme
     * @param isSystemUser true means system user, false means launcher user
     */
    void onCreate(int uiMode, boolean isSystemUser);

    /**
     * Engine Created Callback
     */
    void onEngineCreate(SurfaceHolder holder);

    /**
     * Engine Destroyed Callback
     */
    void onEngineDestroy();

    /**
     * Surface change same wallpaper callback
     *
     * @param uiMode theme 0x10 use light theme wallpaper, 0x20 use dark theme wallpaper
     */
    void reapplyWallpaper(int uiMode);

    /**
     * Surface Created Callback
     *
     * @param holder current SurfaceHolder, later we need the surface to create eglsurface
     * @param uiMode theme 0x10 use light theme wallpaper, 0x20 use dark theme wallpaper
     */
    void onSurfaceCreated(SurfaceHolder holder, int uiMode);

    /**
     * Surface Redraw needed Callback
     *
     * @param surfaceHolder SurfaceHolder
     */
    void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder);

    /**
     * Surface changed callback
     *
     * @param holder current SurfaceHolder
     * @param isDrawingDisplay true states that wallpaper still in display, no need to redraw
     * @param isSizeChange true states that wallpaper and screen size matched
     */
    void onSurfaceChanged(SurfaceHolder holder, boolean isDrawingDisplay, boolean isSizeChange);

    /**
     * Visibility changed callback
     *
     * @param visible wallpaper become visible
     * @param preview to preview or not
     */
    void onVisibilityChanged(boolean visible, boolean preview);

    /**
     * Config changed callback
     *
     * @param config current config info, include screen size, card mode, etc
     * @param isAnimated display with animation
     */
    void onConfigurationChanged(Configuration config, boolean isAnimated);

    /**
     * theme change callback
     *
     * @param uiMode theme 0x10 use light theme wallpaper, 0x20 use dark theme wallpaper
     */
    void onUiModeChanged(int uiMode);

    /**
     * Power state change callback
     *
     * @param interactive power on or off
     */
    void onPowerStateChanged(boolean interactive);

    /**
     * Launcher may want to get Wallpaper Attributes, or trigger animation.
     *
     * @param action action to run, if call by Launcher, is start press
     * @param column desktop column number, ignore here if not needed.
     * @param row desktop row number, ignore here if not needed.
     * @param pageNumber workspace page number now displayed
     * @param extras other extras params
     * @param resultRequested if need to return message to Launcher
     *
     *     <p>Forward onCommand
     */
    void onCommand(String action, int column, int row, int pageNumber, Bundle extras, boolean resultRequested);
}
