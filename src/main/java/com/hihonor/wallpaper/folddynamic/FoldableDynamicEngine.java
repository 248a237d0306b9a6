/*
 * Adapts the platform wallpaper engine lifecycle to the shared interactor. Creation, surface,
 * visibility and destroy callbacks run the base engine first, then forward to the interactor;
 * onCommand forwards before calling the base engine, and redraw requests are only logged. When
 * useOpenGL is set, the constructor builds an inner view that draws into this engine's surface and
 * hands it to the interactor. On destruction the interactor is told first, then the owning
 * service.
 */
package com.hihonor.wallpaper.folddynamic;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.openGL.view.AnimateSurfaceView;
import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;

public class FoldableDynamicEngine extends WallpaperService.Engine {

    private static final String TAG = FoldableDynamicEngine.class.getSimpleName();
    private final FoldableDynamicWallpaperServiceInteractor interactor;
    private final FoldableDynamicWallpaperService service;
    private boolean useOpenGL = false;
    private IWallpaperView wallpaperView;

    public FoldableDynamicEngine(FoldableDynamicWallpaperService service, FoldableDynamicWallpaperServiceInteractor interactor, boolean useOpenGL) {
        // Engine is an inner class of WallpaperService, so its constructor must be called through
        // the outer service instance.
        service.super();
        this.useOpenGL = useOpenGL;
        LogUtil.i(TAG, "FoldableDynamicEngine ini: %b", useOpenGL);
        this.interactor = interactor;
        this.service = service;
        if (this.useOpenGL) {
            // Built in the constructor, so the view exists before onCreate or onSurfaceCreated
            // reach the interactor.
            wallpaperView = new WallpaperView();
            interactor.configGLWallpaperView(wallpaperView);
        }
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        LogUtil.i(TAG, "onEngineCreated");
        final SurfaceHolder holder = surfaceHolder;
        interactor.onEngineCreated(holder);

    }

    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
            boolean resultRequested) {
        LogUtil.i(TAG, "onCommand: action = %s", action);
        interactor.onCommand(action, x, y, z, extras, resultRequested);
        // The interactor is called only for its effects; the returned Bundle is whatever the base
        // engine gives.
        return super.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        super.onSurfaceCreated(holder);
        LogUtil.i(TAG, "onSurfaceCreated %s", holder.hashCode());
        interactor.onSurfaceCreated(holder);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        super.onSurfaceChanged(holder, format, width, height);
        LogUtil.i(TAG, "onSurfaceChanged %s", holder.hashCode());
        interactor.onSurfaceChanged(holder, format, width, height);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        super.onSurfaceRedrawNeeded(holder);
        LogUtil.i(TAG, "onSurfaceRedrawNeeded %s", holder.hashCode());
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        LogUtil.i(TAG, "onVisibilityChanged");
        interactor.onVisibilityChanged(visible);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "onEngineDestroyed");
        interactor.onEngineDestroyed();
        // Passing this lets the service clear its field only when that field still refers to this
        // engine.
        service.onEngineDestroyed(this);
    }

    private class WallpaperView extends AnimateSurfaceView {
        public WallpaperView() {
            super(GlobalContext.getContext(), FoldableDynamicEngine.this.interactor);
            LogUtil.i(TAG, "initWallpaperView");
        }

        @Override
        public SurfaceHolder getHolder() {
            // Returns the engine's surface holder rather than the view's own, so GL rendering
            // targets the wallpaper surface.
            return FoldableDynamicEngine.this.getSurfaceHolder();
        }
    }
}
