/*
 * Drives a foldable-phone video wallpaper by choosing which frame range of one video to show or
 * play for each screen state. The video is split into segments: small-screen waking-up,
 * small-screen going-to-sleep, big-to-small transition, and a big-screen range whose frames are
 * driven by the hinge angle. Engine callbacks, wallpaper commands, settings observers, the
 * fold-freeze listener and the hinge sensor all update shared volatile flags such as isScreenOff,
 * isScreenFullBlack and mIsFreezingScreen. These flags then select a segment that
 * FoldOneTakePlayer seeks to or plays. The player exists only after onSurfaceCreated, or
 * configGlSurface in OpenGL mode, has run initPlayer.
 */
package com.hihonor.wallpaper.foldonetake;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.FoldableScreenStateManager;
import com.hihonor.wallpaper.OnStateChangedListener;
import com.hihonor.wallpaper.StateManager;
import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.base.IWallpaperEngineEvent;
import com.hihonor.wallpaper.base.IWallpaperServiceEvent;
import com.hihonor.wallpaper.base.ThemeParser;
import com.hihonor.wallpaper.base.WallpaperConstants;
import com.hihonor.wallpaper.base.openGL.view.IGLSurface;
import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.AodConfigurationUtils;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.StandByConfigurationUtils;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

import java.util.List;

public class FoldOneTakeController
        implements IWallpaperServiceEvent, IWallpaperEngineEvent, IAnimationStateListener, IGLSurface {
    private static final String TAG = "FDOneTakeCtrl";
    /**
     * Hinge angles from START_DEGREE to END_DEGREE map linearly onto the big-screen frame range,
     * which makes DEGREE_RANGE 133 degrees wide.
     */
    private static final float START_DEGREE = 45.0F;
    private static final float END_DEGREE = 178.0F;
    private static final float DEGREE_RANGE = END_DEGREE - START_DEGREE;
    /**
     * Hinge readings that differ from the last accepted angle by less than this many degrees are
     * ignored, which filters out sensor jitter.
     */
    private static final float DEGREE_THRESHOLD = 2.0F;

    private static final int UNIPERF_COMMAND_DURATION = 2500;
    private static final int BASIC_EXTRACT_FRAME_STEP_DURATION_THRESHOLD = 400;
    private static final int ANIMATION_PLAY_DURATION_THRESHOLD = 700;
    /**
     * Frame step used when the big-screen range is played from its start to the last frame after
     * unfolding. It is capped by the configured maximum extractor step.
     */
    private static final int EXTRACTOR_FRAME_INTERVAL = 2;
    private static final int MESSAGE_UNIPERF_OFF = 1;
    /**
     * Delay in milliseconds before a small screen that went to sleep without full-screen AOD is
     * sent back to frame 0.
     */
    private static final int DURATION_RESET_TO_FIRST_FRAME = 150;
    /**
     * Sentinel stored in mPreDegree so that the next hinge reading is compared with -1 degrees. It
     * is also one of the reliability values that reject a sensor event.
     */
    private static final float INVALID_DEGREE = -1.0F;
    /**
     * Converts a millisecond duration multiplied by frames per second into a frame count.
     */
    public static final float MILLISECOND_TO_SECOND = 0.001F;

    private FoldOneTakeThemeParser themeParser;
    private FoldOneTakeConfig mConfig;
    private FoldOneTakePlayer player;

    private SensorManager mSensorManager;
    private boolean mHasEnterStandBy;
    /**
     * Set whenever a standby setting turns on, and consumed by the next small-screen wake-up,
     * which then skips its animation once.
     */
    private boolean mIsFirstExitStandBy;
    private CustomSensorEventListener mSensorEventListener;
    private Sensor mPostureSensor;
    private int mSmallWakingUpFrameCount;
    /**
     * Volatile flags written by commands, display callbacks and the fold listener and read
     * elsewhere. isRunning is true while the controller has started a segment animation that has
     * not ended or been stopped.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isScreenOff = false;
    private volatile boolean isScreenFullBlack = false;
    /**
     * Set by the hinge handler when the launcher is on top or visible, and by bigScreenVisible.
     * Hiding the wallpaper clears it.
     */
    private boolean mIsLauncherVisible = false;
    private boolean isPrimaryUser;
    private int mWallpaperUiMode;
    private boolean mIsSmallScreen;
    /**
     * Screen size seen at the previous surface change, used to tell a real fold or unfold from a
     * plain resize.
     */
    private boolean mPreIsSmallScreen;
    private boolean mVisible = true;
    private volatile boolean mIsFreezingScreen = false;
    /**
     * Frame the wallpaper should rest on. It is updated by hinge events even while the screen is
     * freezing.
     */
    private volatile int mTargetFrame;
    private int mVideoTotalFrameCount;
    private int mVideoFrameRate;
    private int mSmallScreenLastFrame;
    /**
     * Frame counts derived from the duration thresholds and the video frame rate. They decide when
     * hinge playback skips frames and by how much.
     */
    private int playAnimationDurationThresholdCorrespondFrame = 0;
    private int basicExtractFrameStepDurationThresholdCorrespondFrame = 1;

    private Surface mSurface;
    private IWallpaperView mWallpaperView;
    private float mPreDegree = 0;

    private StateManager mStateManager;
    private FoldableScreenStateListener mScreenStateListener;
    private Handler mHandler;
    private boolean isSendUniPerfCommand = false;
    private int animationPlayDurationThreshold = 0;
    private int basicExtractorFrameStepDurationThreshold = 0;
    private Runnable resetToFirstFrameRunnable;
    /**
     * True after the display switches to the small screen, until a wake-up, going-to-sleep or
     * full-black AOD path consumes it. The fold listener and the two-segment sleep path read it.
     */
    private boolean isTransformScreen = false;
    private boolean mIsFullScreenAod;
    private int mMaxExtractorFrameStep;
    private int mBigPlayFrameRate;
    private int mSmallPlayFrameRate;

    // four segment animation dependent field
    private boolean supportFourSeagmentAnimation;
    /**
     * Segment boundaries inside the single video, rebuilt by initParametersRelatedWithVideoRate
     * whenever the config or the player changes.
     */
    private int mSmallWakingupStartFrame;
    private int mSmallWakingupEndFrame;
    private int mSmallGoingtoSleepStartFrame;
    private int mSmallGoingtoSleepEndFrame;
    private int mBigToSmallStartFrame;
    private int mBigToSmallEndFrame;
    private int mBigScreenStartFrame;

    /**
     * Runs on the UI handler and reacts to the three URIs registered in registerStandByObserver.
     */
    private final ContentObserver mObserver = new ContentObserver(GlobalContext.getUIHandler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            // Either standby setting turning on arms mIsFirstExitStandBy, so the first wake-up
            // afterwards shows no animation.
            if (StandByConfigurationUtils.STANDBY_SUPPORT_POSTURE_URI.equals(uri)) {
                mHasEnterStandBy = StandByConfigurationUtils.isStandBySupportPostureOn();
                if (mHasEnterStandBy) {
                    mIsFirstExitStandBy = true;
                }
                LogUtil.i(TAG, "receive standby change, isStandBySupportPostureOn: " + mHasEnterStandBy);
            } else if (StandByConfigurationUtils.STANDBY_DISP_STATUS_URI.equals(uri)) {
                mHasEnterStandBy = StandByConfigurationUtils.isStandByDispStatusOn();
                if (mHasEnterStandBy) {
                    mIsFirstExitStandBy = true;
                }
                LogUtil.i(TAG, "receive standby change, isStandByDispStatusOn: " + mHasEnterStandBy);
            } else if (WallpaperConstants.HN_FOLD_DISPLAY_MODE_PREPARE_URI.equals(uri)) {
                // Before the fold display mode switches, playback is stopped and the codec is
                // flushed and restarted so that the player is ready for the other screen.
                LogUtil.i(TAG, "prepare to switch screen");
                stopAnimation();
                if (player != null) {
                    player.flushMediaCodec();
                }
                startMediaCodecIfNeeded();
            }
        }
    };

    /**
     * The parser must be a FoldOneTakeThemeParser, otherwise the cast throws. Its config is read
     * later, in onSurfaceCreated.
     */
    public FoldOneTakeController(ThemeParser themeParser) {
        this.themeParser = (FoldOneTakeThemeParser) themeParser;
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceCreated");
        registerStandByObserver();
        mWallpaperUiMode = CommonUtils.getWallPaperUiMode();
        mIsFullScreenAod = AodConfigurationUtils.isInFullScreenAodMode();
        mConfig = (FoldOneTakeConfig) themeParser.getWallpaperConfig();
        mPreIsSmallScreen = CommonUtils.isSmallScreen();
        mSmallWakingUpFrameCount = mConfig.getSmallWakingupFrameCount();
        isPrimaryUser = CommonUtils.isPrimaryUser();
        if (isPrimaryUser) {
            initFoldSensor();
        }
        initEventListener();
        if (!mConfig.getUseOpenGL()) {
            mSurface = holder.getSurface();
            initPlayer();
        }
    }

    private void registerStandByObserver() {
        ContentResolver contentResolver = GlobalContext.getContext().getContentResolver();
        contentResolver.registerContentObserver(StandByConfigurationUtils.STANDBY_SUPPORT_POSTURE_URI, true,
                mObserver);
        contentResolver.registerContentObserver(StandByConfigurationUtils.STANDBY_DISP_STATUS_URI, true, mObserver);
        contentResolver.registerContentObserver(WallpaperConstants.HN_FOLD_DISPLAY_MODE_PREPARE_URI, true, mObserver);
    }

    private void unRegisterStandByObserver() {
        GlobalContext.getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged: %d ,%d, %b,%b ", width, height, mVisible, isPrimaryUser);
        if (player == null) {
            return;
        }
        // Resetting the previous angle means the next hinge reading of 1 degree or more passes the
        // jitter filter, so the frame is refreshed after the surface change.
        mPreDegree = INVALID_DEGREE;
        player.updateSurface(holder);
        mIsSmallScreen = CommonUtils.isSmallScreen(width, height);
        // Non-primary users never set up the fold sensor, so they simply rest on the final frame
        // for the current screen size.
        if (!isPrimaryUser) {
            seekToTargetFrame(mIsSmallScreen ? mSmallScreenLastFrame : mVideoTotalFrameCount);
        } else {
            if (mPreIsSmallScreen != mIsSmallScreen) {
                onDisplayChanged(true);
            } else {
                onDisplayChanged(false);
            }
            mPreIsSmallScreen = mIsSmallScreen;
        }
    }

    /**
     * Without a size change, the small screen returns to its resting frame and the big screen
     * re-seeks its current frame. With a size change, the flags choose the segment. Full-screen
     * AOD going black on the small screen plays the going-to-sleep segment, and unfolding from
     * full black plays the big-screen range up to the last frame.
     */
    public void onDisplayChanged(boolean isScreenChanged) {
        LogUtil.i(TAG, "onDisplayChanged: %b %b %b %b %b", isScreenChanged, mIsSmallScreen, isScreenOff,
                isScreenFullBlack, mIsFullScreenAod);
        if (!isScreenChanged) {
            int currentFrame = player.getCurrentFrame();
            mTargetFrame = mIsSmallScreen ? mSmallScreenLastFrame : currentFrame;
            seekToTargetFrame(mTargetFrame);
            return;
        }
        if (mIsSmallScreen) {
            // Marks that a fold to the small screen happened. The fold listener then plays
            // big-to-small, and a two-segment going-to-sleep skips its animation once.
            isTransformScreen = true;
            if (isScreenOff && isScreenFullBlack && mIsFullScreenAod) {
                isTransformScreen = false;
                mTargetFrame = mSmallGoingtoSleepStartFrame;
                seekToTargetFrame(mTargetFrame);
                player.setFrameStep(1);
                isRunning = true;
                player.playAnimation(mSmallGoingtoSleepStartFrame, mSmallGoingtoSleepEndFrame);
            } else if (isScreenFullBlack) {
                mTargetFrame = mSmallWakingupStartFrame;
                seekToTargetFrame(mTargetFrame);
            } else if (isScreenOff) {
                // With the screen off, the small screen only re-seeks when the launcher was
                // showing. Otherwise it keeps whatever frame it has.
                if (mIsLauncherVisible) {
                    mTargetFrame = mSmallGoingtoSleepStartFrame;
                    seekToTargetFrame(mTargetFrame);
                }
            } else if (mIsFreezingScreen) {
                mTargetFrame = mBigToSmallStartFrame;
                seekToTargetFrame(mTargetFrame);
            } else {
                mTargetFrame = mSmallGoingtoSleepStartFrame;
                seekToTargetFrame(mTargetFrame);
            }
        } else {
            if (isScreenFullBlack) {
                // The performance boost is switched off again in onAnimationEnd or stopAnimation,
                // driven by isSendUniPerfCommand.
                sendUniPerfCommand();
                seekToTargetFrame(mBigScreenStartFrame);
                isRunning = true;
                player.setFrameStep(Math.min(EXTRACTOR_FRAME_INTERVAL, mMaxExtractorFrameStep));
                player.playAnimation(mBigScreenStartFrame, mVideoTotalFrameCount);
            } else if (mIsFreezingScreen) {
                mTargetFrame = mBigScreenStartFrame;
                seekToTargetFrame(mTargetFrame);
            } else if (!mIsLauncherVisible && isScreenOff) {
                seekToTargetFrame(mVideoTotalFrameCount);
            }
        }
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        if (player != null) {
            player.updateSurface(holder);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mWallpaperView != null) {
            mWallpaperView.onConfigurationChanged(newConfig);
        }
    }

    private void setScreenOff(boolean isScreenOff) {
        if (player != null) {
            player.setScreenOff(isScreenOff);
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        LogUtil.i(TAG, "onVisibilityChanged: v = %b, s = %b", visible, mIsSmallScreen);
        mIsSmallScreen = CommonUtils.isSmallScreen();
        mVisible = visible;
        if (mVisible) {
            if (mWallpaperView != null) {
                mWallpaperView.onVisibilityChanged(true);
            }
            // During a fold the freeze listener owns the frame, so becoming visible does not seek.
            if (mIsFreezingScreen) {
                return;
            }
            if (!isPrimaryUser) {
                seekToTargetFrame(mIsSmallScreen ? mSmallScreenLastFrame : mVideoTotalFrameCount);
            } else {
                handleVisible();
            }
        } else {
            if (mWallpaperView != null) {
                mWallpaperView.onVisibilityChanged(false);
            }
            // Clearing this lets the next big-screen visibility run bigScreenVisible's seek again.
            mIsLauncherVisible = false;
        }
    }

    @Override
    public void onEngineDestroyed() {
        LogUtil.i(TAG, "onEngineDestroyed");
        releaseSensor();
        unRegisterStandByObserver();
        if (player != null) {
            cancelRelease();
            player.destroy();
        }
        if (mStateManager != null) {
            mStateManager.unregisterStateListener(mScreenStateListener);
        }
    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand action:" + action);
        // Reapply is handled for every user. The remaining commands are handled only for the
        // primary user, who has the fold sensor.
        if ("android.wallpaper.reapply".equals(action)) {
            reapplyWallpaper();
        }
        if (!isPrimaryUser) {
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
                break;
        }
    }

    /**
     * Cancels any pending reset to frame 0 first, so waking within 150 ms keeps the current frame.
     * The small screen plays the waking-up segment frame by frame, while the big screen only
     * re-arms the hinge sensor.
     */
    private void onWakingUp() {
        isScreenOff = false;
        setScreenOff(false);
        removeResetToFirstFrameRunnable();
        if (CommonUtils.isSmallScreen()) {
            // The first wake after standby turned on shows no animation and clears the flag, so
            // later wakes animate again.
            if (mIsFirstExitStandBy) {
                LogUtil.i(TAG, "no animation for first exit standBy onWakingUp");
                mIsFirstExitStandBy = false;
                return;
            }
            if (player == null) {
                return;
            }
            isTransformScreen = false;
            sendUniPerfCommand();
            seekToTargetFrame(mSmallWakingupStartFrame);
            player.setFrameStep(1);
            player.playAnimation(mSmallWakingupStartFrame, mSmallWakingupEndFrame);
        } else {
            registerSensor();
        }
        BigDataReporter.reportOnCommandSucceed("android.wallpaper.wakingup",
                "FoldOneTakeWallpaper", mConfig, mIsFullScreenAod);
    }

    /**
     * The codec is kept alive and started so that a sleep animation can play at once.
     */
    private void onGoingToSleep() {
        isScreenOff = true;
        setScreenOff(true);
        cancelRelease();
        startMediaCodecIfNeeded();

        if (mIsFullScreenAod) {
            if (CommonUtils.isSmallScreen()) {
                // In four-segment mode the going-to-sleep segment always plays. In two-segment
                // mode it is skipped once right after a fold to the small screen, and that skip
                // clears isTransformScreen.
                if (supportFourSeagmentAnimation) {
                    palyOnGoingToSleep();
                } else {
                    if (isTransformScreen) {
                        isTransformScreen = false;
                    } else {
                        palyOnGoingToSleep();
                    }
                }
            } else {
                // The big screen in AOD stops hinge updates while the screen is off.
                releaseSensor();
            }
        } else {
            if (CommonUtils.isSmallScreen()) {
                // Without full-screen AOD the small screen returns to frame 0 after a short delay,
                // and a wake-up can cancel that.
                resetToFirstFrame();
            }
        }
        BigDataReporter.reportOnCommandSucceed("android.wallpaper.goingtosleep",
                "FoldOneTakeWallpaper", mConfig, mIsFullScreenAod);
    }

    /**
     * Stops any running segment, which also turns off a pending boost, then plays the
     * going-to-sleep segment one frame at a time from its start frame.
     */
    private void palyOnGoingToSleep() {
        stopAnimation();
        seekToTargetFrame(mSmallGoingtoSleepStartFrame);
        isRunning = true;
        player.setFrameStep(1);
        player.playAnimation(mSmallGoingtoSleepStartFrame, mSmallGoingtoSleepEndFrame);
    }

    /**
     * Handles the power screen state sent with the lockscreen command. Turning on clears
     * full-black and re-arms the sensor on the big screen. Turning off stops the sensor and marks
     * the screen off and full-black.
     */
    private void onCommandLockScreen(Bundle extras) {
        if (extras == null || !extras.containsKey("screen_state_power")) {
            return;
        }
        String action = extras.getString("screen_state_power");
        LogUtil.i(TAG, "onCommand screen state: %s, %b, %b", action, isRunning, isScreenOff);
        if (action.equals("screen_turned_on_power")) {
            isScreenFullBlack = false;
            if (!CommonUtils.isSmallScreen()) {
                registerSensor();
            }
            isScreenOff = false;
            setScreenOff(false);
        } else if (action.equals("screen_turned_off_power")) {
            releaseSensor();
            isScreenOff = true;
            setScreenOff(true);
            isScreenFullBlack = true;
        }
    }

    /**
     * The runnable is created once and reused. Removing it before posting keeps at most one reset
     * pending. It checks the screen size again when it runs, because a fold within the delay makes
     * the reset wrong for the big screen.
     */
    private void resetToFirstFrame() {
        if (player != null) {
            player.stopAnimation();
        }
        if (resetToFirstFrameRunnable == null) {
            resetToFirstFrameRunnable = () -> {
                if (CommonUtils.isSmallScreen()) {
                    seekToTargetFrame(0);
                }
            };
        }
        removeResetToFirstFrameRunnable();
        mHandler.postDelayed(resetToFirstFrameRunnable, DURATION_RESET_TO_FIRST_FRAME);
    }

    private void removeResetToFirstFrameRunnable() {
        if (resetToFirstFrameRunnable != null) {
            mHandler.removeCallbacks(resetToFirstFrameRunnable);
        }
    }

    private void reapplyWallpaper() {
        LogUtil.i(TAG, "reapplyWallpaper");
        // After the config is reloaded, the player gets the new config, the segment boundaries are
        // recomputed from it and the video, and the screen rests on the final frame for its size.
        WallpaperConfigurationUtils.verifyWallpaperResources(8);
        if (themeParser == null) {
            LogUtil.i(TAG, "reapplyWallpaper themeParse is null");
            return;
        }
        themeParser.freshConfigOnReapplyWallpaper();
        mConfig = (FoldOneTakeConfig) themeParser.getWallpaperConfig();
        if (player != null) {
            player.reapplyWallpaper(mConfig, mWallpaperUiMode);
        }
        initParametersRelatedWithVideoRate();
        seekToLastFrame();
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        mWallpaperUiMode = uiMode;
        if (player != null) {
            player.onUiModeChanged(mWallpaperUiMode);
            initParametersRelatedWithVideoRate();
            seekToLastFrame();
        }
    }

    @Override
    public void onAnimationEnd() {
        if (isSendUniPerfCommand) {
            LogUtil.i(TAG, "onAnimationEnd");
            sendOffUniPerfCommand();
            isSendUniPerfCommand = false;
        }
        isRunning = false;
    }

    @Override
    public void onAnimationFailed(String msg) {
        LogUtil.i(TAG, "onAnimationFailed");
        BigDataReporter.reportOnCommandFailed("startCodec", "FoldOneTakeWallpaper", msg, mConfig,
                mIsFullScreenAod);
    }

    @Override
    public void onMediaFirsFrameReady() {
        if (mWallpaperView != null) {
            mWallpaperView.onMediaFirstReady();
        }
    }

    @Override
    public void onMediaReadyPrepare() {
        if (mWallpaperView != null) {
            mWallpaperView.onMediaReadyPrepare();
        }
    }

    @Override
    public void onMediaRelease() {
        if (mWallpaperView != null) {
            mWallpaperView.onMediaRelease();
        }
    }

    @Override
    public void onAodModeChanged(boolean isFullScreenAod) {
        this.mIsFullScreenAod = isFullScreenAod;
    }

    @Override
    public void onSimpleModeChanged(boolean hasGlobalDrawingEntity) {
    }

    @Override
    public void configGlSurface(Surface surface) {
        this.mSurface = surface;
        initPlayer();
    }

    @Override
    public void configGLWallpaperView(IWallpaperView wallpaperView) {
        this.mWallpaperView = wallpaperView;
    }

    @Override
    public void onEngineCreate(SurfaceHolder surfaceHolder) {
    }

    /**
     * The player is created before the parameters because the total frame count and the frame rate
     * come from it. Sensor registration is repeated here and does nothing when no posture sensor
     * was found.
     */
    public void initPlayer() {
        player = new FoldOneTakePlayer(mSurface, mConfig, this, mWallpaperUiMode);
        initParametersRelatedWithVideoRate();
        seekToLastFrame();
        registerSensor();
    }

    /**
     * Derives every segment boundary from the config and the player. Example, four-segment with 30
     * waking-up frames and 20 big-to-small frames: waking 0 to 29, sleeping 30 to 59, big-to-small
     * 60 to 79, big screen starts at 80, and the small screen rests on 30. Two-segment with 30
     * frames: waking 0 to 30, sleeping and big-to-small play backward from 30 to 0, and the big
     * screen starts at 31.
     */
    private void initParametersRelatedWithVideoRate() {
        // config
        mSmallWakingupStartFrame = 0;
        supportFourSeagmentAnimation = mConfig.supportFourSeagmentAnimation();
        mMaxExtractorFrameStep = mConfig.getMaxExtractorFrame();
        mSmallPlayFrameRate = mConfig.getSmallPlayFrameRate();
        mBigPlayFrameRate = mConfig.getBigPlayFrameRate();
        if (player != null) {
            player.setSupportFourSeagmentAnimation(supportFourSeagmentAnimation);
            player.setPlayFrameRate(mSmallPlayFrameRate, mBigPlayFrameRate);
        }
        if (supportFourSeagmentAnimation) {
            // four segment animation
            mSmallWakingUpFrameCount = mConfig.getSmallWakingupFrameCount() - 1;
            mSmallWakingupEndFrame = mSmallWakingUpFrameCount;

            mSmallGoingtoSleepStartFrame = mSmallWakingupEndFrame + 1;
            // The going-to-sleep segment has as many frames as the waking-up segment.
            mSmallGoingtoSleepEndFrame = mSmallGoingtoSleepStartFrame + mSmallWakingupEndFrame;

            mBigToSmallStartFrame = mSmallGoingtoSleepEndFrame + 1;
            mBigToSmallEndFrame = mBigToSmallStartFrame - 1 + mConfig.getBigToSmallFrameCount();

            mBigScreenStartFrame = mBigToSmallEndFrame + 1;
            mSmallScreenLastFrame = mSmallGoingtoSleepStartFrame;
        } else {
            // 2 segment animation
            mSmallWakingUpFrameCount = mConfig.getSmallWakingupFrameCount();
            mSmallWakingupEndFrame = mSmallWakingUpFrameCount;
            mSmallGoingtoSleepStartFrame = mSmallWakingUpFrameCount;
            mSmallGoingtoSleepEndFrame = mSmallWakingupStartFrame;
            mBigToSmallStartFrame = mSmallWakingUpFrameCount;
            mBigToSmallEndFrame = mSmallWakingupStartFrame;
            mBigScreenStartFrame = mSmallWakingUpFrameCount + 1;
            mSmallScreenLastFrame = mSmallWakingUpFrameCount;
        }
        // These values are read from the player, so they are 0 when no player exists yet.
        mVideoTotalFrameCount = getTotalFrameCount();
        LogUtil.i(TAG, "initParametersRelatedWithVideoRate: "
                        + "mSmallWakingUpFrameCount = %d, mSmallWakingupEndFrame  = %d, "
                        + "mSmallGoingtoSleepStartFrame = %d, mSmallGoingtoSleepEndFrame = %d, "
                        + "mBigToSmallStartFrame = %d, mBigToSmallEndFrame = %d, mBigScreenStartFrame = %d, "
                        + "mVideoTotalFrameCount = %d, "
                        + "supportFourSeagmentAnimation = %b",
                mSmallWakingUpFrameCount, mSmallWakingupEndFrame, mSmallGoingtoSleepStartFrame, mSmallGoingtoSleepEndFrame,
                mBigToSmallStartFrame, mBigToSmallEndFrame, mBigScreenStartFrame,
                mVideoTotalFrameCount,
                supportFourSeagmentAnimation);
        mVideoFrameRate = getVideoFrameRate();
        playAnimationDurationThresholdCorrespondFrame = getPlayAnimationDurationThresholdCorrespondFrame();
        basicExtractFrameStepDurationThresholdCorrespondFrame = getBasicExtractFrameStepDurationThresholdCorrespondFrame();
        LogUtil.i(TAG, "initParametersRelatedWithVideoRate: %d, %d, %d, %d", mVideoTotalFrameCount, mVideoFrameRate,
                playAnimationDurationThresholdCorrespondFrame, basicExtractFrameStepDurationThresholdCorrespondFrame);
    }

    /**
     * Returns 0 when no player exists.
     */
    private int getTotalFrameCount() {
        int totalFrameCount = 0;
        if (player != null) {
            totalFrameCount = player.getTotalFrameCount();
        }
        LogUtil.i(TAG, "totalFrameCount: %d", totalFrameCount);
        return totalFrameCount;
    }

    private int getVideoFrameRate() {
        int videoFrameRate = 0;
        if (player != null) {
            videoFrameRate = player.getVideoFrameRate();
        }
        LogUtil.i(TAG, "getVideoFrameRate: %d", videoFrameRate);
        return videoFrameRate;
    }

    /**
     * Converts the play-duration threshold in milliseconds into frames. A nonzero config value
     * overrides the 700 ms default. Example: 700 ms at 30 fps gives 21000 × 0.001 = 21 frames,
     * truncated toward zero.
     */
    private int getPlayAnimationDurationThresholdCorrespondFrame() {
        float threshold;
        int linearAnimationUniformFrame;
        if (mConfig.getAnimationPlayThreshold() != 0) {
            animationPlayDurationThreshold = mConfig.getAnimationPlayThreshold();
            threshold = animationPlayDurationThreshold * mVideoFrameRate;
        } else {
            threshold = ANIMATION_PLAY_DURATION_THRESHOLD * mVideoFrameRate;
        }
        linearAnimationUniformFrame = (int) (threshold * MILLISECOND_TO_SECOND);
        LogUtil.i(TAG, "getLinearAnimationUniformFrame: %d", linearAnimationUniformFrame);
        return linearAnimationUniformFrame;
    }

    /**
     * Same conversion for the basic extract-step threshold with its 400 ms default. Example: 400
     * ms at 30 fps gives 12 frames.
     */
    private int getBasicExtractFrameStepDurationThresholdCorrespondFrame() {
        float threshold;
        int extractFrameStepThreshold;
        if (mConfig.getBasicExtractFrameThreshold() != 0) {
            basicExtractorFrameStepDurationThreshold = mConfig.getBasicExtractFrameThreshold();
            threshold = basicExtractorFrameStepDurationThreshold * mVideoFrameRate;
        } else {
            threshold = BASIC_EXTRACT_FRAME_STEP_DURATION_THRESHOLD * mVideoFrameRate;
        }
        extractFrameStepThreshold = (int) (threshold * MILLISECOND_TO_SECOND);
        LogUtil.i(TAG, "getExtractStepThreshold: %d", extractFrameStepThreshold);
        return extractFrameStepThreshold;
    }

    /**
     * Called only for the primary user. The first sensor in the list is used, and mPostureSensor
     * stays null when there is none, which turns registerSensor into a log-only call.
     */
    public void initFoldSensor() {
        mSensorEventListener = new CustomSensorEventListener();
        mSensorManager = (SensorManager) GlobalContext.getContext().getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            LogUtil.i(TAG, "mSensorManager != null");
            // sensor type 36: fold posture / hinge angle sensor
            List<Sensor> sensors = mSensorManager.getSensorList(36);
            if (sensors != null && !sensors.isEmpty()) {
                mPostureSensor = sensors.get(0);
            }
        }
    }

    /**
     * Both checks return true to reject an event. Accepted angles are filtered for jitter, mapped
     * to a target frame, and played only when the launcher is showing or the keyguard is locked.
     */
    private void onSensorChangedOnBigScreen(SensorEvent event) {
        if (verifySensorReliability(event) || verifySensorConverge(event)) {
            LogUtil.i(TAG, "onSensorChangedOnBigScreen verify failed");
            return;
        }
        float degree = event.values[0];
        LogUtil.i(TAG, "onSensorChangedOnBigScreen pre = %f, degree = %f", mPreDegree, degree);
        if (absValueSmallerThreshold(mPreDegree, degree)) {
            return;
        }
        // The target is recorded even during a freeze, but mPreDegree is not updated then, so the
        // same angle is reconsidered after the fold settles.
        mTargetFrame = Math.min(convertDegreeToFrameIndex(degree), mVideoTotalFrameCount);
        if (mIsFreezingScreen) {
            return;
        }
        mPreDegree = degree;

        mIsLauncherVisible = CommonUtils.isLauncherTop(GlobalContext.getContext())
                || CommonUtils.isLauncherVisible(GlobalContext.getContext());

        if (!mIsLauncherVisible && !CommonUtils.isKeyguardLocked(GlobalContext.getContext())) {
            return;
        }

        // Thread priority is raised before playback and lowered again in onDestroy.
        CommonUtils.promoteThreadsPriority(true);
        playAnimationOnSensorChanged();
    }

    /**
     * Plays from the current frame, clamped to at least the big-screen start, toward the target.
     * Short gaps play every frame, and longer gaps skip frames to keep up.
     */
    private void playAnimationOnSensorChanged() {
        if (player != null) {
            int currentPlayFrame = Math.max(player.getCurrentFrame(), mBigScreenStartFrame);
            int frameStep = 1;
            int remainderFrameCount = Math.abs(currentPlayFrame - mTargetFrame);
            if (remainderFrameCount > playAnimationDurationThresholdCorrespondFrame) {
                // Example: from frame 80 to frame 140 the gap is 60. That is above 21, so the step
                // is 60 / 12 = 5, capped at mMaxExtractorFrameStep.
                frameStep = remainderFrameCount / basicExtractFrameStepDurationThresholdCorrespondFrame;
                if (frameStep > mMaxExtractorFrameStep) {
                    frameStep = mMaxExtractorFrameStep;
                }
            }
            player.setFrameStep(frameStep);
            // The step is set even when no playback follows, so the player keeps the latest value.
            if (currentPlayFrame == mTargetFrame) {
                return;
            }
            LogUtil.i(TAG, "playAnimationOnSensorChanged from %d ---> %d, step = %d", currentPlayFrame, mTargetFrame,
                    frameStep);
            player.playAnimation(currentPlayFrame, mTargetFrame);
        }
    }

    /**
     * Angles below 45 degrees map to the big-screen start frame. Example: with 200 total frames
     * and a start frame of 80, the gap is 133 / 120 ≈ 1.108 degrees per frame, so 100 degrees
     * gives floor(55 / 1.108) = 49 and frame 129, and 178 degrees gives frame 200.
     */
    private int convertDegreeToFrameIndex(float degree) {
        int offsetFrameCount = 0;
        if (degree >= START_DEGREE) {
            float gap = DEGREE_RANGE / (mVideoTotalFrameCount - mBigScreenStartFrame);
            offsetFrameCount = (int) Math.min(Math.floor((degree - START_DEGREE) / gap), mVideoTotalFrameCount);
        }
        int frameIndex = mBigScreenStartFrame + offsetFrameCount;
        LogUtil.i(TAG, "convertDegreeToFrameIndex: %f, %d", degree, frameIndex);
        return frameIndex;
    }

    private boolean absValueSmallerThreshold(float pre, float degree) {
        return Math.abs(pre - degree) < DEGREE_THRESHOLD;
    }

    /**
     * Rejects events with fewer than two values, or whose second value is -1 or -2.
     */
    private boolean verifySensorReliability(SensorEvent event) {
        float sensorReliability;
        if (event.values.length > 1) {
            sensorReliability = event.values[1];
            if (sensorReliability == INVALID_DEGREE || sensorReliability == -2.0f) {
                LogUtil.i(TAG, "sensorReliability %f ", sensorReliability);
                return true;
            }
        } else {
            LogUtil.i(TAG, "verifySensorReliability exception");
            return true;
        }
        return false;
    }

    /**
     * Rejects an event whose value at index 14 exceeds 0.03. Shorter events count as 0 and pass.
     */
    private boolean verifySensorConverge(SensorEvent event) {
        float converge = 0.0f;
        if (event.values.length > 14) {
            converge = event.values[14];
        }
        LogUtil.i(TAG, "converge %f ", converge);
        return converge > 0.03f;
    }

    private class CustomSensorEventListener implements SensorEventListener {
        @Override
        public void onSensorChanged(final SensorEvent event) {
            // Hinge events are ignored on the small screen. The size is re-read on every event.
            mIsSmallScreen = CommonUtils.isSmallScreen();
            LogUtil.i(TAG, "onSensorChanged: %b", mIsSmallScreen);
            if (mIsSmallScreen) {
                return;
            }
            onSensorChangedOnBigScreen(event);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }

    /**
     * SENSOR_DELAY_GAME keeps hinge updates frequent enough for frame-by-frame playback.
     */
    private void registerSensor() {
        LogUtil.i(TAG, "registerListener:");
        if (mPostureSensor != null) {
            mSensorManager.registerListener(mSensorEventListener, mPostureSensor, SensorManager.SENSOR_DELAY_GAME);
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
     * The handler runs on the UI looper, so fold-state changes and the delayed reset to frame 0
     * run in sequence on that looper.
     */
    public void initEventListener() {
        mIsFreezingScreen = false;
        mHandler = new Handler(GlobalContext.getUIHandler().getLooper());
        mStateManager = FoldableScreenStateManager.getInstance();
        mScreenStateListener = new FoldableScreenStateListener();
        mStateManager.registerStateListener(mScreenStateListener);
        registerSensor();
    }

    private class FoldableScreenStateListener implements OnStateChangedListener {
        @Override
        public void onStateChange(final boolean freezingScreen) {
            // Reposts to the UI looper and acts only on a real change of the freezing state.
            mHandler.post(() -> {
                LogUtil.i(TAG, "onFoldableScreenChange:%b->%b, %b", mIsFreezingScreen, freezingScreen,
                        mVisible);
                if (mIsFreezingScreen != freezingScreen) {
                    mIsFreezingScreen = freezingScreen;
                    // When a fold starts, playback stops and the codec is kept ready. When it
                    // ends, an unfold plays the big-screen range up to the last frame. A fold
                    // plays big-to-small, or going-to-sleep if the screen is off. A small-screen
                    // change without a fold rests on the going-to-sleep start frame.
                    if (mIsFreezingScreen) {
                        stopAnimation();
                        cancelRelease();
                        startMediaCodecIfNeeded();
                    } else {
                        if (!CommonUtils.isSmallScreen() && isPrimaryUser) {
                            stopAnimation();
                            sendUniPerfCommand();
                            seekToTargetFrame(mBigScreenStartFrame);
                            isRunning = true;
                            player.setFrameStep(Math.min(EXTRACTOR_FRAME_INTERVAL, mMaxExtractorFrameStep));
                            player.playAnimation(mBigScreenStartFrame, mVideoTotalFrameCount);
                        } else if (isTransformScreen && isPrimaryUser) {
                            if (isScreenOff) {
                                mTargetFrame = mSmallGoingtoSleepStartFrame;
                                seekToTargetFrame(mTargetFrame);
                                player.setFrameStep(1);
                                isRunning = true;
                                player.playAnimation(mSmallGoingtoSleepStartFrame, mSmallGoingtoSleepEndFrame);
                            } else {
                                mTargetFrame = mBigToSmallStartFrame;
                                player.setFrameStep(1);
                                seekToTargetFrame(mBigToSmallStartFrame);
                                isRunning = true;
                                player.playAnimation(mBigToSmallStartFrame, mBigToSmallEndFrame);
                            }
                        } else if (!isTransformScreen && isPrimaryUser) {
                            seekToTargetFrame(mSmallGoingtoSleepStartFrame);
                        }
                    }
                }
            });
        }
    }

    /**
     * The resting frame is mSmallScreenLastFrame on the small screen and the total frame count on
     * the big screen.
     */
    public void seekToLastFrame() {
        mTargetFrame = CommonUtils.isSmallScreen() ? mSmallScreenLastFrame : mVideoTotalFrameCount;
        LogUtil.i(TAG, "seekToLastFrame %b, %d", CommonUtils.isSmallScreen(), mTargetFrame);
        seekToTargetFrame(mTargetFrame);
    }

    private void seekToTargetFrame(int targetFrame) {
        if (player != null) {
            player.seekToTargetFrame(targetFrame);
        }
    }

    private void handleVisible() {
        if (mIsSmallScreen) {
            playOnSmallScreen();
        } else {
            bigScreenVisible();
        }
    }

    private void playOnSmallScreen() {
        // Do nothing.
    }

    /**
     * Runs once per visible period while the device is unlocked, the launcher is not yet marked
     * visible, and no segment animation is running.
     */
    private void bigScreenVisible() {
        LogUtil.i(TAG, "bigScreenVisible: %d, %b, %b", mTargetFrame, mIsLauncherVisible, isRunning);
        if (!CommonUtils.isKeyguardLocked(GlobalContext.getContext()) && !mIsLauncherVisible && !isRunning) {
            synchronized (this) {
                // A target equal to the total frame count is stepped back by one, and mTargetFrame
                // keeps the decremented value.
                mTargetFrame = mTargetFrame == mVideoTotalFrameCount ? --mTargetFrame : mTargetFrame;
            }
            seekToTargetFrame(mTargetFrame);
            mIsLauncherVisible = true;
        }
    }

    /**
     * isRunning is cleared only when a player exists. Any boost this controller started is
     * switched off together with the stop.
     */
    private void stopAnimation() {
        if (player != null) {
            player.stopAnimation();
            isRunning = false;
            if (isSendUniPerfCommand) {
                LogUtil.i(TAG, "stopAnimation");
                sendOffUniPerfCommand();
                isSendUniPerfCommand = false;
            }
        }
    }

    private void sendOffUniPerfCommand() {
        LogUtil.i(TAG, "sendOffUniPerfCommand");
        CommonUtils.sendUniPerfEvent(CommonUtils.UNIPERF_EVENT_WALLPAPER_ANIMATION, CommonUtils.UNIPERF_EVENT_OFF);
    }

    /**
     * Sets the flag that onAnimationEnd and stopAnimation check, so the matching off event is sent
     * once.
     */
    private void sendUniPerfCommand() {
        LogUtil.i(TAG, "sendUniPerfCommand");
        CommonUtils.sendUniPerfEvent(CommonUtils.UNIPERF_EVENT_WALLPAPER_ANIMATION, CommonUtils.UNIPERF_EVENT_ON);
        isSendUniPerfCommand = true;
    }

    private boolean verifyIfNessarySeeekTo(int targetFrame) {
        long nextPTS = 0L;
        long curPTS = 0;
        if (player != null) {
            nextPTS = player.convertFrameToPresentationTime(targetFrame);
            curPTS = player.getCurPTS();
        }
        LogUtil.i(TAG, "valid seekTo: %d, %d", nextPTS, curPTS);
        boolean result = !CommonUtils.absValueSmallerOne(nextPTS, curPTS);
        LogUtil.i(TAG, "verifyIfNessarySeeekTo: %b", result);
        return result;
    }

    /**
     * Unlike onEngineDestroyed, this also restores thread priority and destroys the GL wallpaper
     * view, but it leaves the settings observers registered.
     */
    public void onDestroy() {
        LogUtil.i(TAG, "onEngineDestroy");
        releaseSensor();
        CommonUtils.promoteThreadsPriority(false);
        if (mWallpaperView != null) {
            mWallpaperView.onDestroy();
        }
        if (player != null) {
            cancelRelease();
            player.destroy();
        }
        if (mStateManager != null) {
            mStateManager.unregisterStateListener(mScreenStateListener);
        }
    }

    private void cancelRelease() {
        LogUtil.i(TAG, "cancelRelease:");
        if (player != null) {
            player.cancelRelease();
        }
    }

    private void startMediaCodecIfNeeded() {
        if (player != null) {
            player.startMediaCodecIfNeeded();
        }
    }
}
