package com.hihonor.wallpaper.superwallpaper;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.AnimationController;
import com.hihonor.wallpaper.base.ThemeParser;
import com.hihonor.wallpaper.utils.AodConfigurationUtils;
import com.hihonor.wallpaper.utils.FluencyDetectorUtils;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.StandByConfigurationUtils;

/**
 * The implementation of the SuperWallpaper feature.
 */
public class SuperWallpaperProcessorImpl implements SuperWallpaperProcessor, DisplayManager.DisplayListener {
    protected static final String TAG = "SuperWallpaperProcessorImpl";

    private final SuperWallpaperThemeParser themeParser;
    private final SuperWallpaperMediaAnimationController animationController;
    private final Context mContext;
    private String aodModeSupported;

    private SuperWallpaperConfig config;
    private boolean mIsInFullScreenAod = false;
    private DisplayManager mDisplayManager;
    // Record the screen status, defined in android.view.Display.
    private int mCurrentScreenStatus;
    private boolean mIsStandBySwitchOn = false;
    private boolean mIsStandBySupportPostureOn = false;
    private boolean mIsStandByDispStatusOn = false;
    private boolean mHasEnteredStandBy = false;
    private boolean mHasExitedStandBy = false;

    /**
     * Constructor.
     *
     * @param parser     the SuperWallpaperThemeParser instance which will holding and parse the media file
     * @param controller the SuperWallpaperMediaAnimationController instance which needs a player to deal with
     *                   media file.
     * @param context    the Context instance.
     */
    public SuperWallpaperProcessorImpl(ThemeParser parser, AnimationController controller,
                                       Context context) {
        // Both casts throw ClassCastException if other parser or controller types are passed.
        themeParser = (SuperWallpaperThemeParser) parser;
        animationController = (SuperWallpaperMediaAnimationController) controller;
        mContext = context;
        // State is initialized before the display listener is registered, so onDisplayChanged
        // always finds an initialized controller.
        initSuperWallpaperState();
        monitorScreenStatus();
        initStandBy();
    }

    /**
     * Monitor screen status.
     */
    private void monitorScreenStatus() {
        Object displayService = mContext.getSystemService(Context.DISPLAY_SERVICE);
        if (displayService instanceof DisplayManager) {
            mDisplayManager = (DisplayManager) displayService;
        } else {
            LogUtil.w(TAG, "get display service failed.");
        }
        // If the display service is missing, no listener is registered and display changes are
        // never reported.
        registerDisplayListener();
    }

    private void registerDisplayListener() {
        if (mDisplayManager != null) {
            // A null handler delivers callbacks on the looper of the thread that builds this
            // processor.
            mDisplayManager.registerDisplayListener(this, null);
        }
    }

    private void unregisterDisplayListener() {
        if (mDisplayManager != null) {
            mDisplayManager.unregisterDisplayListener(this);
        }
    }

    /**
     * Use the animation controller to initialize wallpaper state.
     */
    private void initSuperWallpaperState() {
        animationController.initializeWallpaperState();
    }

    @Override
    public void onEngineCreate(SurfaceHolder holder) {
    }

    @Override
    public void onCreate(int uiMode) {
        // onSurfaceCreated does nothing until this has set config.
        this.config = (SuperWallpaperConfig) themeParser.getWallpaperConfig();
        themeParser.initWallpaperConfiguration(uiMode);
    }

    @Override
    public void onUiModeChanged(int theme) {
        if (themeParser != null) {
            themeParser.initWallpaperConfiguration(theme);
            if (animationController != null) {
                animationController.onUiModeChanged(theme);
            }
        }
    }

    @Override
    public void onIsCloseFace(boolean isCloseFace) {
        if (animationController != null) {
            animationController.onIsCloseFace(isCloseFace);
        }
    }

    /**
     * Prepare wallpaper configuration and pass it to the SuperWallpaperMediaAnimationController
     * when AOD mode changed.
     *
     * @param isFullScreenAodEnabled whether enable full screen AOD mode
     * @param wallpaperTheme         New UI theme. See {@code EXTRA_WALLPAPER_THEME}.
     */
    @Override
    public void onAodModeChanged(boolean isFullScreenAodEnabled, int wallpaperTheme) {
        mIsInFullScreenAod = isFullScreenAodEnabled;
        if (themeParser != null) {
            themeParser.initWallpaperConfiguration(wallpaperTheme);
            if (animationController != null) {
                animationController.onAodModeChanged(themeParser.getWallpaperConfig(),
                    isFullScreenAodEnabled, wallpaperTheme);
            }
        }
    }

    /**
     * Event of AOD position changed.
     *
     * @param aodUiModeType Always On Display channel type. See {@code EXTRA_SINGLE_AOD_POS}.
     */
    @Override
    public void onAodPosChanged(int aodUiModeType) {
        if (animationController != null) {
            animationController.onAodPosChanged(aodUiModeType);
        }
    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        animationController.onCommand(action, x, y, z, extras, resultRequested);
    }

    /**
     * Initialize animation resources when the Surface is created.
     *
     * @param holder                 the SurfaceHolder instance.
     * @param uiMode                 New UI theme.
     * @param isFullScreenAodEnabled whether enable full screen AOD mode
     */
    @Override
    public void onSurfaceCreated(SurfaceHolder holder, int uiMode, boolean isFullScreenAodEnabled) {
        mIsInFullScreenAod = isFullScreenAodEnabled;
        aodModeSupported = AodConfigurationUtils.fetchAodModeSupported();
        // A surface created before onCreate is ignored.
        if (config != null) {
            animationController.onSurfaceCreated(holder, config, uiMode, mIsInFullScreenAod, aodModeSupported);
        }
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged w:%d , h:%d", width, height);
        // A square surface counts as portrait. Landscape changes are dropped only while in
        // standby.
        final boolean isPortrait = width <= height;
        if (mHasEnteredStandBy && isPortrait == false) {
            LogUtil.i(TAG, "enter StandBy, onSurfaceChanged return while landscape!");
            return;
        }

        animationController.onSurfaceChanged(holder, format, width, height);
    }

    /**
     * Re-initialize the wallpaper configuration and the animation controller while the
     * new wallpaper has applied.
     *
     * @param uiMode New UI theme.
     */
    @Override
    public void reapplyWallpaper(int uiMode) {
        // The config is refreshed before re-initializing for the theme. AOD support and the
        // standby switch are re-read, so the controller gets current values.
        themeParser.freshConfigOnReapplyWallpaper();
        themeParser.initWallpaperConfiguration(uiMode);
        aodModeSupported = AodConfigurationUtils.fetchAodModeSupported();
        initStandBy();
        config = (SuperWallpaperConfig) themeParser.getWallpaperConfig();
        animationController.reapplyWallpaper(config, uiMode,
            mIsInFullScreenAod, aodModeSupported);
    }

    @Override
    public void onEngineDestroy() {
        animationController.onDestroy();
    }

    @Override
    public void onDestroy() {
        themeParser.closeConfiguration();
        // Unregistering stops display callbacks from reaching the controller after destroy.
        unregisterDisplayListener();
    }

    @Override
    public void onDisplayAdded(int displayId) {

    }

    @Override
    public void onDisplayChanged(int displayId) {
        // The previous status is passed with the new one. If the default display is missing, both
        // values are the same.
        int preScreenStatus = mCurrentScreenStatus;
        // Get the status of the main screen.
        if (mDisplayManager != null && mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY) != null) {
            mCurrentScreenStatus = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY).getState();
        }
        LogUtil.i(TAG, "ScreenState : %d, %d", preScreenStatus, mCurrentScreenStatus);
        animationController.onDisplayStateChanged(preScreenStatus, mCurrentScreenStatus);

        // Animation is not needed if the screen is not in the "ON" state.
        if (mCurrentScreenStatus != Display.STATE_ON) {
            // Cancel frame rate cal when screen off.
            FluencyDetectorUtils.getInstance().cancelDetect();
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {

    }

    /**
     * StandBy handling during startup.
     */
    private void initStandBy() {
        // Record switch status of standBy.
        mIsStandBySwitchOn = StandByConfigurationUtils.isStandBySwitchOn();
        LogUtil.i(TAG, "initStandby, isStandBySwitchOn: " + mIsStandBySwitchOn);
    }

    /**
     * StandBy handle during change of "switchOn".
     *
     * @param isStandBySwitchOn the value of "switchOn"
     */
    public void onStandBySwitchChanged(boolean isStandBySwitchOn) {
        mIsStandBySwitchOn = isStandBySwitchOn;
        LogUtil.i(TAG, "onStandBySwitchChanged, isStandBySwitchOn: " + mIsStandBySwitchOn);
    }

    /**
     * StandBy handle during change of "supportPosture".
     *
     * @param isStandBySupportPostureOn the value of "supportPosture"
     */
    public void onStandBySupportPostureChanged(boolean isStandBySupportPostureOn) {
        // Exit fires only on a true-to-false change of the posture flag. Repeated false values do
        // nothing.
        if (mIsStandBySupportPostureOn && !isStandBySupportPostureOn) {
            // exit standBy.
            LogUtil.i(TAG, "onStandBySupportPostureChanged, exit Standby!");
            mHasExitedStandBy = true;
            mHasEnteredStandBy = false;
            if (animationController != null) {
                animationController.setHasExitedStandBy(true);
                animationController.setHasEnteredStandBy(false);
            }
        }
        mIsStandBySupportPostureOn = isStandBySupportPostureOn;
        LogUtil.i(TAG, "onStandBySupportPostureChanged, isStandBySupportPostureOn: " + mIsStandBySupportPostureOn);
    }

    /**
     * StandBy handle when device enter StandByMode.
     *
     * @param isStandByDispStatusOn the value of "StandByDispStatus"
     */
    public void onStandByDispStatusChanged(boolean isStandByDispStatusOn) {
        // Entering requires the switch and posture both on, plus the display status changing from
        // false to true. Exit fires on any true-to-false change, whatever the switch.
        if (enterStandBy(isStandByDispStatusOn)) {
            LogUtil.i(TAG, "onStandByDispStatusChanged, enter StandBy");
            mHasEnteredStandBy = true;
            if (animationController != null) {
                animationController.setHasEnteredStandBy(true);
            }
        } else if (mIsStandByDispStatusOn && !isStandByDispStatusOn) {
            LogUtil.i(TAG, "onStandByDispStatusChanged, exit Standby");
            mHasExitedStandBy = true;
            mHasEnteredStandBy = false;
            if (animationController != null) {
                animationController.setHasExitedStandBy(true);
                animationController.setHasEnteredStandBy(false);
            }
        }
        // Stored after the checks, because both checks compare against the previous value.
        mIsStandByDispStatusOn = isStandByDispStatusOn;
        LogUtil.i(TAG, "onStandByDispStatusChanged, isStandByDispStatusOn: " + mIsStandByDispStatusOn);
    }

    private boolean enableStandBy() {
        LogUtil.i(TAG, "enableStandBy, mIsStandBySwitchOn: " + mIsStandBySwitchOn
            + ", mIsStandBySupportPostureOn: " + mIsStandBySupportPostureOn);
        return mIsStandBySwitchOn && mIsStandBySupportPostureOn;
    }

    private boolean enterStandBy(boolean curIsStandByDispStatusOn) {
        LogUtil.i(TAG, "enterStandBy, preIsStandByDispStatusOn: " + mIsStandByDispStatusOn
            + ", curIsStandByDispStatusOn： " + curIsStandByDispStatusOn);
        return mIsStandBySwitchOn && mIsStandBySupportPostureOn && !mIsStandByDispStatusOn
            && curIsStandByDispStatusOn;
    }

    private boolean exitStandBy(boolean curIsStandByDispStatusOn) {
        LogUtil.i(TAG, "exitStandBy, preIsStandByDispStatusOn: " + mIsStandByDispStatusOn
            + ", curIsStandByDispStatusOn： " + curIsStandByDispStatusOn);
        return mIsStandBySwitchOn && mIsStandByDispStatusOn && !curIsStandByDispStatusOn;
    }
}
