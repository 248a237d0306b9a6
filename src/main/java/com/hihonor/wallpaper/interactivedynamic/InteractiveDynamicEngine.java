/*
 * Wallpaper engine that hands each framework callback (creation, surface lifecycle, visibility,
 * commands, touches and destruction) to an interactor, and keeps no state beyond the service and
 * interactor it was built with. The create, surface, visibility and destroy callbacks run the
 * superclass handler first, then log, then forward. Touch events reach the interactor only while
 * the engine is visible, with one exception for a cancel. On destroy the engine tells the
 * interactor first and the service second.
 */
package com.hihonor.wallpaper.interactivedynamic;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.utils.LogUtil;

public class InteractiveDynamicEngine extends WallpaperService.Engine {
    private static final String TAG = InteractiveDynamicEngine.class.getSimpleName();

    private final InteractiveDynamicWallpaperService mService;
    private final InteractiveDynamicWallpaperServiceInteractor mInteractor;

    public InteractiveDynamicEngine(
            InteractiveDynamicWallpaperService service,
            InteractiveDynamicWallpaperServiceInteractor interactor) {
        // Engine is an inner class of WallpaperService, so its constructor needs an enclosing
        // service instance, and this qualified super call supplies it.
        service.super();
        LogUtil.i(TAG, "InteractiveDynamicEngine create");
        mService = service;
        mInteractor = interactor;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        LogUtil.i(TAG, "WallpaperEngine.onCreate."
                + "isPreview." + isPreview() + " | "+ hashCode());
        mInteractor.onEngineCreated(surfaceHolder);
    }

    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG,
                "onCommand action : %s, x : %d, y : %d, z : %d, extras : %s, resultRequested : %b",
                action, x, y, z, extras, resultRequested
        );
        mInteractor.onCommand(action, x, y, z, extras, resultRequested);
        // The interactor is told before the superclass runs, and the caller gets the superclass
        // result, so nothing the interactor does changes the returned Bundle.
        return super.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // A visible engine passes on every event, null included. Once the engine is hidden, only a
        // non-null ACTION_CANCEL gets through, so a gesture that was in progress can still be
        // closed.
        if (isVisible()) {
            mInteractor.onTouchEvent(event);
        } else if (event != null && event.getAction() == MotionEvent.ACTION_CANCEL) {
            // 收到 onVisibilityChanged false ， 需要重置触摸状态
            mInteractor.onTouchEvent(event);
        }
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        super.onSurfaceCreated(surfaceHolder);
        LogUtil.i(TAG, "WallpaperEngine.onSurfaceCreated."
                + surfaceHolder.getSurface() + " | " + hashCode());
        mInteractor.onSurfaceCreated(surfaceHolder);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.onSurfaceChanged(holder, format, width, height);
        LogUtil.i(TAG, "WallpaperEngine.onSurfaceChanged:" + width + "X" + height);
        mInteractor.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        super.onSurfaceRedrawNeeded(holder);
        LogUtil.i(TAG, "WallpaperEngine.onSurfaceRedrawNeeded " + " | " + hashCode());
        mInteractor.onSurfaceRedrawNeeded(holder);

    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        super.onSurfaceDestroyed(holder);
        LogUtil.i(TAG, "WallpaperEngine.onSurfaceDestroyed " + " | " + hashCode());
        mInteractor.onSurfaceDestroyed(holder);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // The surface holder's isCreating flag is only logged here; the interactor receives just
        // the visible flag.
        LogUtil.i(TAG, "WallpaperEngine.onVisibilityChanged."
                + visible
                + " isCreating." + getSurfaceHolder().isCreating()
                + " | " + hashCode());
        mInteractor.onVisibilityChanged(visible);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "WallpaperEngine.onDestroy");
        // The service clears its fields only when this engine is the one it holds. Destroying a
        // preview engine created while a live engine runs therefore leaves the live engine's
        // references in place.
        mInteractor.onEngineDestroyed();
        mService.onEngineDestroyed(this);
    }
}
