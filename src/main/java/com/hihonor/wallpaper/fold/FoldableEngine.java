/*
 * Wallpaper engine for foldable devices that logs each lifecycle event and forwards it to a
 * FoldableWallpaperServiceInteractor. When OpenGL is requested, it builds an inner
 * AnimateSurfaceView that draws into the engine's own surface holder and hands that view to the
 * interactor. On vertical inward-fold devices, it turns on fixed-size surfaces by reflection and
 * pins the surface to a set size before forwarding surface creation. On destroy, it notifies the
 * interactor first and then the owning service.
 */
package com.hihonor.wallpaper.fold;

import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.base.openGL.view.AnimateSurfaceView;
import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;

import java.lang.reflect.Method;

public class FoldableEngine extends WallpaperService.Engine {
    private static final String TAG = FoldableEngine.class.getSimpleName();
    /**
     * Fixed surface size, applied only on vertical inward-fold devices in onSurfaceCreated.
     */
    private final int VERTICAL_INFOLD_DEVICE_BIG_SCREEN_WIDTH = 1080;
    private final int VERTICAL_INFOLD_DEVICE_BIG_SCREEN_HEIGHT = 2520;

    private FoldableWallpaperServiceInteractor interactor;

    private final FoldableWallpaperService foldableWallpaperService;

    /**
     * Stays null unless useOpenGL was true; volatile, so the write in the constructor is seen by
     * any thread that later reads the field.
     */
    private volatile IWallpaperView wallpaperView;


    public FoldableEngine(
            FoldableWallpaperService foldableWallpaperService,
            WallpaperServiceInteractor interactor, boolean useOpenGL) {
        foldableWallpaperService.super();
        LogUtil.i(TAG, "FoldableEngine init, useOpenGL = %b", useOpenGL);
        // The field must be set before WallpaperView is built, since that constructor reads
        // FoldableEngine.this.interactor; the cast throws ClassCastException for any other
        // interactor type.
        this.interactor = (FoldableWallpaperServiceInteractor) interactor;
        this.foldableWallpaperService = foldableWallpaperService;
        if (useOpenGL) {
            wallpaperView = new WallpaperView();
            interactor.configGLWallpaperView(wallpaperView);
        }
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        LogUtil.i(TAG, "onEngineCreated");
        interactor.onEngineCreated(surfaceHolder);
    }

    @Override
    public Bundle onCommand(String action, int x, int y, int z, Bundle extras,
            boolean resultRequested) {
        LogUtil.i(TAG, "onCommand: action = %s", action);
        // Thread priority is raised before the interactor sees the waking-up command.
        if (action.equals("android.wallpaper.wakingup")) {
            CommonUtils.promoteThreadsPriority(true);
        }
        interactor.onCommand(action, x, y, z, extras, resultRequested);
        return super.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        super.onSurfaceCreated(surfaceHolder);
        if (CommonUtils.isVerticalInwardFoldDevice()) {
            try {
                // setFixedSizeAllowed is looked up by reflection on WallpaperService.Engine and
                // enabled before setFixedSize; any failure, including a missing method, is only
                // logged, and surface creation still reaches the interactor.
                Class<?> windowClass = Class.forName("android.service.wallpaper.WallpaperService$Engine");
                Method setFixedSizeAllowed = windowClass.getMethod("setFixedSizeAllowed", boolean.class);
                setFixedSizeAllowed.invoke(this, true);
                surfaceHolder.setFixedSize(VERTICAL_INFOLD_DEVICE_BIG_SCREEN_WIDTH,
                        VERTICAL_INFOLD_DEVICE_BIG_SCREEN_HEIGHT);
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }
        LogUtil.i(TAG, "FoldableEngine onSurfaceCreated %s", surfaceHolder.hashCode());
        interactor.onSurfaceCreated(surfaceHolder);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int surfaceWidth,
            int surfaceHeight) {
        super.onSurfaceChanged(surfaceHolder, format, surfaceWidth, surfaceHeight);
        LogUtil.i(TAG, "FoldableEngine onSurfaceChanged %s", surfaceHolder.hashCode());
        interactor.onSurfaceChanged(surfaceHolder, format, surfaceWidth, surfaceHeight);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        super.onSurfaceRedrawNeeded(surfaceHolder);
        LogUtil.i(TAG, "FoldableEngine onSurfaceRedrawNeeded %s", surfaceHolder.hashCode());
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        LogUtil.i(TAG, "FoldableEngine onVisibilityChanged");
        interactor.onVisibilityChanged(visible);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.i(TAG, "FoldableEngine onEngineDestroyed");
        // The interactor is told first, then the service receives this instance.
        interactor.onEngineDestroyed();
        foldableWallpaperService.onEngineDestroyed(this);
    }

    private class WallpaperView extends AnimateSurfaceView {

        public WallpaperView() {
            super(GlobalContext.getContext(), FoldableEngine.this.interactor);
            LogUtil.i(TAG, "initWallpaperView");
        }

        @Override
        public SurfaceHolder getHolder() {
            // Returns the engine's holder rather than one of the view's own, so the GL view
            // renders into the wallpaper surface.
            return FoldableEngine.this.getSurfaceHolder();
        }
    }



}
