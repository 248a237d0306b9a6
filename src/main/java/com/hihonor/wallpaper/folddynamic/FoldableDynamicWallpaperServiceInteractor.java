/*
 * Relays wallpaper lifecycle callbacks to a FoldableDynamicWallpaperProcessorImpl and keeps a
 * small amount of state of its own: an init flag, the current UI mode, the last small-screen state
 * and the last surface size. Surface creation, redraw and visibility callbacks are dropped until
 * onEngineCreated sets the init flag. The UI mode stored by onCreate or onUiModeChanged is reused
 * when the surface is created and when a reapply command arrives. The small-screen state is
 * sampled at engine creation, then compared in onSurfaceChanged to tell the processor whether the
 * fold state flipped.
 */
package com.hihonor.wallpaper.folddynamic;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.base.openGL.view.IGLSurface;
import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

public class FoldableDynamicWallpaperServiceInteractor implements WallpaperServiceInteractor, IGLSurface {
    private static final String TAG = "FDI";

    private static final float SMALL_SCREEN_THRESHOLD = 1.33333f;
    /**
     * Last small-screen state seen; set in onEngineCreated, updated only in onSurfaceChanged, and
     * passed unchanged to the processor by onVisibilityChanged.
     */
    private boolean preIsSmallScreen = false;

    private FoldableDynamicWallpaperProcessorImpl wallpaperProcessor;

    /**
     * Becomes true only after the processor has received the engine's surface holder;
     * onSurfaceCreated, onSurfaceRedrawNeeded and onVisibilityChanged return early while it is
     * false.
     */
    private boolean isHasInitialized = false;
    /**
     * Starts undefined and is overwritten by onCreate and onUiModeChanged; read by the reapply
     * command and onSurfaceCreated.
     */
    private int currentWallpaperUiMode = Configuration.UI_MODE_NIGHT_UNDEFINED;

    public FoldableDynamicWallpaperServiceInteractor(FoldableDynamicProcessor processor) {
        // The cast requires the processor to be a FoldableDynamicWallpaperProcessorImpl; any other
        // FoldableDynamicProcessor throws ClassCastException here.
        this.wallpaperProcessor = (FoldableDynamicWallpaperProcessorImpl) processor;
    }

    @Override
    public void onCreate(int uiMode, boolean doorOpen) {
        currentWallpaperUiMode = uiMode;
        wallpaperProcessor.onCreate(uiMode, doorOpen);
    }

    @Override
    public void onEngineCreated(SurfaceHolder surfaceHolder) {
        // Gives onSurfaceChanged a baseline, so its first call reports a change only if the fold
        // state differs from engine creation.
        preIsSmallScreen = CommonUtils.isSmallScreen();
        LogUtil.i(TAG, "engine created, isSmallScreen: " + preIsSmallScreen);
        wallpaperProcessor.onEngineCreate(surfaceHolder);
        // Set after the processor call, so surface callbacks are forwarded only once the processor
        // has its holder.
        isHasInitialized = true;
    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand: action = %s, isSmallScreen: %b", action, preIsSmallScreen);

        // A reapply runs with the stored UI mode before the processor also receives the same
        // command; a null action throws here.
        if (action.equals("android.wallpaper.reapply")) {
            reapplyWallpaper(currentWallpaperUiMode);
        }
        wallpaperProcessor.onCommand(action, x, y, z, extras, resultRequested);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPowerStateChanged(boolean powerSave) {
        wallpaperProcessor.onPowerStateChanged(powerSave);
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        LogUtil.i(TAG, "onUiModeChanged " + uiMode);
        // Stored before forwarding so a later onSurfaceCreated or reapply uses the new mode.
        currentWallpaperUiMode = uiMode;
        wallpaperProcessor.onUiModeChanged(uiMode);
    }

    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {

    }

    /**
     * 重新应用壁纸
     *
     * @param uiMode 明暗模式
     */
    public void reapplyWallpaper(int uiMode) {
        wallpaperProcessor.reapplyWallpaper(uiMode);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onSurfaceCreated.");
            return;
        }
        LogUtil.i(TAG, "onSurfaceCreated");
        // Seeds the size check in onSurfaceRedrawNeeded, which skips redraws whose frame size
        // still matches.
        mLastSurfaceWidth = surfaceHolder.getSurfaceFrame().width();
        mLastSurfaceHeight = surfaceHolder.getSurfaceFrame().height();
        wallpaperProcessor.onSurfaceCreated(surfaceHolder, currentWallpaperUiMode);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged format : %d, width : %d, height : %d ", format, width, height);
        boolean isSmallScreen = CommonUtils.isSmallScreen();
        LogUtil.i(TAG, "isSmallScreen: " + isSmallScreen);
        // The third argument is true only when the state flipped since the last check; e.g. folded
        // at creation and unfolded now passes (true, true), then later calls pass (true, false).
        if (isSmallScreen != preIsSmallScreen) {
            preIsSmallScreen = isSmallScreen;
            wallpaperProcessor.onSurfaceChanged(surfaceHolder, isSmallScreen, true);
        } else {
            wallpaperProcessor.onSurfaceChanged(surfaceHolder, preIsSmallScreen, false);
        }
    }


    @Override
    public void onAodModeChanged(boolean aodEnabled) {
    }

    private int mLastSurfaceWidth;
    private int mLastSurfaceHeight;

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onSurfaceRedrawNeeded.");
            return;
        }
        LogUtil.i(TAG, "onSurfaceRedrawNeeded width : %d, height : %d，" +
                        " holder.isCreating ： %b, holder.getSurface().isValid : %b",
                surfaceHolder.getSurfaceFrame().width(),
                surfaceHolder.getSurfaceFrame().height(),
                surfaceHolder.isCreating(),
                surfaceHolder.getSurface().isValid());

        // Unchanged size, e.g. 1080x2400 at creation and again here, means the processor is not
        // asked to redraw.
        if (mLastSurfaceHeight == surfaceHolder.getSurfaceFrame().height()
                && mLastSurfaceWidth == surfaceHolder.getSurfaceFrame().width()) {
            return;
        }
        mLastSurfaceWidth = surfaceHolder.getSurfaceFrame().width();
        mLastSurfaceHeight = surfaceHolder.getSurfaceFrame().height();

        wallpaperProcessor.onSurfaceRedrawNeeded(surfaceHolder);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onVisibilityChanged. %b", isVisible);
            return;
        }
        LogUtil.i(TAG, "onVisibilityChanged : %b, mIsSmallScreen : %b ", isVisible, preIsSmallScreen);
        wallpaperProcessor.onVisibilityChanged(isVisible, preIsSmallScreen);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onConfigurationChanged.");
        }
        boolean isSmallScreen = CommonUtils.isSmallScreen();
        LogUtil.i(TAG, "onConfigurationChanged %b,  %b", isSmallScreen, preIsSmallScreen);
        wallpaperProcessor.onConfigurationChanged(configuration, isSmallScreen);
    }

    @Override
    public void onEngineDestroyed() {
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onEngineDestroy();
        }
    }

    @Override
    public void configGLWallpaperView(IWallpaperView view) {
        wallpaperProcessor.configGLWallpaperView(view);
    }

    @Override
    public void configGlSurface(Surface surface) {
        wallpaperProcessor.configGLSurface(surface);
    }
}
