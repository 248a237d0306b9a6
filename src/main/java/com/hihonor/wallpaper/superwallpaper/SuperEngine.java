/*
 * Wallpaper engine that logs framework callbacks and forwards engine creation, commands, surface
 * creation and change, visibility and destruction to a WallpaperServiceInteractor. Redraw and
 * surface-destroyed callbacks are only logged. Each override calls the superclass first, except
 * onCommand, which forwards to the interactor before returning the superclass result. On destroy
 * it notifies the interactor, when one is set, and then the owning SuperWallpaperService.
 */
package com.hihonor.wallpaper.superwallpaper;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

/**
 * SuperEngine extends WallpaperService.Engine and forwards the engine callbacks to the interactor.
 */
public class SuperEngine extends WallpaperService.Engine {
    private static final String TAG = "SuperEngine";

    private final SuperWallpaperService service;

    private final WallpaperServiceInteractor interactor;

    /**
     * SuperEngine
     *
     * @param service Superwallpaper service, extended from WallpaperService
     * @param interactor The class which receives state changes from engine
     */
    public SuperEngine(SuperWallpaperService service, WallpaperServiceInteractor interactor) {
        // WallpaperService.Engine is a non-static inner class, so its constructor needs this
        // qualified super call with the service as the enclosing instance.
        service.super();
        this.service = service;
        this.interactor = interactor;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        // The holder's hashCode is logged so that callbacks for different surface holders can be
        // told apart in the logs.
        LogUtil.i(TAG, "onCreate " + surfaceHolder.hashCode());
        interactor.onEngineCreated(surfaceHolder);
    }

    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand action : %s, x : %d, y : %d, z : %d, extras : %s, resultRequested : %b",
            action, x, y, z, extras, resultRequested);
        // Raise the thread priority when the device is waking up.
        if (action.equals("android.wallpaper.wakingup")) {
            CommonUtils.promoteThreadsPriority(true);
        }
        // The interactor sees every command, including the waking-up one after the priority
        // change, and the Bundle returned comes from the superclass, not the interactor.
        interactor.onCommand(action, x, y, z, extras, resultRequested);
        return super.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        super.onSurfaceCreated(surfaceHolder);
        LogUtil.i(TAG, "onSurfaceCreated " + surfaceHolder.hashCode());
        interactor.onSurfaceCreated(surfaceHolder);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        super.onSurfaceChanged(surfaceHolder, format, width, height);
        LogUtil.i(TAG, "onSurfaceChanged, width= " + width + " height=" + height + ", "
                + surfaceHolder.hashCode());
        interactor.onSurfaceChanged(surfaceHolder, format, width, height);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        super.onSurfaceRedrawNeeded(surfaceHolder);
        LogUtil.i(TAG, "onSurfaceRedrawNeeded " + surfaceHolder.hashCode());
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        LogUtil.i(TAG, "onVisibilityChanged visible : %b", visible);
        interactor.onVisibilityChanged(visible);
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
        super.onSurfaceDestroyed(surfaceHolder);
        LogUtil.i(TAG, "onSurfaceDestroyed " + surfaceHolder.hashCode());

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the interactor call is guarded; the service is told about this engine's destruction
        // in every case, after the interactor.
        if (interactor != null) {
            LogUtil.i(TAG, "onEngineDestroyed");
            interactor.onEngineDestroyed();
        }
        service.onEngineDestroyed(this);
    }
}
