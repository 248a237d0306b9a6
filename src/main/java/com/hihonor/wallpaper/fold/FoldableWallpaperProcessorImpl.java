/*
 * Passes wallpaper engine and service events to the animation controller, and to the theme parser
 * where configuration must be reloaded. A create call without a theme switches the processor into
 * a fixed launcher state. In that state sensors and event listeners are never set up, and surface
 * and visibility changes show a fixed state instead of taking the controller's normal path. The
 * wallpaper config is read from the parser when the surface is created, and a non-OpenGL player is
 * built on that surface at the same time. Visibility is remembered so that a later surface change
 * in fixed state draws only while visible.
 */
package com.hihonor.wallpaper.fold;

import android.content.Context;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.LogUtil;

public class FoldableWallpaperProcessorImpl implements FoldableProcessor {

    protected static final String TAG = "FEPImpl";
    private FoldableWallpaperThemeParser themeParser;

    private FoldableAnimationController animationController;
    /**
     * Set only in onCreate and never cleared, so it lasts for this processor's lifetime.
     */
    private boolean isFixedLauncherState = false;
    /**
     * Starts true so a surface change that arrives before any visibility event still draws.
     */
    private boolean isVisible = true;
    private FoldableWallpaperConfig config;
    private Context mContext;

    public FoldableWallpaperProcessorImpl(FoldableWallpaperThemeParser themeParser, FoldableAnimationController controller, Context mContext) {
        this.themeParser = themeParser;
        this.animationController = controller;
        this.mContext = mContext;
    }

    @Override
    public void onCreate(int currentUiMode, boolean hasTheme) {
        // With no theme, the UI mode is not passed to the controller either.
        if (!hasTheme) {
            isFixedLauncherState = true;
            return;
        }
        animationController.setWallpaperUiMode(currentUiMode);
    }

    @Override
    public void onConfigurationChanged(boolean isCurrentFold) {
        LogUtil.i(TAG, "onConfigurationChanged: isVisible = %b, %b", isVisible, isCurrentFold);
        animationController.onConfigurationChanged(isCurrentFold);
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        animationController.onUiModeChanged(uiMode);
        // The controller sees the new mode before the parser reloads configuration for it.
        themeParser.initWallpaperConfiguration(uiMode);
    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        animationController.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onPowerStateChanged(boolean isPowerOn) {
        animationController.onPowerStateChanged(isPowerOn);
    }

    @Override
    public void onEngineCreate(SurfaceHolder holder) {
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder,int screen) {
        // Read fresh on each surface creation, so a reapplied theme's config is used for the next
        // player.
        config = (FoldableWallpaperConfig) themeParser.getWallpaperConfig();
        if (!isFixedLauncherState) {
            // 初始化传感器
            initSensor();
            initEventListener(config);
        }
        boolean useOpenGL = config.getUseOpenGL();
        LogUtil.i(TAG, "onSurfaceCreated :%b", useOpenGL);
        // With OpenGL no player is created here; configGLWallpaperView and configGLSurface pass
        // the GL objects to the controller instead.
        if (!useOpenGL) {
            animationController.initPlayer(config, mContext,screen, holder.getSurface());
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, boolean isFirstFrame, boolean isReusing) {
        LogUtil.i(TAG, "onSurfaceChanged: %b, %b, %b", isFixedLauncherState, isReusing, isVisible);
        if (isFixedLauncherState) {
            // In fixed state, a surface change while hidden draws nothing; the next visible event
            // shows it.
            if (isVisible) {
                animationController.showFixedLauncherState(isFirstFrame);
            }
        } else {
            animationController.onSurfaceChanged(isFirstFrame, isReusing);
        }
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        animationController.redrawSurface();
    }

    @Override
    public void onVisibilityChanged(boolean visiable, boolean isScreenOn) {
        LogUtil.i(TAG, "onVisibilityChanged %b, %b", visiable, isScreenOn);
        // Stored before the null check so onSurfaceChanged sees the latest visibility even when
        // there is no controller.
        isVisible = visiable;
        if (animationController == null) {
            return;
        }
        if (isFixedLauncherState) {
            LogUtil.i(TAG, "isFixedLauncherState onVisibilityChanged ：" + visiable);
            if (visiable) {
                // On becoming visible in fixed state, the controller reconfigures first, then
                // shows the fixed state with isScreenOn as its flag.
                animationController.reConfig();
                animationController.showFixedLauncherState(isScreenOn);
            }
        } else {
            animationController.onVisibilityChanged(visiable, isScreenOn);
        }
    }

    @Override
    public void reapplyWallpaper(int uiMode) {
        // The parser refreshes its config, rebuilds it for the given mode, and then passes the
        // result to the controller.
        themeParser.freshConfigOnReapplyWallpaper();
        themeParser.initWallpaperConfiguration(uiMode);
        animationController.reapplyWallpaper(themeParser.getWallpaperConfig());
    }

    @Override
    public void onEngineDestroy() {
        LogUtil.i(TAG, "onEngineDestroy");
        if (animationController != null) {
            animationController.onEngineDestroy();
        }
    }

    public void initSensor() {
        animationController.initFoldSensor();
    }

    public void initEventListener(FoldableWallpaperConfig config) {
        animationController.initEventListener(config);
    }

    public void configGLWallpaperView(IWallpaperView wallpaperView) {
        animationController.configGLWallpaperView(wallpaperView);
    }

    public void configGLSurface(Surface glSurface) {
        animationController.configGLSurface(glSurface);
    }
}
