/*
 * Routes processor callbacks to the animation controller and theme parser, choosing between two
 * modes set in onCreate, where a non-system user enters the fixed launcher state. In that state
 * the fold sensor and event listeners are never started, and surface or visibility changes only
 * replay the target frame while the wallpaper is visible. Otherwise the controller's own change
 * handlers run. isVisible is updated by onVisibilityChanged and is true until its first call; it
 * gates the fixed-state replay in onSurfaceChanged.
 */
package com.hihonor.wallpaper.folddynamic;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

public class FoldableDynamicWallpaperProcessorImpl implements FoldableDynamicProcessor {
    protected static final String TAG = "FDWPImpl";
    private final FoldableDynamicWallpaperThemeParser themeParser;
    private final FoldableDynamicMediaAnimationController animationController;
    private boolean isFixedLauncherState = false;
    private boolean isVisible = true;
    private final Context mContext;

    public FoldableDynamicWallpaperProcessorImpl(FoldableDynamicWallpaperThemeParser themeParser,
            FoldableDynamicMediaAnimationController animationController, Context context) {
        this.themeParser = themeParser;
        this.animationController = animationController;
        this.mContext = context;
    }

    @Override
    public void onCreate(int uiMode, boolean isSysUser) {
        if (!isSysUser) {
            isFixedLauncherState = true;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config, boolean isAnimated) {
        LogUtil.i(TAG, "onConfigurationChanged: v = %b, s = %b", isVisible, isAnimated);
        animationController.onConfigurationChanged(config, isAnimated);
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        // A theme change rebuilds the parser's config for the new uiMode before the controller
        // reacts to it.
        themeParser.initWallpaperConfiguration(uiMode);
        animationController.onUiModeChanged(uiMode);
    }

    @Override
    public void onCommand(String action, int column, int row, int pageNumber, Bundle extras, boolean resultRequested) {
        animationController.onCommand(action, column, row, pageNumber, extras, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder, int uiMode) {
        Log.i(TAG, "onSurfaceCreated");
        WallpaperConfig wallpaperConfig = themeParser.getWallpaperConfig();
        // With no parsed config the controller is not given the surface, yet outside the fixed
        // launcher state the sensor and listeners below still start.
        if (wallpaperConfig != null) {
            animationController.onSurfaceCreated(holder, uiMode, wallpaperConfig);
        }
        if (!isFixedLauncherState) {
            animationController.initFoldSensor();
            animationController.initEventListener();
        }
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, boolean isDrawingDisplay, boolean isSizeChange) {
        LogUtil.i(TAG, "onSurfaceChanged: %b, %b, %b, %b",
                isFixedLauncherState, isSizeChange, isVisible, isDrawingDisplay);
        if (isFixedLauncherState) {
            if (isVisible) {
                // In the fixed state isDrawingDisplay is passed on and isSizeChange is ignored.
                animationController.initTargetFrameAndPlay(isDrawingDisplay);
            }
        } else {
            animationController.onSurfaceChanged(isDrawingDisplay, isSizeChange);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible, boolean preview) {
        // Recorded before the null check, so the visibility state stays current even when no
        // controller is present.
        isVisible = visible;
        if (animationController == null) {
            return;
        }
        if (isFixedLauncherState) {
            LogUtil.i(TAG, "isFixedLauncherState onVisibilityChanged: " + visible);
            if (visible) {
                // Only becoming visible triggers playback here; hiding is not forwarded in the
                // fixed state.
                animationController.initTargetFrameAndPlay(preview);
            }
        } else {
            animationController.onVisibilityChanged(visible, preview);
        }
    }

    @Override
    public void reapplyWallpaper(int uiMode) {
        // Order matters: the parser refreshes, then rebuilds its config for the new uiMode, and
        // only then is that config handed to the controller.
        themeParser.freshConfigOnReapplyWallpaper();
        themeParser.initWallpaperConfiguration(uiMode);
        animationController.reapplyWallpaper(themeParser.getWallpaperConfig(), uiMode);
    }

    @Override
    public void onEngineCreate(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void onEngineDestroy() {
        LogUtil.i(TAG, "onEngineDestroy");
        if (animationController != null) {
            animationController.onDestroy();
        }
    }

    @Override
    public void onPowerStateChanged(boolean interactive) {
        animationController.onPowerStateChanged(interactive);
    }

    public void configGLWallpaperView(IWallpaperView wallpaperView) {
        animationController.configGLWallpaperView(wallpaperView);
    }

    public void configGLSurface(Surface surface) {
        animationController.configGLSurface(surface);
    }
}
