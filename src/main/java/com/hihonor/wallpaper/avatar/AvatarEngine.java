/*
 * Wallpaper engine that hands each lifecycle event and command it receives to a Control, which
 * does the playback work. The constructor resets the controller's play state and registers itself
 * with it. When GL rendering is allowed, it also gives the controller a view that draws into this
 * engine's own surface holder. onCommand forwards to the controller and then returns the
 * platform's default result.
 */
package com.hihonor.wallpaper.avatar;

import android.os.Build;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.avatar.opengl.AvatarView;
import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;

public class AvatarEngine extends WallpaperService.Engine {
    private static final String TAG = "AvatarEngine";

    private Control controller;
    private IWallpaperView wallpaperView;

    /**
     * Play parameters are reset before the engine is registered. When canUseGLSurface is false,
     * configGLWallpaperView is never called.
     */
    public AvatarEngine(AvatarWallpaperService wallpaperService, Control controller, boolean canUseGLSurface) {
        wallpaperService.super();
        this.controller = controller;
        controller.initPlayParameter();
        controller.setEngine(this);
        if (canUseGLSurface) {
            wallpaperView = new WallpaperView();
            controller.configGLWallpaperView(wallpaperView);
        }
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        LogUtil.i(TAG, "onCreate: ");
    }

    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        if (controller != null) {
            controller.onCommand(action, x, y, z, extras, resultRequested);
        }
        return super.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        super.onSurfaceCreated(surfaceHolder);
        LogUtil.i(TAG, "onSurfaceCreated: ");
        // Wallpaper flags are queried only on API level 34 and above, and they reach the
        // controller before its onSurfaceCreated runs. Later changes arrive through
        // onWallpaperFlagsChanged.
        if (Build.VERSION.SDK_INT >= 34) {
            int wallpaperFlags = getWallpaperFlags();
            if (controller != null){
                controller.setWallpaperFlags(wallpaperFlags);
            }
        }
        if (controller != null) {
            controller.onSurfaceCreated(surfaceHolder);
        }
        
    }

    @Override
    public void onWallpaperFlagsChanged(int wallpaperFlags) {
        if (controller != null) {
            controller.setWallpaperFlags(wallpaperFlags);
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        super.onSurfaceChanged(surfaceHolder, format, width, height);
        if (controller != null) {
            controller.onSurfaceChanged(surfaceHolder, format, width, height);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (controller != null) {
            controller.onVisibilityChanged(visible);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (controller != null) {
            controller.onEngineDestroyed();
        }
    }

    /**
     * Overrides getHolder so the view's drawing uses the engine's surface holder.
     */
    private class WallpaperView extends AvatarView {
        WallpaperView() {
            super(GlobalContext.getContext(), controller);
            LogUtil.i(TAG, "initWallpaperView");
        }

        @Override
        public SurfaceHolder getHolder() {
            return AvatarEngine.this.getSurfaceHolder();
        }
    }
}
