/*
 * Forwards wallpaper service and engine lifecycle events to one
 * InteractiveDynamicWallpaperProcessorImpl, and keeps a little state of its own. It remembers the
 * last UI mode so that surface creation and the reapply command can pass it on. It also tracks
 * whether the surface counts as small, taken from the engine's surface frame and from each surface
 * change, and passes that with power and visibility events. A flag that onEngineCreated sets gates
 * surface creation, redraw and visibility events, which are dropped with a warning until then.
 * Touch events are logged only when their action differs from the previous one.
 */
package com.hihonor.wallpaper.interactivedynamic;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

/**
 * 动效事件 监听入口， 管理 Renderer 的生命周期
 */

public class InteractiveDynamicWallpaperServiceInteractor implements WallpaperServiceInteractor {
    private static final String TAG = InteractiveDynamicWallpaperServiceInteractor.class.getSimpleName();
    private static final String REAPPLY_WALLPAPER_ACTION = "android.wallpaper.reapply";

    /**
     * The constructor downcasts the interface to this implementation, so any other
     * InteractiveDynamicProcessor implementation throws ClassCastException at construction. The
     * engine, surface, command and touch callbacks use it without a null check, so they need it to
     * be non-null.
     */
    private final InteractiveDynamicWallpaperProcessorImpl wallpaperProcessor;


    /**
     * Result of CommonUtils.isSmallScreen for the last measured surface, in pixels. It is set in
     * onEngineCreated and onSurfaceChanged and read by the power and visibility events.
     */
    private boolean isPreSmallScreen = false;
    /**
     * Set only in onEngineCreated. While it is false, onSurfaceCreated, onSurfaceRedrawNeeded and
     * onVisibilityChanged return early.
     */
    private boolean isHasInitialized= false;

    public InteractiveDynamicWallpaperServiceInteractor(InteractiveDynamicProcessor wallpaperProcessor) {
        this.wallpaperProcessor = (InteractiveDynamicWallpaperProcessorImpl) wallpaperProcessor;
    }

    /**
     * Last UI mode seen by onCreate or onUiModeChanged, and 0 until one of them runs.
     * onSurfaceCreated and the reapply command both read it.
     */
    private int currentWallpaperUiMode = 0;

    /**
     * Starts at -1, which is not a MotionEvent action, so the first touch is always logged.
     */
    private int lastAction = -1;
    /**
     * 服务onCreate事件
     */
    @Override
    public void onCreate(int currentWallpaperUiMode, boolean isApAnimType) {
        this.currentWallpaperUiMode = currentWallpaperUiMode;
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onCreate(currentWallpaperUiMode, isApAnimType);
        }
    }

    /**
     * 主题模式 变化事件
     */
    @Override
    public void onUiModeChanged(int uiMode) {
        LogUtil.i(TAG, "onUiModeChanged : " + uiMode);
        currentWallpaperUiMode = uiMode;
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onUiModeChanged(uiMode);
        }
    }

    /**
     * 切换动效出图事件
     */
    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {
        LogUtil.i(TAG, "onSimpleModeChanged");
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onSimpleModeChanged(isSimpleMode);
        }
    }

    /**
     * 息屏开关屏变化事件
     */
    @Override
    public void onPowerStateChanged(boolean isInteractive) {
        LogUtil.i(TAG, "onPowerStateChanged : " + isInteractive);
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onPowerStateChanged(isInteractive, isPreSmallScreen);
        }
    }

    /**
     * 息屏aod态变化事件
     */
    @Override
    public void onAodModeChanged(boolean isInAodMode) {
        LogUtil.i(TAG, "onAodModeChanged");
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onAodModeChanged(isInAodMode);
        }
    }

    /**
     * 服务onConfigurationChanged事件
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // This test uses the configuration's dp size and goes only to the processor. The stored
        // isPreSmallScreen keeps its pixel-based value.
        boolean isSmallScreen = CommonUtils.isSmallScreen(configuration.screenWidthDp,
                configuration.screenHeightDp);
        LogUtil.i(TAG, "onConfigurationChanged %b,  %b", isSmallScreen, isPreSmallScreen);
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onConfigurationChanged(isSmallScreen);
        }
    }

    /**
     * 服务销毁时行为
     */
    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onDestroy();
        }
    }

    @Override
    public void onEngineCreated(SurfaceHolder surfaceHolder) {
        // With a null holder or frame, isPreSmallScreen keeps its previous value, yet the holder
        // still reaches the processor.
        if (surfaceHolder != null && surfaceHolder.getSurfaceFrame() != null) {
            isPreSmallScreen = CommonUtils.isSmallScreen(surfaceHolder.getSurfaceFrame().width(),
                    surfaceHolder.getSurfaceFrame().height());
        }
        wallpaperProcessor.onEngineCreate(surfaceHolder);
        // The flag is raised only after the processor has the holder, so the gated surface and
        // visibility callbacks never reach it first.
        isHasInitialized = true;
    }

    /**
     * 壁纸命令处理监听发送的命令
     */
    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand: action = %s, isSmallScreen: %b", action, isPreSmallScreen);
        // A null action throws NullPointerException here. For the reapply command, the wallpaper
        // is reloaded with the stored UI mode before the same command is forwarded to the
        // processor.
        if (action.equals(REAPPLY_WALLPAPER_ACTION)) {
            reapplyWallpaper(currentWallpaperUiMode);
        }
        wallpaperProcessor.onCommand(action, x, y, z, extras, resultRequested);
    }

    /**
     * 重新加载动态壁纸
     *
     * @param uiMode 模式：日间或夜间
     */
    public void reapplyWallpaper(int uiMode) {
        wallpaperProcessor.reapplyWallpaper(uiMode);
    }

    /**
     * 滑动事件
     */
    public void onTouchEvent(MotionEvent event) {
        if (event == null) {
            return;
        }
        int action = event.getAction();
        // A drag of DOWN, 40 MOVE events and UP logs three lines, while all 42 events still reach
        // the processor.
        if (action != lastAction) {
            LogUtil.i(TAG, "onTouchEvent, MotionEvent: " + event);
            lastAction = action;
        }
        wallpaperProcessor.onTouchEvent(event);
    }

    /**
     * surface创建 onSurfaceCreated
     */
    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onSurfaceCreated.");
            return;
        }
        LogUtil.i(TAG, "onSurfaceCreated");
        wallpaperProcessor.onSurfaceCreated(surfaceHolder, currentWallpaperUiMode);
    }

    /**
     * surface创建 onSurfaceChanged
     */
    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged format : %d, width : %d, height : %d ", format,
                width, height);
        boolean isSmallScreen = CommonUtils.isSmallScreen(width, height);
        // The stored flag is updated before forwarding, so later power and visibility events carry
        // the new size.
        if (isSmallScreen != isPreSmallScreen) {
            isPreSmallScreen = isSmallScreen;
        }
        wallpaperProcessor.onSurfaceChanged(surfaceHolder, format, width, height);
    }


    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onSurfaceRedrawNeeded.");
            return;
        }
        // The log reads the holder's frame and surface, so this path requires a non-null holder.
        LogUtil.i(TAG, "onSurfaceRedrawNeeded width : %d, height : %d， holder.isCreating ："
                        + " %b, holder.getSurface().isValid : %b",
                surfaceHolder.getSurfaceFrame().width(),
                surfaceHolder.getSurfaceFrame().height(), surfaceHolder.isCreating(),
                surfaceHolder.getSurface().isValid());
        wallpaperProcessor.onSurfaceRedrawNeeded(surfaceHolder);
    }

    /**
     * visibility changed
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onVisibilityChanged. %b", visible);
            return;
        }
        LogUtil.i(TAG, "onVisibilityChanged : %b, mIsSmallScreen : %b ", visible, isPreSmallScreen);
        wallpaperProcessor.onVisibilityChanged(visible, isPreSmallScreen);
    }

    /**
     * surface Destroyed
     */
    @Override
    public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
        LogUtil.i(TAG, "onSurfaceDestroyed");
        wallpaperProcessor.onSurfaceDestroyed(surfaceHolder);
    }

    /**
     * engine Destroyed
     */
    @Override
    public void onEngineDestroyed() {
        LogUtil.i(TAG, "onEngineDestroyed");
        wallpaperProcessor.onEngineDestroy();
    }
}
