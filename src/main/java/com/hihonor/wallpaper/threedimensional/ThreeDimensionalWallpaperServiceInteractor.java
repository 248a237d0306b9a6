/*
 * Adapts engine and service callbacks to the concrete 3D processor and keeps state between them.
 * That state is the last UI mode, whether the surface counts as a small screen, whether engine
 * creation has run, and the last surface size. Surface-created, redraw and visibility calls are
 * dropped with a warning until onEngineCreated has run. Redraws reach the processor only when the
 * surface size differs from the last recorded size. The constructor casts to
 * ThreeDimensionalWallpaperProcessorImpl, so any other ThreeDimensionalProcessor throws
 * ClassCastException there.
 */
package com.hihonor.wallpaper.threedimensional;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

public class ThreeDimensionalWallpaperServiceInteractor implements WallpaperServiceInteractor {
    private static final String TAG = "TDI";
    private ThreeDimensionalWallpaperProcessorImpl wallpaperProcessor;
    /**
     * The last small-screen result. It is set from the surface frame at engine creation and from
     * every surface change, then passed along with power state and visibility.
     */
    private boolean preIsSmallScreen = false;
    /**
     * Set only by onEngineCreated. It gates the surface-created, redraw and visibility callbacks.
     */
    private boolean isHasInitialized = false;
    /**
     * The UI mode from onCreate or the latest onUiModeChanged. It is used when the surface is
     * created and for reapply commands.
     */
    private int currentWallpaperUiMode = 0;
    /**
     * The surface size recorded at creation and at each redraw that changed it. Both values are 0
     * before the first surface.
     */
    private int mLastSurfaceWidth;
    private int mLastSurfaceHeight;

    public ThreeDimensionalWallpaperServiceInteractor(ThreeDimensionalProcessor wallpaperProcessor){
        this.wallpaperProcessor = (ThreeDimensionalWallpaperProcessorImpl) wallpaperProcessor;
    }

    @Override
    public void onCreate(int wallpaperUiMode,boolean isPrimaryUser) {
        currentWallpaperUiMode = wallpaperUiMode;
        wallpaperProcessor.onCreate(wallpaperUiMode,isPrimaryUser);
    }

    @Override
    public void onEngineCreated(SurfaceHolder holder) {
        // If the holder or its frame is null, the flag keeps its previous value, which is false on
        // a new interactor.
        if (null != holder && null != holder.getSurfaceFrame()) {
            preIsSmallScreen = CommonUtils.isSmallScreen(holder.getSurfaceFrame().width(),
                    holder.getSurfaceFrame().height());
        }
        wallpaperProcessor.onEngineCreate(holder);
        isHasInitialized = true;
    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand: action = %s, isSmallScreen: %b", action, preIsSmallScreen);
        // The action must not be null. A reapply first reapplies with the stored UI mode and is
        // then still passed to the processor like any other command.
        if (action.equals("android.wallpaper.reapply")) {
            reapplyWallpaper(currentWallpaperUiMode);
        }
        wallpaperProcessor.onCommand(action, x, y, z, extras, resultRequested);

    }

    @Override
    public void onUiModeChanged(int currentWallpaperUiMode) {
        LogUtil.i(TAG, "onUiModeChanged " + currentWallpaperUiMode);
        this.currentWallpaperUiMode = currentWallpaperUiMode;
        wallpaperProcessor.onUiModeChanged(currentWallpaperUiMode);
    }

    @Override
    public void onAodModeChanged(boolean aodMode) {
        // 3D不需要aod模式
    }

    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {
        // 3D不需要simple模式
    }

    @Override
    public void onPowerStateChanged(boolean powerState) {
        wallpaperProcessor.onPowerStateChanged(powerState,preIsSmallScreen);
    }

    public void reapplyWallpaper(int UiMode) {
        wallpaperProcessor.reapplyWallpaper(UiMode);
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onSurfaceCreated.");
            return;
        }
        LogUtil.i(TAG, "onSurfaceCreated");
        mLastSurfaceWidth = holder.getSurfaceFrame().width();
        mLastSurfaceHeight = holder.getSurfaceFrame().height();
        wallpaperProcessor.onSurfaceCreated(holder,currentWallpaperUiMode);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged format : %d, width : %d, height : %d ", format, width, height);
        // This callback has no initialization gate. The flag follows the new size, and the
        // processor always gets the change.
        boolean mIsSmallScreen = CommonUtils.isSmallScreen(width, height);
        if (mIsSmallScreen != preIsSmallScreen) {
            preIsSmallScreen = mIsSmallScreen;
        }
        wallpaperProcessor.onSurfaceChanged(holder,format,width,height);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onSurfaceRedrawNeeded.");
            return;
        }
        LogUtil.i(TAG, "onSurfaceRedrawNeeded width : %d, height : %d，"
                + " holder.isCreating ： %b, holder.getSurface().isValid : %b",
                holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height(), holder.isCreating(),
                holder.getSurface().isValid());
        // Example: a surface created at 1080x2400 that is redrawn at the same size is skipped.
        // After a resize to 2400x1080, the new size is stored and the processor redraws.
        if (mLastSurfaceHeight != holder.getSurfaceFrame().height()
                || mLastSurfaceWidth != holder.getSurfaceFrame().width()) {
            mLastSurfaceWidth = holder.getSurfaceFrame().width();
            mLastSurfaceHeight = holder.getSurfaceFrame().height();
            wallpaperProcessor.onSurfaceRedrawNeeded(holder);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onVisibilityChanged. %b", visible);
            return;
        }
        LogUtil.i(TAG, "onVisibilityChanged : %b, mIsSmallScreen : %b ", visible, preIsSmallScreen);
        wallpaperProcessor.onVisibilityChanged(visible,preIsSmallScreen);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Before initialization this only logs a warning, and the change is still forwarded.
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onConfigurationChanged.");
        }
        // The check uses the configuration's dp dimensions, not the surface pixels. The result is
        // passed on, but preIsSmallScreen is not updated from it.
        boolean currConfig = CommonUtils.isSmallScreen(newConfig.screenWidthDp, newConfig.screenHeightDp);
        LogUtil.i(TAG, "onConfigurationChanged %b,  %b", currConfig, preIsSmallScreen);
        wallpaperProcessor.onConfigurationChanged(currConfig);
    }

    @Override
    public void onEngineDestroyed() {
        // Teardown calls skip the initialization check and reach the processor whenever it is set.
        if (null != wallpaperProcessor) {
            wallpaperProcessor.onEngineDestroy();
        }
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        if (null != wallpaperProcessor) {
            wallpaperProcessor.onSurfaceDestroyed(holder);
        }
    }

    @Override
    public void onDestroy() {
        if (null != wallpaperProcessor) {
            wallpaperProcessor.onDestroy();
        }
    }
}
