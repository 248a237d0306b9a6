/*
 * Routes wallpaper processor callbacks to the theme parser, which owns the parsed configuration,
 * and to the animation controller, which draws it. The configuration is fetched in onCreate and
 * again on reapply. onSurfaceCreated starts the controller only when a configuration is present,
 * so onCreate must run first. Engine destruction releases the controller, while service
 * destruction closes the parser.
 */
package com.hihonor.wallpaper.verticalinfold;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.AnimationController;
import com.hihonor.wallpaper.base.ThemeParser;
import com.hihonor.wallpaper.utils.LogUtil;

/**
 * Vertical Infold wallpaper processor implement.
 *
 */
public class VerticalInFoldWallpaperProcessorImpl implements VerticalInFoldWallpaperProcessor {
    protected static final String TAG = "VerticalInFoldWallpaperProcessorImpl";

    private VerticalInFoldWallpaperConfig config;

    private final VerticalInFoldWallpaperThemeParser themeParser;

    private final VerticalInFoldWallpaperAnimationController animationController;

    private final Context mContext;

    public VerticalInFoldWallpaperProcessorImpl(ThemeParser wallpaperParser,
            AnimationController animationController, Context context) {
        // The casts require the vertical infold parser and controller; any other implementation
        // throws ClassCastException here.
        this.themeParser = (VerticalInFoldWallpaperThemeParser) wallpaperParser;
        this.animationController =
                (VerticalInFoldWallpaperAnimationController) animationController;
        this.mContext = context;
        // The controller's wallpaper state is initialized at construction, before any lifecycle
        // callback arrives.
        initVerticalInFoldWallpaperState();
    }

    private void initVerticalInFoldWallpaperState() {
        animationController.initializeWallpaperState();
    }

    @Override
    public void onCreate(int currentUiMode) {
        LogUtil.i(TAG, "VerticalInFoldWallpaperProcessorImpl onCreate");

        config = (VerticalInFoldWallpaperConfig) themeParser.getWallpaperConfig();
        themeParser.initWallpaperConfiguration(currentUiMode);
    }

    @Override
    public void onUiModeChanged(int currentUiMode) {
        if (themeParser != null) {
            // The parser reloads for the new mode before the controller is notified, so the reload
            // is complete when the controller reacts.
            themeParser.initWallpaperConfiguration(currentUiMode);
            if (animationController != null) {
                animationController.onUiModeChanged(currentUiMode);
            }
        }
    }

    @Override
    public void onSimpleModeChanged(boolean inSimpleMode) {
        animationController.onSimpleModeChanged(inSimpleMode);
    }

    @Override
    public void onCommand(String animState, int xPosition, int yPosition, int stage,
            Bundle extras, boolean informSystem) {
        animationController.onCommand(animState, xPosition, yPosition, stage, extras, informSystem);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder, int currentUiMode) {
        LogUtil.i(TAG, "onSurfaceCreated config " + config);
        // With no configuration, e.g. before onCreate has run, the surface is not handed to the
        // controller and the handler is not initialized.
        if (config != null) {
            animationController.onSurfaceCreated(holder, config, currentUiMode);
            animationController.initHandler();
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        animationController.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void onEngineCreate(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void reapplyWallpaper(int uiMode) {
        // Clearing, reparsing and reinitializing all happen before the configuration is fetched
        // again, so the controller receives the object produced by this reapply.
        themeParser.freshConfigOnReapplyWallpaper();
        themeParser.initWallpaperConfiguration(uiMode);
        config = (VerticalInFoldWallpaperConfig) themeParser.getWallpaperConfig();
        animationController.reapplyWallpaper(config, uiMode);
    }

    @Override
    public void onEngineDestroy() {
        // Controller resources follow the engine lifetime, while the parser is closed only in
        // onDestroy when the service goes away.
        animationController.onDestroy();
    }

    @Override
    public void onDestroy() {
        themeParser.closeConfiguration();
    }

}
