/*
 * A wallpaper engine that holds no state of its own beyond the interactor and the owning service
 * it was built with. Each lifecycle callback runs the superclass first and then the interactor.
 * The exception is onCommand, which lets the interactor act before returning the superclass
 * result. On destroy the service is told last, even when there is no interactor.
 */
package com.hihonor.wallpaper.interaction;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.utils.LogUtil;

/**
 * Forwards surface, visibility, command, flag and destroy callbacks to the interactor. With a null
 * interactor only the superclass behaviour remains.
 */
public class InteractionWallpaperEngine extends WallpaperService.Engine {
    private static final String TAG = "InteractionWallpaperEngine";

    private final InteractionWallpaperInteractor mInteractor;

    private final InteractionWallpaperService mService;

    public InteractionWallpaperEngine(InteractionWallpaperService wallpaperService, InteractionWallpaperInteractor interactor) {
        // Engine is an inner class of WallpaperService, so its constructor must be invoked on the
        // enclosing service instance.
        wallpaperService.super();
        mInteractor = interactor;
        mService = wallpaperService;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        LogUtil.i(TAG, "onCreateEngine");
        super.onCreate(surfaceHolder);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceCreated");
        super.onSurfaceCreated(holder);
        if (mInteractor != null) {
            mInteractor.onSurfaceCreated(holder);
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged");
        super.onSurfaceChanged(holder, format, width, height);
        if (mInteractor != null) {
            mInteractor.onSurfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        LogUtil.i(TAG, "onVisibilityChanged: " + visible);
        super.onVisibilityChanged(visible);
        if (mInteractor != null) {
            mInteractor.onVisibilityChanged(visible);
        }
    }

    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand action:" + action + " x:" + x + " y:" + y + " z:" + z);
        if (mInteractor != null) {
            mInteractor.onCommand(action, x, y, z, extras, resultRequested);
        }
        return super.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        super.onDestroy();
        if (mInteractor != null) {
            mInteractor.onEngineDestroyed();
        }
        // mService is not null-checked, so the engine must be constructed with a real service.
        mService.onEngineDestroyed(this);
    }

    @Override
    public void onWallpaperFlagsChanged(int which) {
        LogUtil.i(TAG, "onWallpaperFlagsChanged which:" + which);
        if (mInteractor != null) {
            mInteractor.setWallpaperFlags(which);
        }
    }
}
