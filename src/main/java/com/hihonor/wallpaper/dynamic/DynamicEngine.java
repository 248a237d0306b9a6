/*
 * Adapts the platform wallpaper engine lifecycle to a dynamic-wallpaper interactor. Each callback
 * first runs the base engine behaviour and logs, then forwards the event (creation, commands,
 * surface creation and resize, visibility, preview state) to the interactor. Redraw-needed and
 * surface-destroyed events are only logged. On destroy the interactor is told before the owning
 * service, which receives this engine instance.
 */
package com.hihonor.wallpaper.dynamic;

import android.app.WallpaperManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

/**
 * 动态壁纸Engine
 *
 */

public class DynamicEngine extends WallpaperService.Engine {
    private static final String TAG = DynamicEngine.class.getSimpleName();
    private final DynamicWallpaperService service;
    private final DynamicWallpaperServiceInteractor interactor;

    public DynamicEngine(DynamicWallpaperService service, WallpaperServiceInteractor interactor) {
        // Engine is an inner class of WallpaperService, so the enclosing service instance must be
        // supplied to the superclass constructor.
        service.super();
        this.service = service;
        // The interactor must actually be a DynamicWallpaperServiceInteractor; any other
        // implementation makes this cast throw ClassCastException during construction.
        this.interactor = (DynamicWallpaperServiceInteractor) interactor;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        //根据场景输出入参信息
        super.onCreate(surfaceHolder);
        LogUtil.i(TAG, "onCreate " + surfaceHolder.hashCode());
        interactor.onEngineCreated(surfaceHolder);
    }

    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle bundle, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand action : %s, x : %d, y : %d, z : %d, extras : %s, resultRequested : %b",
                action, x, y, z, bundle, resultRequested);
        // The action is compared by calling equals on it, so it must not be null. Waking up raises
        // thread priority before the interactor sees the command.
        if (action.equals(WallpaperManager.COMMAND_WAKING_UP)) {
            // 系统事件优先级提升
            CommonUtils.promoteThreadsPriority(true);
        }
        interactor.onCommand(action, x, y, z, bundle, resultRequested);
        // The interactor's handling does not change the result; whatever the base engine returns
        // goes back to the system.
        return super.onCommand(action, x, y, z, bundle, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        super.onSurfaceCreated(surfaceHolder);
        LogUtil.i(TAG, "onSurfaceCreated " + surfaceHolder.hashCode());
        interactor.onSurfaceCreated(surfaceHolder);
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
    public boolean isPreview() {
        boolean isPreview = super.isPreview();
        // Every query of the preview flag also pushes the current value to the interactor, so
        // calling isPreview has a side effect.
        interactor.isPreview(isPreview);
        return isPreview;
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        super.onSurfaceDestroyed(holder);
        LogUtil.i(TAG, "onSurfaceDestroyed " + holder.hashCode());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interactor teardown runs first, then the service is handed this engine instance.
        interactor.onEngineDestroyed();
        service.onEngineDestroyed(this);
    }
}
