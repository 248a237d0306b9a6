/*
 * Routes engine lifecycle calls to the dynamic theme parser and animation controller. onCreate
 * must run before onSurfaceCreated: it reads the parsed config, and surface creation is skipped
 * while that config is null, which leaves the controller without a player. Reapplying refreshes
 * the parser, re-reads the config and hands it to the controller, so the field and the controller
 * hold the same config.
 */
package com.hihonor.wallpaper.dynamic;

import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.AnimationController;
import com.hihonor.wallpaper.base.ThemeParser;

/**
 * class DynamicWallpaperProcessorImpl
 */
public class DynamicWallpaperProcessorImpl implements DynamicWallpaperProcessor {
    private static final String TAG = "DynamicWallpaperProcessorImpl";
    private final DynamicWallpaperThemeParser themeParser;
    private final DynamicWallpaperAnimationController animationController;
    private DynamicWallpaperConfig config;

    /**
     * Constructor method
     *
     * @param themeParser         parse the theme
     * @param animationController controller animation
     */
    public DynamicWallpaperProcessorImpl(ThemeParser themeParser, AnimationController animationController) {
        // Both casts throw ClassCastException for any other parser or controller type.
        this.themeParser = (DynamicWallpaperThemeParser) themeParser;
        this.animationController = (DynamicWallpaperAnimationController) animationController;
        initDynamicWallpaperState();
    }

    @Override
    public void onCreate(int uiMode) {
        config = (DynamicWallpaperConfig) themeParser.getWallpaperConfig();
        themeParser.initWallpaperConfiguration(uiMode);
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        // The controller posts its player update to the UI thread, while the parser is configured
        // right away here.
        animationController.onUiModeChanged(uiMode);
        themeParser.initWallpaperConfiguration(uiMode);
    }

    @Override
    public void onSimpleModeChanged(boolean isInSimpleMode) {
        animationController.onSimpleModeChanged(isInSimpleMode);
    }

    @Override
    public void onEngineCreate(SurfaceHolder surfaceHolder) {
        animationController.onEngineCreate();
    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        animationController.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder, int uiMode, boolean isInAod) {
        // A null config, before onCreate or from the parser, skips player creation; later
        // controller calls then find no player.
        if (config != null) {
            animationController.onSurfaceCreated(holder, config, uiMode, isInAod);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        animationController.onVisibilityChanged(visible);
    }

    /**
     * Not part of the interface, so callers need this concrete type.
     */
    public void isPreview(boolean isInPreviewModePage) {
        animationController.isPreview(isInPreviewModePage);
    }

    /**
     * receive userPresentIntent broadcast
     */
    public void onUserPresentIntentReceived() {
        animationController.onUserPresentIntentReceived();
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        animationController.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void reapplyWallpaper(int uiMode) {
        // The parser is refreshed and configured before the config is read, so the controller
        // and a later onSurfaceCreated get the new one.
        themeParser.freshConfigOnReapplyWallpaper();
        themeParser.initWallpaperConfiguration(uiMode);
        config = (DynamicWallpaperConfig) themeParser.getWallpaperConfig();
        animationController.reapplyWallpaper(config, uiMode);
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onEngineDestroy() {
        // Engine destroy, not onDestroy, cancels the queued reset and releases the player.
        animationController.onDestroy();
    }

    @Override
    public void onPowerStateChanged(boolean isInteractive) {
        animationController.onPowerStateChanged(isInteractive);
    }

    @Override
    public void onAodModeChanged(boolean isInFullScreenAod, int uiMode) {
        // The controller keeps only the AOD flag, which the next sleep command reads.
        animationController.onAodModeChanged(config, isInFullScreenAod, uiMode);
    }

    private void initDynamicWallpaperState() {
    }
}
