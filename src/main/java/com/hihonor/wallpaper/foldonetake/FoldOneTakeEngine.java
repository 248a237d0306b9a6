/*
 * WallpaperService engine that relays each lifecycle callback to a FoldOneTakeController. Each
 * callback first runs the framework implementation, except onCommand, which notifies the
 * controller before calling super. With OpenGL enabled, the constructor builds an inner
 * AnimateSurfaceView bound to the engine's own surface holder and hands it to the controller
 * before any lifecycle callback arrives.
 */
package com.hihonor.wallpaper.foldonetake;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.openGL.view.AnimateSurfaceView;
import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;

public class FoldOneTakeEngine extends WallpaperService.Engine {

    private static final String TAG = "FoldOneTakeEngine";

    private IWallpaperView wallpaperView;
    private FoldOneTakeController controller;
    private boolean useOpenGL = false;

    public FoldOneTakeEngine(FoldOneTakeController controller,
                             FoldOneTakeService foldOneTakeService, boolean useOpenGL) {
        // The engine is an inner class of WallpaperService, so its superclass constructor must be
        // called on the owning service instance.
        foldOneTakeService.super();
        this.controller = controller;
        this.useOpenGL = useOpenGL;
        if (useOpenGL) {
            wallpaperView = new WallpaperView();
            // Given to the controller during construction, so the view exists before onCreate and
            // the surface callbacks.
            controller.configGLWallpaperView(wallpaperView);
        }
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        LogUtil.i(TAG, "onEngineCreate");
        if(controller != null) {
            controller.onEngineCreate(surfaceHolder);
        }
    }

    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        if(controller != null) {
            controller.onCommand(action, x, y, z, extras, resultRequested);
        }
        // The controller's handling has no effect on the returned Bundle, which always comes from
        // the framework implementation.
        return super.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        super.onSurfaceCreated(holder);
        if(controller != null) {
            controller.onSurfaceCreated(holder);
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.onSurfaceChanged(holder, format, width, height);
        if(controller != null) {
            controller.onSurfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        super.onSurfaceRedrawNeeded(holder);
        if(controller != null) {
            controller.onSurfaceRedrawNeeded(holder);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if(controller != null) {
            controller.onVisibilityChanged(visible);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(controller != null) {
            controller.onEngineDestroyed();
        }
    }

    private class WallpaperView extends AnimateSurfaceView {

        public WallpaperView() {
            super(GlobalContext.getContext(), FoldOneTakeEngine.this.controller);
            LogUtil.i(TAG, "initWallpaperView");
        }

        @Override
        public SurfaceHolder getHolder() {
            // Returns the engine's surface holder instead of the view's own, so the GL view
            // renders into the wallpaper surface.
            return FoldOneTakeEngine.this.getSurfaceHolder();
        }
    }
}
