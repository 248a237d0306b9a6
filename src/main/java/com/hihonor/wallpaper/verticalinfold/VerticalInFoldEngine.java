/*
 * Android wallpaper engine that lets the framework handle each lifecycle callback, logs it, and
 * then passes it on to a WallpaperServiceInteractor. Creation, surface creation and change,
 * visibility changes and commands reach the interactor. Surface redraw and surface destroy are
 * only logged. A waking-up command first raises thread priority through CommonUtils. On
 * destruction the engine notifies the interactor and then its owning service.
 */
package com.hihonor.wallpaper.verticalinfold;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

public class VerticalInFoldEngine extends WallpaperService.Engine {
    private static final String TAG = "VerticalInFoldEngine";

    private final VerticalInFoldWallpaperService wallpaperService;

    private final WallpaperServiceInteractor interactor;

    public VerticalInFoldEngine(VerticalInFoldWallpaperService wallpaperService, WallpaperServiceInteractor interactor) {
        // WallpaperService.Engine is an inner class, so its superclass constructor must be called
        // on the enclosing service instance.
        wallpaperService.super();
        this.wallpaperService = wallpaperService;
        this.interactor = interactor;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        // The framework sets up the engine first, so the interactor receives an already
        // initialized holder.
        super.onCreate(surfaceHolder);
        LogUtil.i(TAG, "onCreate " + surfaceHolder.hashCode());
        interactor.onEngineCreated(surfaceHolder);
    }

    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand action : %s, x : %d, y : %d, z : %d, extras : %s, resultRequested : %b", action, x, y, z, extras, resultRequested);
        // Priority is raised before the interactor sees the command, so any work the interactor
        // starts for waking up runs with the promoted priority.
        if (action.equals("android.wallpaper.wakingup")) {
            CommonUtils.promoteThreadsPriority(true);
        }
        interactor.onCommand(action, x, y, z, extras, resultRequested);
        // The framework's default result is returned, so the interactor's handling never changes
        // what the caller gets back.
        return super.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        super.onSurfaceCreated(holder);
        LogUtil.i(TAG, "onSurfaceCreated " + holder.hashCode());
        interactor.onSurfaceCreated(holder);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.onSurfaceChanged(holder, format, width, height);
        LogUtil.i(TAG, "onSurfaceChanged, width= " + width + " height=" + height + ", " + holder.hashCode());
        interactor.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        super.onSurfaceRedrawNeeded(holder);
        LogUtil.i(TAG, "onSurfaceRedrawNeeded " + holder.hashCode());
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        LogUtil.i(TAG, "onVisibilityChanged visible : %b", visible);
        interactor.onVisibilityChanged(visible);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        super.onSurfaceDestroyed(holder);
        LogUtil.i(TAG, "onSurfaceDestroyed " + holder.hashCode());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // interactor is final and set only in the constructor, so it is null here only if null was
        // passed in.
        if (interactor != null) {
            LogUtil.i(TAG, "onEngineDestroyed");
            interactor.onEngineDestroyed();
        }
        // The service is notified last, after the interactor has finished its own teardown.
        wallpaperService.onEngineDestroyed(this);
    }
}
