/*
 * Drives a wallpaper whose video frames follow the hinge of a foldable device. A posture-sensor
 * angle from 45 to 178 degrees picks a frame of the expanded sequence, an unfold plays frames 0
 * through the last one, and the folded screen shows frame mTotalFrameCount. Setup runs through
 * onSurfaceCreated or configGLSurface into initPlayer, which reads frame count and rate from
 * FoldableDynamicWallpaperPlayer, derives frame thresholds and seeks to the frame for the current
 * screen size. Commands, visibility, surface, configuration and freeze events then update shared
 * flags such as isRunning, isSmallScreen and switchToSmallScreen, and call playOnBigScreen,
 * playOnSmallScreen or a direct seek. initFoldSensor has to run before sensor registration can
 * take effect, and initEventListener before any UniPerf boost, because they create the sensor and
 * the handler.
 */
package com.hihonor.wallpaper.folddynamic;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.FoldableScreenStateManager;
import com.hihonor.wallpaper.OnStateChangedListener;
import com.hihonor.wallpaper.StateManager;
import com.hihonor.wallpaper.base.AnimationController;
import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.fold.FoldableWallpaperPlayer;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.util.List;

/**
 * The player is built with this controller as its IAnimationStateListener, so animation end,
 * failure and media readiness come back through the callbacks below.
 */
public class FoldableDynamicMediaAnimationController implements AnimationController,
        IAnimationStateListener {

    private static final String TAG = "FDMEACtrl";

    /**
     * this is the duration that inner UniPerfCommand happen
     */
    private static final int UNIPERF_COMMAND_DURATION = 1400;

    private static final int INITIAL_ZERO_VALUE = 0;

    /**
     * Angles below this map to frame 0 in convertDegreeToFrameIndex.
     */
    private static final float START_DEGREE = 45f;

    // the angles range from 45 to 178
    private static final float DEGREE_RANGE = 133f;

    /**
     * Angle changes smaller than this from the last accepted angle are dropped; for example, 90.0
     * followed by 91.5 is ignored, while 92.0 is taken.
     */
    private static final float DEGREE_THRESHOLD = 2f;

    private static final float END_DEGREE = START_DEGREE + DEGREE_RANGE;

    /**
     * Converted with the video frame rate into a frame count that divides large frame gaps into a
     * step; at 30 fps it is 30 * 400 * 0.001 = 12 frames.
     */
    private static final int BASIC_EXTRACT_FRAME_STEP_DURATION_THRESHOLD = 400;

    /**
     * Converted into a frame count above which sensor-driven playback skips frames; at 30 fps it
     * is 21 frames.
     */
    private static final int ANIMATION_PLAY_DURATION_THRESHOLD = 700;

    public static final float MILLISECOND_TO_SECOND = 0.001f;

    /**
     * Key in the lockscreen command extras whose value is compared against the two constants
     * below.
     */
    private static final String SCREEN_STATE_POWER = "screen_state_power";

    private static final String SCREEN_TURNED_ON_POWER = "screen_turned_on_power";

    private static final String SCREEN_TURNED_OFF_POWER = "screen_turned_off_power";

    /**
     * A value above this at sensor value index 14 rejects the event in verifySensorConverge.
     */
    private static final float SENSOR_CONVERGE = 0.04f;

    private static final int INDEX_SENSOR_CONVERGE = 14;

    /**
     * Index of the reliability value; the values -1 and -2 found there reject the event.
     */
    private static final int INDEX_SENSOR_RELIABILITY = 1;

    private static final int INDEX_SENSOR_NO_DATA_EXCEPTION = -1;

    private static final int INDEX_SENSOR_FALL_PROTECTION_EXCEPTION = -2;

    /**
     * True from the start of the unfold animation in playOnBigScreen until onAnimationEnd or
     * stopAnimation. While set, angle changes no longer move the frame and several entry points
     * skip playing.
     */
    private boolean isRunning = false;

    private int mVideoFrameRate;

    private int linearAnimationExtractFrameStep;

    private Sensor mPostureSensor;

    private CustomSensorEventListener mSensorEventListener;

    private SensorManager mSensorManager;

    /**
     * Last requested frame: 0 to mTotalFrameCount - 1 on the expanded screen, and mTotalFrameCount
     * for the folded one.
     */
    private int mTargetFrame;

    private int mTotalFrameCount;

    private Handler mHandler;

    private volatile Surface mSurface;

    private int mWallpaperUiMode;

    private FoldableDynamicWallpaperConfig mConfig;

    /**
     * Set on a screen freeze and when folding while hidden, and cleared only by playOnBigScreen.
     * While true, sensor events are ignored and bigScreenVisible does nothing.
     */
    private volatile boolean switchToSmallScreen;

    private static final int MESSAGE_UNIPERF_OFF = 1;

    /**
     * Updated by onSurfaceChanged, and by onConfigurationChanged only while the wallpaper is
     * hidden.
     */
    private boolean isSmallScreen;

    /**
     * Updated on every onConfigurationChanged; playAnimationFromOneToLastFrame needs both this and
     * isSmallScreen to be true to take the small-screen path.
     */
    private boolean isFoldedState;

    /**
     * Required by playOnBigScreen to start the unfold animation; cleared when the device goes to
     * sleep.
     */
    private boolean switchFromFoldToExpand;

    /**
     * Reset when hidden. bigScreenVisible sets it after seeking, so later visible events skip the
     * seek; playOnBigScreen and the sensor handler refresh it from the launcher state.
     */
    private boolean isLauncherVisible = false;

    private boolean isInSimpleMode;

    private boolean isPrimaryUser;

    private boolean mVisible = true;

    private StateManager mStateManager;

    private FoldableScreenStateListener mScreenStateListener;

    private FoldableDynamicWallpaperPlayer foldDynamicWallpaperPlayer;

    private volatile IWallpaperView mWallpaperView;

    /**
     * Mirrors the last event from FoldableScreenStateListener; while true, becoming visible
     * neither seeks nor plays.
     */
    private volatile boolean isFreezingScreen = false;

    /**
     * Set when playOnBigScreen runs and cleared by a decreasing angle; while set, sensor playback
     * uses the configured linear step.
     */
    private volatile boolean playFromOneToLastFrame = false;

    private int playAnimationDurationThresholdCorrespondFrame = INITIAL_ZERO_VALUE;

    private int basicExtractFrameStepDurationThresholdCorrespondFrame = INITIAL_ZERO_VALUE;

    /**
     * Last angle accepted by the sensor handler; because it starts at 0, the first reading of 2
     * degrees or more is accepted.
     */
    private float preDegree = 0.f;

    /**
     * entry point of fold start
     *
     * @param holder surface holder.
     */
    public void onSurfaceCreated(SurfaceHolder holder, int uiMode, WallpaperConfig config) {
        LogUtil.i(TAG, "onSurfaceCreated to initPlayer %d", uiMode);
        mWallpaperUiMode = uiMode;
        mConfig = (FoldableDynamicWallpaperConfig) config;
        // Must be known before commands arrive, since onCommand drops every command while it is
        // false.
        isPrimaryUser = isPrimaryUser();
        mSurface = holder.getSurface();
        // With OpenGL the player is built later by configGLSurface on the GL surface; otherwise it
        // plays directly on the holder's surface.
        if (!mConfig.getUseOpenGL()) {
            initPlayer(mWallpaperUiMode);
        }
    }

    /**
     * init Player and parameters of wallpaper play
     *
     * @param uiMode current ui mode, eg, dark, light
     */
    public void initPlayer(int uiMode) {
        LogUtil.i(TAG, "initPlayer %d", uiMode);
        // The player reads mSurface and mConfig, so onSurfaceCreated must have set the config, and
        // mSurface comes from it or from configGLSurface.
        isPrimaryUser = isPrimaryUser();
        foldDynamicWallpaperPlayer = new FoldableDynamicWallpaperPlayer(mSurface, mConfig, this,
                uiMode);
        // Must follow the player's creation because count and rate are read from it; with no
        // player they fall back to 0, and the step falls back to 1.
        initParametersRelatedWithVideoRate();
        initTargetFrameAndPlay(CommonUtils.isSmallScreen());
    }

    private void initParametersRelatedWithVideoRate() {
        mTotalFrameCount = getTotalFrameCount();
        mVideoFrameRate = getVideoFrameRate();
        linearAnimationExtractFrameStep = getLinearAnimationExtractFrameStep();
        playAnimationDurationThresholdCorrespondFrame =
                getPlayAnimationDurationThresholdCorrespondFrame();
        basicExtractFrameStepDurationThresholdCorrespondFrame =
                getBasicExtractFrameStepDurationThresholdCorrespondFrame();
        LogUtil.i(TAG, "initParametersRelatedWithVideoRate: %d, %d, %d, %d, %d", mTotalFrameCount,
                mVideoFrameRate, linearAnimationExtractFrameStep,
                playAnimationDurationThresholdCorrespondFrame,
                basicExtractFrameStepDurationThresholdCorrespondFrame);
    }

    /**
     * init target frame and seek to target frame
     *
     * @param isSmallScreen isSmallScreen or not
     */
    public void initTargetFrameAndPlay(boolean isSmallScreen) {
        // The small screen only seeks to the folded frame, while the expanded screen also
        // registers for angle updates.
        if (isSmallScreen) {
            mTargetFrame = getFoldedStateFrame();
        } else {
            mTargetFrame = getExpandedStateLastFrame();
            registerSensor();
        }
        LogUtil.i(TAG, "initTargetFrameAndPlay %b, %d", isSmallScreen, mTargetFrame);
        seekToTargetFrame(mTargetFrame);
    }

    private int getTotalFrameCount() {
        int totalFrameCount =
                foldDynamicWallpaperPlayer != null ? foldDynamicWallpaperPlayer.getTotalFrameCount()
                        : INITIAL_ZERO_VALUE;
        LogUtil.i(TAG, "totalFrameCount: %d", totalFrameCount);
        return totalFrameCount;
    }

    private int getVideoFrameRate() {
        int videoFrameRate =
                foldDynamicWallpaperPlayer != null ? foldDynamicWallpaperPlayer.getVideoFrameRate()
                        : INITIAL_ZERO_VALUE;
        LogUtil.i(TAG, "getVideoFrameRate: %d", videoFrameRate);
        return videoFrameRate;
    }

    /**
     * get linear animation frame step
     *
     * @return the frame step from the wallpaper config, 1 when there is no player
     */
    private int getLinearAnimationExtractFrameStep() {
        return foldDynamicWallpaperPlayer != null ? ((FoldableDynamicWallpaperConfig)
                foldDynamicWallpaperPlayer.getWallpaperConfig()).getLinearAnimationExtractFrameStep()
                : 1;
    }

    /**
     * Index of the fully open frame; with 120 frames it is 119.
     */
    private int getExpandedStateLastFrame() {
        return mTotalFrameCount - 1;
    }

    /**
     * Returns mTotalFrameCount, for example 120 for 120 frames, which is one above any frame
     * convertDegreeToFrameIndex or getExpandedStateLastFrame can produce.
     */
    private int getFoldedStateFrame() {
        return mTotalFrameCount;
    }

    /**
     * on command
     *
     * @param action action
     * @param x x corner
     * @param y y corner
     * @param z z corner
     * @param extras Bundle extras
     * @param resultRequested sync result
     */
    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras,
            boolean resultRequested) {
        LogUtil.i(TAG, "onCommand action:" + action);
        // Commands are dropped for non-system users and in simple mode.
        if (!isPrimaryUser || isInSimpleMode) {
            return;
        }
        switch (action) {
            case "android.wallpaper.wakingup":
                onWakingUp();
                break;
            case "android.wallpaper.goingtosleep":
                onGoingToSleep();
                break;
            case "android.wallpaper.lockscreen":
                onCommandLockScreen(extras);
                break;
            default:
                LogUtil.i(TAG, "default onCommand");
                break;
        }
    }

    private void onWakingUp() {
        // Clears screen-off on the player and cancels a pending release without seeking or
        // playing; the lockscreen screen-on command does the playing.
        setScreenOff(false);
        cancelRelease();
        BigDataReporter.reportOnCommandSucceed("android.wallpaper.wakingup",
                "FoldableDynamicWallpaper", mConfig);
    }

    private void onGoingToSleep() {
        // After this, playOnBigScreen will not animate until a fold-switch surface change or a
        // configuration change while hidden sets the flag again.
        switchFromFoldToExpand = false;
        setScreenOff(true);
        cancelRelease();
        startMediaCodecIfNeeded();
        BigDataReporter.reportOnCommandSucceed("android.wallpaper.goingtosleep",
                "FoldableDynamicWallpaper", mConfig);
    }

    private void startMediaCodecIfNeeded() {
        if (foldDynamicWallpaperPlayer != null) {
            foldDynamicWallpaperPlayer.startMediaCodecIfNeeded();
        }
    }

    private void onCommandLockScreen(Bundle extras) {
        // Commands without the screen-state key are ignored, and a state matching neither constant
        // does nothing.
        if (extras == null || !extras.containsKey(SCREEN_STATE_POWER)) {
            return;
        }
        String screenState = extras.getString(SCREEN_STATE_POWER);
        LogUtil.i(TAG, "onCommand screen state: %s, %b, %b, %b, %b", screenState, isSmallScreen,
                switchFromFoldToExpand, isLauncherVisible, isRunning);
        if (screenState.equals(SCREEN_TURNED_ON_POWER)) {
            setScreenOff(false);
            // on screen on, play from the 0th to the last frame unless an animation is running
            if (!isRunning) {
                playAnimationFromOneToLastFrame();
            }
        } else if (screenState.equals(SCREEN_TURNED_OFF_POWER)) {
            // Screen off stops angle updates; playOnBigScreen or initTargetFrameAndPlay register
            // the sensor again.
            releaseSensor();
        }
    }

    /**
     * onUiModeChanged
     *
     * @param wallpaperUiMode current uiMode from upperLayer
     */
    @Override
    public void onUiModeChanged(int wallpaperUiMode) {
        mWallpaperUiMode = wallpaperUiMode;
        LogUtil.i(TAG, "onUiModeChanged: %d", wallpaperUiMode);
        if (foldDynamicWallpaperPlayer != null) {
            foldDynamicWallpaperPlayer.onUiModeChanged(wallpaperUiMode);
            // After the player switches mode, the count and rate are read again and the frame for
            // the last known screen size is sought; without a player only the mode is stored for a
            // later initPlayer.
            initParametersRelatedWithVideoRate();
            initTargetFrameAndPlay(isSmallScreen);
        }
    }

    /**
     * onSimpleModeChanged
     *
     * @param isInSimpleMode stores current simple mode state
     */
    @Override
    public void onSimpleModeChanged(boolean isInSimpleMode) {
        LogUtil.i(TAG, "onSimpleModeChanged:" + isInSimpleMode);
        this.isInSimpleMode = isInSimpleMode;
    }

    /**
     * called when the animation has finished
     */
    @Override
    public void onAnimationEnd() {
        LogUtil.i(TAG, "onAnimationEnd");
        // The boost is turned off here only when this controller had started an animation; the
        // delayed off message may still fire later.
        if (isRunning) {
            sendOffUniPerfCommand();
        }
        isRunning = false;
    }

    /**
     * deal with failed action, report the reason
     *
     * @param reason the reason for failing of action
     */
    @Override
    public void onAnimationFailed(String reason) {
        LogUtil.i(TAG, "onAnimationFailed");
        BigDataReporter.reportOnCommandFailed("startCodec", "FoldableDynamicWallpaper", reason,
                mConfig);
    }

    /**
     * handleVisible
     *
     * @param visible handles the visibility of desktop
     */
    public void onVisibilityChanged(boolean visible, boolean isSmallScreen) {
        LogUtil.i(TAG, "onVisibilityChanged: v = %b, s = %b", visible, isSmallScreen);
        mVisible = visible;
        if (visible) {
            if (mWallpaperView != null) {
                mWallpaperView.onVisibilityChanged(true);
            }
            // The view is told about visibility even during a freeze, but seeking and playing wait
            // until FoldableScreenStateListener sees the freeze end.
            if (isFreezingScreen) {
                return;
            }
            handleVisible();
        } else {
            if (mWallpaperView != null) {
                mWallpaperView.onVisibilityChanged(false);
            }
            // Clearing it lets the next visible event on the big screen seek again.
            isLauncherVisible = false;
        }
    }

    /**
     * calls onMediaFirstReady function for IWallpaperView
     */
    @Override
    public void onMediaFirsFrameReady() {
        if (mWallpaperView != null) {
            mWallpaperView.onMediaFirstReady();
        }
    }

    /**
     * calls onMediaReadyPrepare function for IWallpaperView
     */
    @Override
    public void onMediaReadyPrepare() {
        if (mWallpaperView != null) {
            mWallpaperView.onMediaReadyPrepare();
        }
    }

    /**
     * calls onMediaRelease function for IWallpaperView
     */
    @Override
    public void onMediaRelease() {
        if (mWallpaperView != null) {
            mWallpaperView.onMediaRelease();
        }
    }

    private void handleVisible() {
        // Uses isSmallScreen only, unlike playAnimationFromOneToLastFrame, which also requires
        // isFoldedState.
        if (isSmallScreen) {
            playOnSmallScreen();
        } else {
            bigScreenVisible();
        }
    }

    private boolean verifyIfNessarySeeekTo(int targetFrame) {
        long seekToPts = INITIAL_ZERO_VALUE;
        long curPts = INITIAL_ZERO_VALUE;
        if (foldDynamicWallpaperPlayer != null) {
            // Converts the frame into a presentation time and compares it with the player's
            // current PTS using FoldableWallpaperPlayer.absValueSmallerOne; a true result means a
            // seek is needed. Without a player both times stay 0.
            seekToPts = foldDynamicWallpaperPlayer.convertFrameToPresentationTime(targetFrame);
            curPts = foldDynamicWallpaperPlayer.getCurPTS();
        }
        LogUtil.i(TAG, "valid seekTo: %d, %d", seekToPts, curPts);
        boolean verifyIfNessarySeeekToMinute =
                !FoldableWallpaperPlayer.absValueSmallerOne(seekToPts, curPts);
        LogUtil.i(TAG, "verifyIfNessarySeeekTo: %b", verifyIfNessarySeeekToMinute);
        return verifyIfNessarySeeekToMinute;
    }

    private void bigScreenVisible() {
        LogUtil.i(TAG, "bigScreenVisible: %d, %b, %b, %b", mTargetFrame, isLauncherVisible,
                switchToSmallScreen, isRunning);
        // Skipped while the keyguard is locked, after a seek in this visible period, while
        // switching to the small screen, or while the unfold animation runs.
        if (CommonUtils.isKeyguardLocked(GlobalContext.getContext()) || isLauncherVisible
                || switchToSmallScreen || isRunning) {
            return;
        }

        // on the big screen the folded-state frame is replaced by the last expanded frame
        mTargetFrame = mTargetFrame == mTotalFrameCount ? --mTargetFrame : mTargetFrame;
        // With 120 frames, a folded target of 120 was lowered to 119 above; other targets are
        // sought unchanged.
        seekToTargetFrame(mTargetFrame);
        isLauncherVisible = true;
    }

    /**
     * sets small screen or big screen on surface change
     *
     * @param isSmallScreen true if it's small screen, else false
     * @param switchFromFoldToExpand true if the surface change comes from a fold switch
     */
    public void onSurfaceChanged(boolean isSmallScreen, boolean switchFromFoldToExpand) {
        LogUtil.i(TAG, "onSurfaceChanged %b %b %d", isSmallScreen, switchFromFoldToExpand,
                mTargetFrame);
        // Without a player the call is ignored entirely, and the flags keep their previous values.
        if (foldDynamicWallpaperPlayer == null) {
            return;
        }
        this.switchFromFoldToExpand = switchFromFoldToExpand;
        this.isSmallScreen = isSmallScreen;
        // A fold switch either folds with a sensor release or rewinds to frame 0; any other
        // surface change only seeks to the resting frame for that size.
        if (switchFromFoldToExpand) {
            if (isSmallScreen) {
                switchToFoldedState();
            } else {
                switchToExpandedState();
            }
        } else {
            if (isSmallScreen) {
                mTargetFrame = getFoldedStateFrame();
            } else {
                mTargetFrame = getExpandedStateLastFrame();
            }
            seekToTargetFrame(mTargetFrame);
        }
    }

    private void switchToFoldedState() {
        // Angle updates stop before the folded frame is shown.
        releaseSensor();
        mTargetFrame = getFoldedStateFrame();
        LogUtil.i(TAG, "switchToFoldedState : %d", mTargetFrame);
        seekToTargetFrame(mTargetFrame);
    }

    private void switchToExpandedState() {
        LogUtil.i(TAG, "switchToExpandedState: %b", isRunning);
        // A running unfold animation is left alone instead of being rewound.
        if (isRunning) {
            return;
        }
        seekToTargetFrame(INITIAL_ZERO_VALUE);
    }

    /**
     * reapplies the wallpaper with a new config
     *
     * @param wallpaperConfig the config of Wallpaper
     * @param uiMode the ui mode (light or dark or current mode)
     */
    public void reapplyWallpaper(WallpaperConfig wallpaperConfig, int uiMode) {
        LogUtil.i(TAG, "reapplyWallpaper:");
        mConfig = (FoldableDynamicWallpaperConfig) wallpaperConfig;
        if (foldDynamicWallpaperPlayer != null) {
            foldDynamicWallpaperPlayer.reapplyWallpaper(wallpaperConfig, uiMode);
        }
        // Frame values are recomputed even without a player, in which case they drop to 0 frames
        // and a step of 1.
        initParametersRelatedWithVideoRate();
        initTargetFrameAndPlay(isSmallScreen);
    }

    /**
     * called at the engine destroy stage
     */
    public void onDestroy() {
        LogUtil.i(TAG, "onEngineDestroy");
        // Sensor and thread priority are released first, and the pending player release is
        // cancelled before destroy. The state listener is unregistered only if initEventListener
        // created the state manager.
        releaseSensor();
        CommonUtils.promoteThreadsPriority(false);
        if (foldDynamicWallpaperPlayer != null) {
            cancelRelease();
            foldDynamicWallpaperPlayer.destroy();
        }
        if (mStateManager != null) {
            mStateManager.unregisterStateListener(mScreenStateListener);
        }
    }

    /**
     * play the animation from 0th frame to last frame
     */
    private synchronized void playAnimationFromOneToLastFrame() {
        LogUtil.i(TAG, "play2LastFrame: s = %b", isSmallScreen);
        // The small-screen path needs both the surface-reported size and the configuration's
        // folded state; otherwise the unfold path runs and checks for itself whether it may play.
        if (isSmallScreen && isFoldedState) {
            playOnSmallScreen();
        } else {
            playOnBigScreen();
        }
    }

    /**
     * send one UniPerf command and schedule the message to turn it off.
     */
    private void sendUniPerfCommand() {
        LogUtil.i(TAG, "sendUniPerfCommand");
        CommonUtils.sendUniPerfEvent(CommonUtils.UNIPERF_EVENT_WALLPAPER_ANIMATION, CommonUtils.UNIPERF_EVENT_ON);
        // Removing any pending off message first makes repeated calls extend the boost to 1400 ms
        // after the latest one.
        mHandler.removeMessages(MESSAGE_UNIPERF_OFF);
        mHandler.sendEmptyMessageDelayed(MESSAGE_UNIPERF_OFF, UNIPERF_COMMAND_DURATION);
    }

    /**
     * force turn off the UniPerf.
     */
    private void sendOffUniPerfCommand() {
        LogUtil.i(TAG, "sendOffUniPerfCommand");
        CommonUtils.sendUniPerfEvent(CommonUtils.UNIPERF_EVENT_WALLPAPER_ANIMATION, CommonUtils.UNIPERF_EVENT_OFF);
    }

    /**
     * seek to the folded-state frame on small screen
     */
    private void playOnSmallScreen() {

        mTargetFrame = getFoldedStateFrame();
        // When the player already sits at the folded frame, nothing is sought, and only a codec
        // status of 3 leads to releaseOnSucceed.
        if (!verifyIfNessarySeeekTo(mTargetFrame)) {
            // no seek needed: release the codec if it is still started
            if (foldDynamicWallpaperPlayer != null
                    && foldDynamicWallpaperPlayer.getCodecStatus() == 3) {
                foldDynamicWallpaperPlayer.releaseOnSucceed();
            }
            return;
        }
        // Otherwise angle updates stop and any animation is halted before the seek to the folded
        // frame.
        releaseSensor();
        stopAnimation();
        seekToTargetFrame(mTotalFrameCount);

    }

    /**
     * stops all animations
     */
    private void stopAnimation() {
        if (foldDynamicWallpaperPlayer != null) {
            foldDynamicWallpaperPlayer.stopAnimation();
            // isRunning and the boost are cleared only when a player exists.
            isRunning = false;
            sendOffUniPerfCommand();
        }
    }

    private synchronized void playOnBigScreen() {
        if (foldDynamicWallpaperPlayer == null) {
            LogUtil.i(TAG, "playOnBigScreen no player");
            return;
        }
        // Registering first means angle updates resume even when the animation below is not
        // started.
        registerSensor();
        switchToSmallScreen = false;
        // Marks that the following angle changes belong to this unfold, which changes how the
        // sensor handler picks its frame step.
        playFromOneToLastFrame = true;
        isLauncherVisible = CommonUtils.isLauncherTop(GlobalContext.getContext())
                || CommonUtils.isLauncherVisible(GlobalContext.getContext());
        boolean isKeyguardLocked = CommonUtils.isKeyguardLocked(GlobalContext.getContext());
        int curFrame = foldDynamicWallpaperPlayer.getCurrentFrame();
        LogUtil.i(TAG, "playOnBigScreen isRunning %b, %b, %b, %b, %b, %d", isRunning,
                isLauncherVisible, isKeyguardLocked, mVisible, switchFromFoldToExpand, curFrame);
        // Starts only when idle, after a fold-to-expand switch, and when the launcher is visible,
        // the keyguard is locked or the wallpaper is visible.
        if (!isRunning && switchFromFoldToExpand && (isLauncherVisible || isKeyguardLocked
                || mVisible)) {
            // The order is: stop any earlier animation, raise thread priority, boost for 1400 ms,
            // seek by presentation time, then mark running before playback so that sensor events
            // stop moving the frame. The player is then reset to frame 0 and plays to the last
            // expanded frame with the linear step.
            stopAnimation();
            CommonUtils.promoteThreadsPriority(true);
            sendUniPerfCommand();
            foldDynamicWallpaperPlayer.seekToFrameByPresentationTime();
            isRunning = true;
            LogUtil.i(TAG, "playOnBigScreen starting");
            mTargetFrame = getExpandedStateLastFrame();
            foldDynamicWallpaperPlayer.setCurrentFrame(INITIAL_ZERO_VALUE);
            foldDynamicWallpaperPlayer.setFrameStep(linearAnimationExtractFrameStep);
            foldDynamicWallpaperPlayer.playAnimation(INITIAL_ZERO_VALUE, mTargetFrame);
        } else {
            LogUtil.i(TAG, "playOnBigScreen return");
        }
    }

    private int getPlayAnimationDurationThresholdCorrespondFrame() {
        // The float product is truncated; at 24 fps, 24 * 700 * 0.001 = 16.8 becomes 16 frames.
        int linearAnimationUniformFrame =
                (int) (mVideoFrameRate * ANIMATION_PLAY_DURATION_THRESHOLD
                        * MILLISECOND_TO_SECOND);
        LogUtil.i(TAG, "getLinearAnimationUniformFrame: %d", linearAnimationUniformFrame);
        return linearAnimationUniformFrame;
    }

    private int getBasicExtractFrameStepDurationThresholdCorrespondFrame() {
        // Truncated the same way; at 24 fps, 9.6 becomes 9 frames.
        int extractStepThreshold = (int) (mVideoFrameRate
                * BASIC_EXTRACT_FRAME_STEP_DURATION_THRESHOLD * MILLISECOND_TO_SECOND);
        LogUtil.i(TAG, "getExtractStepThreshold: %d", extractStepThreshold);
        return extractStepThreshold;
    }

    /**
     * seekToTargetFrame for foldDynamicWallpaperPlayer
     *
     * @param targetFrame number of target frame index
     */
    private void seekToTargetFrame(int targetFrame) {
        // Without a player, seeks are dropped.
        if (foldDynamicWallpaperPlayer != null) {
            foldDynamicWallpaperPlayer.seekToTargetFrame(targetFrame);
        }
    }

    private boolean isPrimaryUser() {
        UserManager userManager = (UserManager) GlobalContext.getContext()
                .getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            Log.i(TAG, "UserManager is null");
            return false;
        }
        // Only the system user counts; a missing UserManager also yields false, which keeps
        // onCommand ignoring every command.
        boolean isAdmin = userManager.isSystemUser();
        Log.i(TAG, "is system user :" + isAdmin);
        return isAdmin;
    }

    /**
     * init fold sensor
     */
    public void initFoldSensor() {
        // The listener is always created. mPostureSensor stays null when the manager is missing or
        // reports no sensor, after which registerSensor only logs and releaseSensor does nothing;
        // otherwise the first listed sensor is used.
        mSensorEventListener = new CustomSensorEventListener();
        mSensorManager = (SensorManager) GlobalContext.getContext()
                .getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            LogUtil.i(TAG, "mSensorManager != null");
            // sensor type 36 reports the posture (hinge angle) data
            List<Sensor> sensors = mSensorManager.getSensorList(36);
            if (sensors != null && !sensors.isEmpty()) {
                mPostureSensor = sensors.get(0);
            }
        }
    }

    private void registerSensor() {
        LogUtil.i(TAG, "registerListener:");
        if (mPostureSensor != null) {
            mSensorManager.registerListener(mSensorEventListener, mPostureSensor,
                    SensorManager.SENSOR_DELAY_GAME);
        } else {
            LogUtil.e(TAG, "mPostureSensor is null");
        }
    }

    private void releaseSensor() {
        LogUtil.i(TAG, "unregisterListener:");
        if (mPostureSensor != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * init event listener
     */
    public void initEventListener() {
        isFreezingScreen = false;
        // The handler runs on the UI looper and handles only the delayed UniPerf off message;
        // freeze events also post their work to it.
        mHandler = new Handler(GlobalContext.getUIHandler().getLooper(), msg -> {
            if (msg.what == MESSAGE_UNIPERF_OFF) {
                sendOffUniPerfCommand();
            }
            return true;
        });
        mStateManager = FoldableScreenStateManager.getInstance();
        mScreenStateListener = new FoldableScreenStateListener();
        mStateManager.registerStateListener(mScreenStateListener);
        registerSensor();
    }

    /**
     * called by configurationChanged
     *
     * @param newConfig new Configuration
     * @param isSmallScreen true if it's small screen, else false
     */
    public void onConfigurationChanged(Configuration newConfig, boolean isSmallScreen) {
        // The folded state is always tracked. While hidden, the size and switch flags are recorded
        // so the next play is treated as a fold switch, and folding while hidden also blocks
        // sensor handling until playOnBigScreen.
        isFoldedState = isSmallScreen;
        if (!mVisible) {
            this.isSmallScreen = isSmallScreen;
            switchFromFoldToExpand = true;
            if (isSmallScreen) {
                switchToSmallScreen = true;
            }
        }
        if (mWallpaperView != null) {
            mWallpaperView.onConfigurationChanged(newConfig);
        }
    }

    /**
     * marks the screen as off when the power goes off
     *
     * @param isInPowerOff stores current phone state
     */
    public void onPowerStateChanged(boolean isInPowerOff) {
        // Power-on is not handled here; screen-on arrives through the lockscreen command.
        if (isInPowerOff) {
            setScreenOff(true);
        }
    }

    /**
     * setScreenOff
     *
     * @param isScreenOff true if screen off else false
     */
    public void setScreenOff(boolean isScreenOff) {
        if (foldDynamicWallpaperPlayer != null) {
            foldDynamicWallpaperPlayer.setScreenOff(isScreenOff);
        }
    }

    @Override
    public void onAodModeChanged(WallpaperConfig config, boolean isInPowerOff, int mWallpaperUiMode) {

    }

    /**
     * Receives posture readings and, on the expanded screen, turns each accepted angle into a
     * frame, either by seeking directly or by animating from the current frame.
     */
    public class CustomSensorEventListener implements SensorEventListener {

        private CustomSensorEventListener() {
        }

        @Override
        public void onAccuracyChanged(Sensor s, int i) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            LogUtil.i(TAG, "onSensorChanged: s = %b, %b", isSmallScreen, switchToSmallScreen);
            // in folded state or small screen, angle data is not required
            if (isSmallScreen || switchToSmallScreen) {
                return;
            }
            onSensorChangedOnBigScreen(event);
        }

        private void onSensorChangedOnBigScreen(SensorEvent event) {
            // Readings that fail the reliability or converge check are rejected before any state
            // is touched.
            if (verifySensorReliability(event) || verifySensorConverge(event)) {
                LogUtil.i(TAG, "onSensorChangedOnBigScreen verify failed");
                return;
            }
            cancelRelease();
            float degree = event.values[0];

            LogUtil.i(TAG, "degree: %f, %f, %b", preDegree, degree, isRunning);
            // Small changes return before preDegree is updated, so a drift of 1 degree per reading
            // accumulates until it is 2 away from the last accepted angle.
            if (absValueSmallerThreshold(preDegree, degree)) {
                return;
            }
            // The direction is taken before preDegree is overwritten; preDegree keeps updating
            // even while an animation runs.
            boolean angleIncrease = preDegree <= degree;
            preDegree = degree;

            // the frame changed by user actively is blocked while the automatic animation is
            // running.
            if (isRunning) {
                return;
            }
            // Example with 120 frames: 100 degrees gives floor(55 / (133 / 120)) = floor(49.6) =
            // 49, and the min keeps the result at or below 119.
            mTargetFrame = Math.min(convertDegreeToFrameIndex(degree), getExpandedStateLastFrame());

            isLauncherVisible = CommonUtils.isLauncherTop(GlobalContext.getContext())
                    || CommonUtils.isLauncherVisible(GlobalContext.getContext());
            boolean isKeyguardLocked = CommonUtils.isKeyguardLocked(GlobalContext.getContext());
            LogUtil.i(TAG, "Snesorchanged launcherVisible: %b, %b", isLauncherVisible,
                    isKeyguardLocked);
            // When neither the launcher nor the keyguard is showing, the frame jumps directly;
            // otherwise it animates from the current frame.
            if (!isLauncherVisible && !isKeyguardLocked) {
                seekToTargetFrame(mTargetFrame);
            } else {
                int currentFrame = foldDynamicWallpaperPlayer.getCurrentFrame();
                boolean isPlayToLastFrame = currentFrame == getExpandedStateLastFrame();
                LogUtil.i(TAG, "onSensorChangedOnBigScreen:  %d, %d, %b, %b, %b", currentFrame,
                        mTargetFrame, isPlayToLastFrame, angleIncrease, playFromOneToLastFrame);
                // a decreasing angle ends the playback from the first to the last frame
                if (!angleIncrease) {
                    LogUtil.i(TAG, "angleIncrease return ");
                    playFromOneToLastFrame = false;
                }
                // skip when the first-to-last playback already sits on the last frame and the
                // angle keeps increasing
                if (!playFromOneToLastFrame || !isPlayToLastFrame || !angleIncrease) {
                    CommonUtils.promoteThreadsPriority(true);
                    playAnimationOnSensorChanged();
                }
            }
        }

        private void playAnimationOnSensorChanged() {
            if (foldDynamicWallpaperPlayer != null) {
                int playFrom = foldDynamicWallpaperPlayer.getCurrentFrame();
                // Example at 30 fps, with thresholds of 21 and 12 frames: going from frame 10 to
                // 70 is a gap of 60, above 21, so the step is 60 / 12 = 5, while a gap of 15 uses
                // step 1. During unfold playback the configured linear step wins.
                int playToDiff = Math.abs(playFrom - mTargetFrame);
                int playToInterval;
                if (playFromOneToLastFrame) {
                    LogUtil.i(TAG, "small screen off and switching happen simultaneously,"
                            + " force to reset");
                    playToInterval = getLinearAnimationExtractFrameStep();
                } else if (playToDiff > playAnimationDurationThresholdCorrespondFrame) {
                    playToInterval = playToDiff
                            / basicExtractFrameStepDurationThresholdCorrespondFrame;
                } else {
                    playToInterval = 1;
                }
                foldDynamicWallpaperPlayer.setFrameStep(playToInterval);
                LogUtil.i(TAG, "interval = : %d", playToInterval);
                foldDynamicWallpaperPlayer.playAnimation(playFrom, mTargetFrame);
            }
        }

        private boolean absValueSmallerThreshold(float preDegree, float degree) {
            return Math.abs(preDegree - degree) < DEGREE_THRESHOLD;
        }

        private boolean verifySensorReliability(SensorEvent event) {
            // A reading without a reliability value is rejected.
            if (event.values.length <= INDEX_SENSOR_RELIABILITY) {
                LogUtil.i(TAG, "verifySensorReliability exception");
                return true;
            }
            float sensorReliability = event.values[INDEX_SENSOR_RELIABILITY];
            // Only reliability values of exactly -1 or -2 reject the reading.
            if (sensorReliability != INDEX_SENSOR_NO_DATA_EXCEPTION
                    && sensorReliability != INDEX_SENSOR_FALL_PROTECTION_EXCEPTION) {
                return false;
            }
            LogUtil.i(TAG, "sensorReliability %f ", sensorReliability);
            return true;
        }

        private boolean verifySensorConverge(SensorEvent event) {
            float converge = INITIAL_ZERO_VALUE;
            // A missing converge value counts as 0 and passes; 0.05 rejects the reading, while
            // 0.04 passes.
            if (event.values.length > INDEX_SENSOR_CONVERGE) {
                converge = event.values[INDEX_SENSOR_CONVERGE];
            }
            LogUtil.i(TAG, "converge %f ", converge);
            return converge > SENSOR_CONVERGE;
        }
    }

    private int convertDegreeToFrameIndex(float degree) {
        // Each frame covers DEGREE_RANGE / mTotalFrameCount degrees. With 133 frames that is one
        // degree per frame: 45.9 gives 0, 100 gives 55, and 178 or more is capped at 132 by the
        // min.
        int index = degree < START_DEGREE ? INITIAL_ZERO_VALUE
                : (int) Math.min(
                        Math.floor((degree - START_DEGREE) / (DEGREE_RANGE / mTotalFrameCount)),
                        mTotalFrameCount - 1);
        LogUtil.i(TAG, "convertDegreeToFrameIndex: %f, %d", degree, index);
        return index;
    }

    private class FoldableScreenStateListener implements OnStateChangedListener {

        @Override
        public void onStateChange(final boolean isFreezingEvent) {
            LogUtil.i(TAG, "onFoldableScreenChange:%b->%b, %b",
                    isFreezingScreen, isFreezingEvent, mVisible);
            // Repeated events with the same value are ignored.
            if (isFreezingScreen != isFreezingEvent) {
                isFreezingScreen = isFreezingEvent;
                if (isFreezingScreen) {
                    // Set at once so sensor frames stop, while the posted work stops a running
                    // animation and starts the codec on the handler's looper.
                    switchToSmallScreen = true;
                    cancelRelease();
                    mHandler.post(() -> {
                        if (foldDynamicWallpaperPlayer != null) {
                            if (isRunning) {
                                stopAnimation();
                            }
                            startMediaCodecIfNeeded();
                        }
                    });
                } else {
                    mHandler.post(() -> {
                        LogUtil.i(TAG, "playAnimation onFoldableScreenChange: ");
                        // Leaving the freeze plays through playAnimationFromOneToLastFrame unless
                        // an animation already runs; the play helpers read isSmallScreen and
                        // isFoldedState when the posted work runs.
                        if (!isRunning) {
                            playAnimationFromOneToLastFrame();
                        }
                    });
                }
            }
        }
    }

    /**
     * cancel the pending release of the player
     */
    private void cancelRelease() {
        LogUtil.i(TAG, "cancelRelease:");
        if (foldDynamicWallpaperPlayer != null) {
            foldDynamicWallpaperPlayer.cancelRelease();
        }
    }

    /**
     * sets the GL wallpaper view
     *
     * @param wallpaperView IWallpaperView interface
     */
    public void configGLWallpaperView(IWallpaperView wallpaperView) {
        LogUtil.i(TAG, "configGLWallpaperView:");
        // The view receives visibility, configuration and media callbacks; until this is called,
        // those calls are skipped.
        mWallpaperView = wallpaperView;
    }

    /**
     * sets the GL surface and initializes the player on it
     *
     * @param glSurface GLSurface
     */
    public void configGLSurface(Surface glSurface) {
        LogUtil.i(TAG, "configGLSurface");
        mSurface = glSurface;
        // Each call builds a new player from the stored config and the last recorded ui mode.
        initPlayer(mWallpaperUiMode);
    }
}
