/*
 * Adapts the platform wallpaper engine lifecycle to a WallpaperServiceInteractor. Each callback
 * first runs the base Engine behaviour, then logs, then forwards the same arguments to the
 * interactor. The redraw callback is the exception: it only logs. Destruction is reported twice,
 * first to the interactor and then to the owning ThreeDimensionalWallpaperService, which is handed
 * this engine instance.
 */
package com.hihonor.wallpaper.threedimensional;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.LogUtil;

/**
 * ThreeDimensionalEngine
 *
 */
public class ThreeDimensionalEngine extends WallpaperService.Engine {
    private static final String TAG = "ThreeDimensionalEngine";
    private final WallpaperServiceInteractor interactor;

    /**
     * Engine is an inner class of WallpaperService, so the enclosing service instance must be
     * supplied through service.super() before any other statement. The same service is kept for
     * the destroy report.
     */
    public ThreeDimensionalEngine(ThreeDimensionalWallpaperService service, WallpaperServiceInteractor interactor) {
        service.super();
        threeDimensionalWallpaperService = service;
        LogUtil.i(TAG, "ThreeDimensionalEngine init");
        this.interactor = interactor;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        LogUtil.i(TAG, "onEngineCreated");
        interactor.onEngineCreated(surfaceHolder);
    }

    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand: action = %s", action);
        // The interactor sees the command before the base class handles it. The Bundle returned
        // comes only from the base Engine.
        interactor.onCommand(action, x, y, z, extras, resultRequested);
        return super.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        super.onSurfaceCreated(surfaceHolder);
        LogUtil.i(TAG, "onSurfaceCreated %s", surfaceHolder.hashCode());
        interactor.onSurfaceCreated(surfaceHolder);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        super.onSurfaceChanged(surfaceHolder, format, width, height);
        LogUtil.i(TAG, "onSurfaceChanged %s", surfaceHolder.hashCode());
        interactor.onSurfaceChanged(surfaceHolder, format, width, height);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        super.onSurfaceRedrawNeeded(surfaceHolder);
        LogUtil.i(TAG, "onSurfaceRedrawNeeded %s", surfaceHolder.hashCode());
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        LogUtil.i(TAG, "onVisibilityChanged" + visible);

        interactor.onVisibilityChanged(visible);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onEngineDestroyed");
        interactor.onEngineDestroyed();
        // This runs after the interactor has been notified, so the interactor always hears of
        // destruction before the service receives this engine instance.
        threeDimensionalWallpaperService.onEngineDestroyed(this);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
        super.onSurfaceDestroyed(surfaceHolder);
        // Unlike the other surface callbacks, no log line is written here.
        interactor.onSurfaceDestroyed(surfaceHolder);
    }

    private final ThreeDimensionalWallpaperService threeDimensionalWallpaperService;
}
