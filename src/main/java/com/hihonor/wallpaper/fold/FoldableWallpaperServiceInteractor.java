/*
 * Forwards wallpaper-engine lifecycle, command and surface callbacks to a
 * FoldableWallpaperProcessorImpl, and adds the foldable screen posture as an extra argument. The
 * posture is a small-screen flag. It comes from the surface or configuration aspect ratio, or from
 * CommonUtils on vertical inward-fold devices, and is cached in preIsSmallScreen so surface
 * changes can report whether it flipped. onCreate must run first because it sets the UI mode and
 * the device-type flag that isSmallScreen reads. onEngineCreated then seeds the posture and sets
 * the initialized flag; until then the surface-created, redraw and visibility callbacks return
 * early.
 */
package com.hihonor.wallpaper.fold;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.WallpaperServiceInteractor;
import com.hihonor.wallpaper.base.openGL.view.IGLSurface;
import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

/**
 * desc : 折叠屏的事件分发处理器，把壁纸服务的生命周期和屏幕变化回调转交给壁纸处理器
 */
public class FoldableWallpaperServiceInteractor implements WallpaperServiceInteractor, IGLSurface {
    private static final String TAG = "FEI";
    /**
     * 大屏和小屏的宽高比分界值，长边与短边之比大于该值时视为小屏
     */
    private static final float SMALL_SCREEN_THRESHOLD = 1.33333f;
    /**
     * 当前壁纸的 UI 模式。
     */
    private int currentWallpaperUiMode = 0;
    /**
     * Read by isSmallScreen and false until onCreate sets it, so posture checks made before
     * onCreate use the aspect ratio.
     */
    private boolean isVerticalInwardFoldDevice = false;
    /**
     * 上一次计算出的大小屏状态，用来判断 surfaceChanged 时屏幕状态是否发生变化
     */
    private boolean preIsSmallScreen = false;

    /**
     * Set only at the end of onEngineCreated, after the processor has seen the engine;
     * surface-created, redraw and visibility callbacks return early while it is false.
     */
    private boolean isHasInitialized = false;

    /**
     * Last surface size, recorded by onSurfaceCreated and by each redraw that passes the size
     * check; a later redraw with the same size is dropped.
     */
    private int mLastSurfaceHeight;
    private int mLastSurfaceWidth;

    private FoldableWallpaperProcessorImpl wallpaperProcessor;

    /**
     * The processor must be a FoldableWallpaperProcessorImpl, otherwise the cast throws
     * ClassCastException.
     */
    public FoldableWallpaperServiceInteractor(FoldableProcessor processor) {
        wallpaperProcessor = (FoldableWallpaperProcessorImpl) processor;
    }

    @Override
    public void onCreate(int wallpaperId, boolean isKeyguard) {
        currentWallpaperUiMode = wallpaperId;
        wallpaperProcessor.onCreate(wallpaperId, isKeyguard);
        // Queried after the processor's onCreate; every later isSmallScreen call reads this flag.
        isVerticalInwardFoldDevice = CommonUtils.isVerticalInwardFoldDevice();
        LogUtil.i(TAG, "onCreate isVerticalInwardFoldDevice: " + isVerticalInwardFoldDevice);
    }

    /**
     * 引擎创建时根据 surface 尺寸初始化大小屏状态，并标记为已初始化
     *
     * @param surfaceHolder surface holder
     */
    @Override
    public void onEngineCreated(SurfaceHolder surfaceHolder) {
        // Without a holder or frame the posture keeps its previous value (false on first
        // creation), but the processor is still notified and the interactor is still marked
        // initialized.
        if (surfaceHolder != null && surfaceHolder.getSurfaceFrame() != null) {
            preIsSmallScreen = isSmallScreen(surfaceHolder.getSurfaceFrame().width(),
                    surfaceHolder.getSurfaceFrame().height());
        }
        wallpaperProcessor.onEngineCreate(surfaceHolder);
        isHasInitialized = true;
    }

    /**
     * 壁纸相关命令的入口，收到重新应用壁纸命令时先重新加载壁纸
     *
     * @param action       壁纸命令
     * @param x            事件发生时x坐标
     * @param y            事件发生时y坐标
     * @param z            Z坐标
     * @param extras       分发事件延伸参数
     * @param resultNeeded 是否返回值
     */
    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultNeeded) {
        LogUtil.i(TAG, "onCommand: action = %s, isSmallScreen: %b",
                action, preIsSmallScreen);
        // The reload uses the UI mode from onCreate or the latest onUiModeChanged, and it happens
        // before the command itself is forwarded to the processor.
        if (action.equals("android.wallpaper.reapply")) {
            reapplyWallpaper(currentWallpaperUiMode);
        }
        wallpaperProcessor.onCommand(action, x, y, z, extras, resultNeeded);
    }

    /**
     * 壁纸 UI 模式变化时回调
     *
     * @param uiMode 新的 UI 模式
     */
    @Override
    public void onUiModeChanged(int uiMode) {
        LogUtil.i(TAG, "onUiModeChanged " + uiMode);
        currentWallpaperUiMode = uiMode;
        wallpaperProcessor.onUiModeChanged(uiMode);
    }

    /**
     * 省电模式状态变化时回调
     *
     * @param isPowerSaveMode 是否省电模式
     */
    @Override
    public void onPowerStateChanged(boolean isPowerSaveMode) {
        wallpaperProcessor.onPowerStateChanged(isPowerSaveMode);
    }

    /**
     * 按指定的 UI 模式重新加载壁纸
     */
    public void reapplyWallpaper(int wallpaperId) {
        wallpaperProcessor.reapplyWallpaper(wallpaperId);
    }

    /**
     * 记录 surface 尺寸并通知处理器 surface 已创建
     *
     * @param surfaceHolder SurfaceHolder
     */
    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onSurfaceCreated.");
            return;
        }
        LogUtil.i(TAG, "onSurfaceCreated");
        // These values become the baseline for onSurfaceRedrawNeeded, so a redraw right after
        // creation at the same size never reaches the processor.
        mLastSurfaceWidth = surfaceHolder.getSurfaceFrame().width();
        mLastSurfaceHeight = surfaceHolder.getSurfaceFrame().height();
        wallpaperProcessor.onSurfaceCreated(surfaceHolder, currentWallpaperUiMode);
    }

    /**
     * surface 尺寸变化时回调，并告知处理器大小屏状态是否发生变化
     *
     * @param surfaceHolder   SurfaceHolder
     * @param format          PixelFormat
     * @param screenWidthPx   surface width px
     * @param screenHeightPx  surface height px
     */
    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format,
                                 int screenWidthPx, int screenHeightPx) {
        LogUtil.i(TAG, "onSurfaceChanged format : %d, width : %d, height : %d ",
                format, screenWidthPx, screenHeightPx);
        // 大小屏状态变化时更新记录，并通知处理器发生了切换
        boolean isSmallScreen = isSmallScreen(screenWidthPx, screenHeightPx);
        // The last argument tells the processor whether the posture flipped. Resizing from
        // 2400x1080 (ratio 2.22, small) to 2200x1800 (ratio 1.22, large) passes small=false with
        // changed=true, while a second 2200x1800 call passes small=false with changed=false.
        if (isSmallScreen != preIsSmallScreen) {
            preIsSmallScreen = isSmallScreen;
            wallpaperProcessor.onSurfaceChanged(surfaceHolder, isSmallScreen, true);
        } else {
            wallpaperProcessor.onSurfaceChanged(surfaceHolder, preIsSmallScreen, false);
        }
    }

    /**
     * surface 需要重绘时回调。尺寸和上次一致则不重绘，避免重复绘制。
     */
    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onSurfaceRedrawNeeded.");
            return;
        }
        LogUtil.i(TAG, "onSurfaceRedrawNeeded width : %d, height : %d，" +
                        " holder.isCreating ： %b, holder.getSurface().isValid : %b",
                surfaceHolder.getSurfaceFrame().width(), surfaceHolder.getSurfaceFrame().height(),
                surfaceHolder.isCreating(), surfaceHolder.getSurface().isValid());
        // For example, after onSurfaceCreated records 1080x2400, a redraw at 1080x2400 returns
        // here, while a redraw at 1800x2200 stores the new size and reaches the processor.
        if (mLastSurfaceHeight == surfaceHolder.getSurfaceFrame().height()
                && mLastSurfaceWidth == surfaceHolder.getSurfaceFrame().width()) {
            return;
        }

        mLastSurfaceWidth = surfaceHolder.getSurfaceFrame().width();
        mLastSurfaceHeight = surfaceHolder.getSurfaceFrame().height();

        wallpaperProcessor.onSurfaceRedrawNeeded(surfaceHolder);
    }

    /**
     * @param isVisible 壁纸是否可见
     */
    @Override
    public void onVisibilityChanged(boolean isVisible) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onVisibilityChanged. %b", isVisible);
            return;
        }
        LogUtil.i(TAG, "onVisibilityChanged : %b, mIsSmallScreen : %b ",
                isVisible, preIsSmallScreen);
        // Passes the cached posture from onEngineCreated or the latest onSurfaceChanged; it is not
        // recomputed here.
        wallpaperProcessor.onVisibilityChanged(isVisible, preIsSmallScreen);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        if (!isHasInitialized) {
            LogUtil.w(TAG, "not Initialized onConfigurationChanged.");
        }
        // Computed from dp dimensions; only the ratio matters, so the units do not change the
        // result. The value is passed on but not stored in preIsSmallScreen, so onSurfaceChanged
        // still compares against the older cached posture.
        boolean isSmallScreen = isSmallScreen(configuration.screenWidthDp, configuration.screenHeightDp);
        LogUtil.i(TAG, "onConfigurationChanged %b,  %b", isSmallScreen, preIsSmallScreen);
        wallpaperProcessor.onConfigurationChanged(isSmallScreen);
    }

    @Override
    public void onEngineDestroyed() {
        // Null-checked before the engine teardown is forwarded.
        if (wallpaperProcessor != null) {
            wallpaperProcessor.onEngineDestroy();
        }
    }

    @Override
    public void configGLWallpaperView(IWallpaperView wallpaperView) {
        wallpaperProcessor.configGLWallpaperView(wallpaperView);
    }

    @Override
    public void onAodModeChanged(boolean isAodMode) {
    }

    @Override
    public void onSimpleModeChanged(boolean simpleMode) {
    }

    private boolean isSmallScreen(int screenWidthPx, int screenHeightPx) {
        // 竖向内折设备由 CommonUtils 判断，其余设备按宽高比判断
        if (isVerticalInwardFoldDevice) {
            return CommonUtils.isSmallScreen();
        }
        // Longest side over shortest side, so orientation does not matter. 1080x2400 gives 2.22
        // and counts as small, while 1800x2200 gives 1.22 and does not; an exact 4:3 surface,
        // whose float ratio 1.3333334 exceeds the constant, counts as small. A zero side makes the
        // float division give Infinity (small), and two zero sides give NaN (not small).
        float screenScaleValue = (float) Math.max(screenWidthPx, screenHeightPx)
                / (float) Math.min(screenWidthPx, screenHeightPx);
        return screenScaleValue > SMALL_SCREEN_THRESHOLD;
    }

    @Override
    public void configGlSurface(Surface surface) {
        wallpaperProcessor.configGLSurface(surface);
    }

    @Override
    public void onDestroy() {
    }
}
