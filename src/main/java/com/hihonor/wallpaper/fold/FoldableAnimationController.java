/*
 * Drives a foldable wallpaper's video frame from the hinge angle. Hinge-sensor readings are
 * filtered and mapped from degrees to a spring target, and the SpringAnimation's value becomes a
 * frame index that is posted to the background handler for the subclass's updateTargetFrame. Fold
 * and unfold surface changes, visibility, screen-freeze notifications from the state manager, and
 * the sleep, wake and lock-screen commands set shared volatile flags (isSmallScreen,
 * isFreezingScreen, isScreenOff, isLauncherVisible). These flags decide whether the spring runs or
 * the subclass is told to seek straight to a frame. The sensor is registered only if
 * initFoldSensor has run before initAnimation, and initEventListener must run first to create the
 * UI-looper handler that the state listener and power callbacks post to.
 */
package com.hihonor.wallpaper.fold;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Trace;
import android.view.Surface;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import com.hihonor.wallpaper.FoldableScreenStateManager;
import com.hihonor.wallpaper.OnStateChangedListener;
import com.hihonor.wallpaper.StateManager;
import com.hihonor.wallpaper.base.AnimationController;
import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.util.LinkedList;
import java.util.List;

public abstract class FoldableAnimationController implements AnimationController, IAnimationStateListener {
    /**
     * Passed as the retry count to seekTo or forceSeekTo for ordinary seeks; the _TO_OUT value is
     * used once the spring has come to rest.
     */
    protected static final int PUT_FRAME_COUNT = 20;
    protected static final int PUT_FRAME_COUNT_TO_FIRST = 200;
    protected static final int PUT_FRAME_COUNT_TO_OUT = 8;
    private static final float DEGREE_SPAN_INIT = 0.01f;
    /**
     * Sensor-driven targets that differ from mCurrentFinalPosition by this much or less, in spring
     * units, are ignored.
     */
    private static final float DEGREE_THRESHOLD = 2f;
    private static final int FIRST_FRAME_INDEX = 0;
    /**
     * Small nudge so that frame-to-angle and angle-to-frame conversions round-trip despite float
     * rounding.
     */
    private static final float FLOAT_DECIMAL = 0.001f;
    private static final int FRESH_SCREEN_STATUS_DELAY_MILLI = 300;
    /**
     * Positions in SensorEvent.values: index 0 is the angle, index 1 the reliability value (-1
     * rejects the reading), and index 14 the converge value.
     */
    private static final int INDEX_SENSOR_CONVERGE = 14;
    private static final int INDEX_SENSOR_RELIABILITY = 1;
    private static final int INDEX_SENSOR_RELIABILITY_EXCEPTION = -1;
    /**
     * Sentinel meaning no accepted hinge reading is held, which disables verifyFoldedState.
     */
    private static final float INVALID_DEGREE = -1000f;
    private static final int MESSAGE_UNIPERF_OFF = 1;
    private static final int MESSAGE_UNIPERF_ON = 0;
    private static final String SCREEN_STATE_POWER = "screen_state_power";
    private static final String SCREEN_TURNED_OFF_POWER = "screen_turned_off_power";
    private static final String SCREEN_TURNED_ON_POWER = "screen_turned_on_power";
    private static final float SENSOR_CONVERGE = 0.04f;
    private static final float SPRING_ANIMATION_START_POSITION = 10f;
    private static final float SPRING_ANIMATION_START_VALUE = 0.5f;
    private static final float SPRING_ANIMATION_START_VELOCITY = 20f;
    private static final float SPRING_ANIMATION_ZERO_VALUE = 0.0f;
    private static final float STARTING_DEGREE = 45f;
    private static final String TAG = "FACtrl";
    /**
     * Milliseconds after the last sendUniPerfCommand before the OFF message turns the UniPerf
     * event off.
     */
    private static final int UNIPERF_COMMAND_DURATION = 1400;
    protected FoldableWallpaperConfig mConfig;
    protected Context mContext;
    /**
     * Latest accepted spring target in spring units, meaning degrees past 45 in the range 0..129,
     * kept even when the spring is not started.
     */
    private volatile float mCurrentFinalPosition;
    private Handler mHandler;
    private CustomSensorEventListener mSensorEventListener;
    private SensorManager mSensorManager;
    protected SpringAnimation mSpringAnimation;
    /**
     * Set when a freeze ends while the wallpaper is hidden; consumed once by bigScreenVisible to
     * replay the unfold animation.
     */
    private volatile boolean switchScreenCompletedInVisible;
    /**
     * Last frame index committed by this class; the update listener compares against it to skip
     * posting a frame that is already shown.
     */
    protected volatile int mTargetFrameIndex;
    private volatile Surface mSurface;
    private volatile IWallpaperView mWallpaperView;
    /**
     * Set by subclasses and must be set before initAnimation, which divides by it. Spring-derived
     * indices stop at count-1, while switchToFoldedState and smallScreenVisible seek to the count
     * itself.
     */
    protected int mVideoFrameCount;
    /**
     * True after a lock-screen command reports a power state other than screen_turned_off_power;
     * only then do wake-up and power-on clear isScreenOff.
     */
    private boolean forceToFreshScreenStateIfNeeded;
    private Sensor mPostureSensor;
    /**
     * Spring units per video frame; keeps a small placeholder until initAnimation computes it.
     */
    private float mDegreeSpan;
    private FoldableScreenStateListener screenStateListener = null;
    private StateManager mStateManager;
    /**
     * Frame-update runnables posted to the background handler, remembered so stopAnimation can
     * unpost those that have not run yet.
     */
    private LinkedList<Runnable> updateRunnableList = new LinkedList<>();
    protected boolean isVerticalInwardFoldDevice;
    /**
     * Raw angle from the last accepted reading, or INVALID_DEGREE after a rejected one.
     */
    private volatile float curDegree;
    private volatile boolean isFreezingScreen;
    private volatile boolean isSmallScreen;
    private boolean isLauncherVisible;
    private volatile boolean isScreenOff;
    protected int mWallpaperUiMode;
    private boolean mVisible;
    /**
     * True when no spring run is in progress; the next accepted sensor move then marks a first
     * frame.
     */
    private volatile boolean isAnimationEnd;

    /**
     * Starts visible and unfrozen with no valid angle, so verifyFoldedState does nothing until the
     * first accepted reading.
     */
    public FoldableAnimationController() {
        this.mWallpaperUiMode = 0;
        this.mVisible = true;
        this.isLauncherVisible = false;
        this.isAnimationEnd = true;
        this.isFreezingScreen = false;
        this.isVerticalInwardFoldDevice = false;
        this.curDegree = INVALID_DEGREE;
        this.mDegreeSpan = DEGREE_SPAN_INIT;
        this.forceToFreshScreenStateIfNeeded = false;
    }

    /**
     * The subclass reapplies the config first; the spring is then rebuilt from the last target,
     * which also registers the sensor again.
     */
    public void reapplyWallpaper(WallpaperConfig wallpaperConfig) {
        reApply(wallpaperConfig);
        initAnimation((FoldableWallpaperConfig) wallpaperConfig);
    }

    public void setWallpaperUiMode(int mode) {
        this.mWallpaperUiMode = mode;
    }

    /**
     * Creates mHandler, which onStateChange and onPowerStateChanged use without a null check, so
     * this must precede any state or power callback.
     */
    public void initEventListener(FoldableWallpaperConfig config) {
        this.mConfig = config;
        this.isFreezingScreen = false;
        initHandler();
        this.mStateManager = FoldableScreenStateManager.getInstance();
        this.screenStateListener = new FoldableScreenStateListener();
        this.mStateManager.registerStateListener(this.screenStateListener);
    }

    /**
     * Runs on the UI looper and acts only on the UniPerf OFF message; returning true marks every
     * message as handled.
     */
    private void initHandler() {
        this.mHandler = new Handler(GlobalContext.getUIHandler().getLooper(), msg -> {
            if (msg.what == MESSAGE_UNIPERF_OFF) {
                sendOffUniPerfCommand();
            }
            return true;
        });
    }

    /**
     * Rebuilds the spring at the last known target. The position 0..129 covers the whole hinge
     * range, so 129 divided by the frame count gives units per frame: with 86 frames the span is
     * 1.5, so position 30 maps to frame 20.
     */
    public void initAnimation(FoldableWallpaperConfig config) {
        this.mConfig = config;
        this.mDegreeSpan = 129.0f / this.mVideoFrameCount;
        LogUtil.i(TAG, "initAnimation mDegreeSpan %f", Float.valueOf(this.mDegreeSpan));
        this.mSpringAnimation = new SpringAnimation(new FloatValueHolder());
        SpringForce force = new SpringForce();
        // A damping ratio of 1 is critical damping, so the spring approaches its target without
        // overshooting.
        force.setDampingRatio(1.0f);
        force.setStiffness(this.mConfig.getFoldSpringStiffness());
        float converted = this.mCurrentFinalPosition;
        LogUtil.i(TAG, "initilized value %f", Float.valueOf(converted));
        force.setFinalPosition(converted);
        this.mSpringAnimation.setSpring(force);
        float span = this.mDegreeSpan;
        // Tells the spring that changes smaller than one frame are not visible; the library uses
        // this when deciding that the value has settled.
        if (span > 0.0f) {
            this.mSpringAnimation.setMinimumVisibleChange(span);
            LogUtil.i(TAG, "SpringMinVisibleChange: %f", Float.valueOf(span));
        }
        this.mSpringAnimation.addUpdateListener(new CustomAnimationUpdateListener());
        // Only a natural stop at rest with zero velocity performs the final precise seek. A cancel
        // leaves the shown frame alone, but either way the run counts as ended.
        this.mSpringAnimation.addEndListener((animation, canceled, value, velocity) -> {
            LogUtil.i(TAG, "onAnimationEnd canceled : %b, value : %f, velocity : %f, MinimumVisibleChange : %f", Boolean.valueOf(canceled), Float.valueOf(value), Float.valueOf(velocity), Float.valueOf(animation.getMinimumVisibleChange()));
            if (!canceled && velocity == SPRING_ANIMATION_ZERO_VALUE) {
                this.mTargetFrameIndex = convertToFrameIndex(value);
                if (this.isVerticalInwardFoldDevice) {
                    forceSeekTo(this.mTargetFrameIndex, PUT_FRAME_COUNT_TO_OUT);
                } else {
                    seekTo(this.mTargetFrameIndex, PUT_FRAME_COUNT_TO_OUT);
                }
            }
            this.isAnimationEnd = true;
            LogUtil.i(TAG, "onAnimationEnd true");
        });
        LogUtil.i(TAG, "initSpringAnimation mCurrentSensorAngle : %f", Float.valueOf(this.mCurrentFinalPosition));
        this.mSpringAnimation.setStartValue(this.mCurrentFinalPosition);
        // Sensor events can now drive the spring, because mSpringAnimation is non-null from here
        // on.
        registerSensor();
    }

    /**
     * Picks the first hinge-angle sensor. If none exists, mPostureSensor stays null and register
     * and release only log or do nothing.
     */
    public void initFoldSensor() {
        this.mContext = GlobalContext.getContext();
        if (this.mContext == null) {
            LogUtil.i(TAG, "context is null");
            return;
        }
        this.mSensorEventListener = new CustomSensorEventListener();
        this.mSensorManager = (SensorManager) this.mContext.getSystemService("sensor");
        if (this.mSensorManager != null) {
            LogUtil.i(TAG, "mSensorManager != null");
            List<Sensor> sensorList = this.mSensorManager.getSensorList(Sensor.TYPE_HINGE_ANGLE);
            if (sensorList != null && !sensorList.isEmpty()) {
                this.mPostureSensor = sensorList.get(0);
            }
        }
    }

    /**
     * On a fold or unfold it switches state. An unchanged surface just re-pushes the current frame
     * to the new surface.
     */
    public void onSurfaceChanged(boolean small, boolean changed) {
        this.isSmallScreen = small;
        if (changed) {
            if (this.isSmallScreen) {
                switchToFoldedState();
            } else {
                switchToExpandedState(true);
            }
        } else {
            forceSeekTo(this.mTargetFrameIndex, PUT_FRAME_COUNT);
        }
    }

    /**
     * While hidden, a configuration change resets the target to the fully folded position 0.
     */
    public void onConfigurationChanged(boolean change) {
        if (!this.mVisible && change) {
            this.mCurrentFinalPosition = SPRING_ANIMATION_ZERO_VALUE;
        }
    }

    /**
     * On vertical inward fold devices, visibility events that arrive while on the small screen
     * leave mVisible unchanged. Hiding clears isLauncherVisible, so the next big-screen show with
     * the keyguard unlocked jumps straight to the current frame.
     */
    public void onVisibilityChanged(boolean visible, boolean small) {
        this.isSmallScreen = small;
        verifyFoldedState();
        if (!this.isVerticalInwardFoldDevice) {
            this.mVisible = visible;
        } else if (small) {
            LogUtil.i(TAG, "skip visibility change for Vertical Inward Fold Device");
        } else {
            this.mVisible = visible;
        }
        if (visible) {
            onVisibleChanged(false);
            if (this.mWallpaperView != null) {
                this.mWallpaperView.onVisibilityChanged(true);
                return;
            }
            return;
        }
        this.isLauncherVisible = false;
        if (this.mWallpaperView != null) {
            this.mWallpaperView.onVisibilityChanged(false);
        }
    }

    /**
     * When the cached small-screen flag disagrees with the system folded state and a valid angle
     * is held, the angle decides: for example, curDegree 30 is below 45, so the screen counts as
     * small.
     */
    private void verifyFoldedState() {
        if (this.isSmallScreen != CommonUtils.isFoldedState(GlobalContext.getContext()) && this.curDegree != INVALID_DEGREE) {
            LogUtil.i(TAG, "verify folded state.");
            this.isSmallScreen = this.curDegree < STARTING_DEGREE;
        }
    }

    /**
     * Does nothing while the screen is frozen or off; only a true argument refreshes the
     * launcher-on-top flag before dispatching.
     */
    public void onVisibleChanged(boolean visible) {
        if (visible) {
            this.isLauncherVisible = CommonUtils.isLauncherTop(GlobalContext.getContext());
        }
        LogUtil.i(TAG, "onVisibleChanged %b, %b, %b, %b", Boolean.valueOf(this.isLauncherVisible), Boolean.valueOf(this.isFreezingScreen), Boolean.valueOf(this.isScreenOff), Boolean.valueOf(visible));
        if (!this.isFreezingScreen && !this.isScreenOff) {
            if (this.isSmallScreen) {
                smallScreenVisible();
            } else {
                bigScreenVisible(visible);
            }
        }
    }

    /**
     * Cancelling the spring fires its end listener with canceled true. Pending frame updates that
     * have not run yet are unposted, so no stale frame lands after a state switch.
     */
    public void stopAnimation() {
        if (this.mSpringAnimation != null && this.mSpringAnimation.isRunning()) {
            this.mSpringAnimation.cancel();
        }
        for (int i = 0; i < this.updateRunnableList.size(); i++) {
            GlobalContext.getBackgroundHandler().removeCallbacks(this.updateRunnableList.get(i));
        }
        this.updateRunnableList.clear();
    }

    /**
     * Shows frame 0 on the folded screen, then asks the subclass to release the media codec for
     * this device type.
     */
    private void seekToFirstFrameForVerticalInwardFoldDevice() {
        LogUtil.i(TAG, "seek to first frame for Vertical Inward Fold Device.");
        forceSeekTo(FIRST_FRAME_INDEX, PUT_FRAME_COUNT);
        clearRunnable();
        sendMessageReleaseVerticalInwardFoldMediaCodec();
    }

    /**
     * Targets index mVideoFrameCount and zeroes the spring target, so a later unfold starts from
     * the fully folded position.
     */
    private void switchToFoldedState() {
        sendOffUniPerfCommand();
        this.mTargetFrameIndex = this.mVideoFrameCount;
        this.mCurrentFinalPosition = SPRING_ANIMATION_ZERO_VALUE;
        LogUtil.i(TAG, "switchToFoldedState : %d", this.mTargetFrameIndex);
        stopAnimation();
        seekTo(this.mTargetFrameIndex, PUT_FRAME_COUNT);
    }

    /**
     * Acts only when the keyguard is locked or the launcher is on top and a player exists. It
     * shows frame 0 and primes the spring to start at 0 with velocity 20. The spring itself is
     * started by the next accepted sensor reading.
     */
    private void switchToExpandedState(boolean sendUniPerf) {
        this.isLauncherVisible = CommonUtils.isLauncherTop(GlobalContext.getContext());
        LogUtil.i(TAG, "switchToExpandedState: %b, %b, %b, %b, %f", Boolean.valueOf(this.mVisible), Boolean.valueOf(this.isFreezingScreen), Boolean.valueOf(sendUniPerf), Boolean.valueOf(this.isLauncherVisible), Float.valueOf(this.mCurrentFinalPosition));
        stopAnimation();
        if ((CommonUtils.isKeyguardLocked(GlobalContext.getContext()) || this.isLauncherVisible) && existPlayer()) {
            if (this.mSpringAnimation != null) {
                this.mTargetFrameIndex = FIRST_FRAME_INDEX;
                this.mSpringAnimation.setStartValue(SPRING_ANIMATION_ZERO_VALUE);
                this.mSpringAnimation.setStartVelocity(SPRING_ANIMATION_START_VELOCITY);
            }
            LogUtil.i(TAG, "switchToExpandedState : %d, %f", Integer.valueOf(this.mTargetFrameIndex), Float.valueOf(this.mCurrentFinalPosition));
            if (this.isVerticalInwardFoldDevice) {
                forceSeekTo(this.mTargetFrameIndex, PUT_FRAME_COUNT);
            } else {
                seekTo(this.mTargetFrameIndex, PUT_FRAME_COUNT);
            }
        }
    }

    /**
     * Seeks to the last frame and drops the oldest recorded update; vertical inward fold devices
     * skip this.
     */
    private void smallScreenVisible() {
        if (this.isVerticalInwardFoldDevice) {
            LogUtil.i(TAG, "skip smallScreenVisible for Vertical Inward Fold Device.");
            return;
        }
        seekTo(this.mVideoFrameCount, PUT_FRAME_COUNT);
        clearRunnable();
    }

    /**
     * Has two paths. The jump path, used when the keyguard is unlocked and the launcher is not
     * shown, seeks straight to the current frame without animating and sets isLauncherVisible so
     * later calls take the replay path. The replay path runs only after a freeze that ended while
     * hidden, or when called with true, and animates from the start toward the current target.
     */
    private void bigScreenVisible(boolean isCallByVisibilityChange) {
        boolean needExcuteLogic = true;
        if (this.isVerticalInwardFoldDevice && isCallByVisibilityChange) {
            needExcuteLogic = false;
        }
        LogUtil.i(TAG, "bigScreenVisible shouldSeekToForVerticalInwardFoldDevice: " + needExcuteLogic);
        if (needExcuteLogic && !CommonUtils.isKeyguardLocked(GlobalContext.getContext()) && !this.isLauncherVisible) {
            LogUtil.i(TAG, "bigScreenVisible %f", Float.valueOf(this.mCurrentFinalPosition));
            this.mTargetFrameIndex = convertToFrameIndex(this.mCurrentFinalPosition);
            stopAnimation();
            seekTo(this.mTargetFrameIndex, PUT_FRAME_COUNT);
            if (this.mSpringAnimation != null) {
                this.mSpringAnimation.setStartValue(this.mCurrentFinalPosition);
            }
            this.isLauncherVisible = true;
            return;
        }
        float value;
        if (this.switchScreenCompletedInVisible) {
            this.switchScreenCompletedInVisible = false;
        } else if (!isCallByVisibilityChange) {
            return;
        }
        if (this.mSpringAnimation != null) {
            sendUniPerfCommand();
            this.mSpringAnimation.setStartVelocity(SPRING_ANIMATION_START_VELOCITY);
            int targetFrameIndex = 0;
            // Index 0 gives 0 * span - 0.001, which is clamped to 0, so degree is 0 here.
            float degree = convertToAngle(targetFrameIndex);
            LogUtil.i(TAG, "bigScreenVisible curFinalPosition %f,  out frame index : %d, degree : %f", Float.valueOf(this.mCurrentFinalPosition), Integer.valueOf(targetFrameIndex), Float.valueOf(degree));
            setIsFirstFrame(true);
            SpringAnimation springAnimation;
            if (degree == 0.0f) {
                LogUtil.i(TAG, "start from 0.0f.");
                // Starts at 0.5 and aims 10 units beyond the target. For example, a target of 129
                // becomes 139, and convertToFrameIndex then caps the frame at count-1.
                this.mSpringAnimation.setStartValue(SPRING_ANIMATION_START_VALUE);
                springAnimation = this.mSpringAnimation;
                value = this.mCurrentFinalPosition;
                springAnimation.animateToFinalPosition(value + SPRING_ANIMATION_START_POSITION);
            } else {
                this.mSpringAnimation.setStartValue(degree);
                springAnimation = this.mSpringAnimation;
                value = this.mCurrentFinalPosition;
                springAnimation.animateToFinalPosition(value);
            }
        }
    }

    /**
     * Unregisters only when a hinge sensor was found; the counterpart of registerSensor.
     */
    protected void releaseSensor() {
        if (this.mPostureSensor != null) {
            LogUtil.i(TAG, "unregisterListener");
            this.mSensorManager.unregisterListener(this.mSensorEventListener);
        }
    }

    public abstract void cancelRelease();

    public abstract void cancelReleaseVerticalInwardFoldMediaCodec();

    public abstract boolean existPlayer();

    /**
     * Used instead of seekTo on vertical inward fold devices, for the first frame, and when the
     * surface changes size without a fold.
     */
    public abstract void forceSeekTo(int targetFrameIndex, int retryTimes);

    /**
     * Called for each spring step. It converts the value to a frame and posts a frame update to
     * the background handler only when the index differs from mTargetFrameIndex. Each posted
     * runnable is recorded so stopAnimation can unpost it.
     */
    public class CustomAnimationUpdateListener implements DynamicAnimation.OnAnimationUpdateListener {
        private CustomAnimationUpdateListener() {
        }

        @Override
        public void onAnimationUpdate(DynamicAnimation animation, float value, float velocity) {
            // Values below zero have no frame and are dropped before the run is marked as in
            // progress.
            if (value < FoldableAnimationController.SPRING_ANIMATION_ZERO_VALUE) {
                LogUtil.i(FoldableAnimationController.TAG, "ignore value : %f", Float.valueOf(value));
                return;
            }
            FoldableAnimationController.this.startVideoPlayerWhenNeeded();
            FoldableAnimationController.this.isAnimationEnd = false;
            int targetFrameIndex = FoldableAnimationController.this.convertToFrameIndex(value);
            LogUtil.i(FoldableAnimationController.TAG, "update: %f, %d,  %d, %f", Float.valueOf(velocity), Integer.valueOf(FoldableAnimationController.this.mTargetFrameIndex), Integer.valueOf(targetFrameIndex), Float.valueOf(value));
            if (FoldableAnimationController.this.mTargetFrameIndex != targetFrameIndex) {
                // Captures this step's index; later steps post their own runnables, and the
                // background handler runs them in order.
                Runnable runnable = () -> updateTargetFrame(targetFrameIndex);
                FoldableAnimationController.this.updateRunnableList.addLast(runnable);
                GlobalContext.getBackgroundHandler().post(runnable);
            }
        }
    }

    /**
     * Called from configGLSurface with the current config, context, UI mode and surface.
     */
    public abstract void initPlayer(WallpaperConfig wallpaperConfig, Context context, int wallpaperUiMode, Surface surface);

    @Override
    public void onAnimationEnd() {
    }

    @Override
    public void onAnimationFailed(String errorMag) {
    }

    @Override
    public abstract void onAodModeChanged(WallpaperConfig wallpaperConfig, boolean isAodMode, int currentWallpaperUiMode);

    @Override
    public abstract void onUiModeChanged(int uiMode);

    protected abstract void reApply(WallpaperConfig wallpaperConfig);

    public abstract void reConfig();

    public abstract void reStart();

    public abstract void redrawSurface();

    public abstract void release();

    public abstract void seekTo(int targetFrameIndex, int retryTimes);

    protected abstract void sendMessageReleaseVerticalInwardFoldMediaCodec();

    public abstract void setIsFirstFrame(boolean isFirstFrame);

    public abstract void showFixedLauncherState(boolean isShowDesktop);

    public abstract void startVideoPlayerWhenNeeded();

    public abstract void stopPlayer();

    public abstract void updateSurface(Surface surface);

    /**
     * Runs on the background handler thread, once for each distinct frame index the spring passes
     * through.
     */
    public abstract void updateTargetFrame(int frameNum);

    /**
     * Game-rate delivery; registered from initAnimation and on wake-up, and unregistered on sleep,
     * when the screen turns off, and on destroy.
     */
    protected void registerSensor() {
        if (this.mPostureSensor != null) {
            LogUtil.i(TAG, "registerListener");
            this.mSensorManager.registerListener(this.mSensorEventListener, this.mPostureSensor, SensorManager.SENSOR_DELAY_GAME);
            return;
        }
        LogUtil.e(TAG, "mPostureSensor is null");
    }

    /**
     * Stops the spring and pending frame posts before dropping the sensor and letting the subclass
     * release playback, so no new frame work is queued during release.
     */
    public void onEngineDestroy() {
        stopAnimation();
        releaseSensor();
        release();
        CommonUtils.promoteThreadsPriority(false);
        if (this.mHandler != null) {
            this.mHandler = null;
        }
        if (this.mStateManager != null) {
            this.mStateManager.unregisterStateListener(this.screenStateListener);
        }
    }

    /**
     * Angles below 45 map to 0, and angles above 174 are clamped: 90 gives 45, 30 gives 0, and 200
     * gives 129.
     */
    private float convertToSpringAnimationFinalPosition(float degree) {
        if (degree < STARTING_DEGREE) {
            return SPRING_ANIMATION_ZERO_VALUE;
        }
        return Math.min(degree, 174f) - STARTING_DEGREE;
    }

    /**
     * Example: with span 1.5, index 20 gives 29.999; index 0 gives a negative value, which is
     * clamped to 0.
     */
    private float convertToAngle(int frameIndex) {
        float value = (frameIndex * this.mDegreeSpan) - FLOAT_DECIMAL;
        if (value < SPRING_ANIMATION_ZERO_VALUE) {
            return SPRING_ANIMATION_ZERO_VALUE;
        }
        return value;
    }

    /**
     * Floors value/span plus 0.001 and caps the result at count-1. With span 1.5, a value of
     * 29.999 gives 20.0003 and so frame 20, which recovers the index that convertToAngle started
     * from.
     */
    private int convertToFrameIndex(float value) {
        return Math.min((int) Math.floor((value / this.mDegreeSpan) + FLOAT_DECIMAL), this.mVideoFrameCount - 1);
    }

    /**
     * Going to sleep drops the sensor, marks the screen off and lets the subclass cancel release
     * and restart. Waking up re-registers the sensor, but clears screen-off only if a lock-screen
     * power state other than off was reported earlier.
     */
    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        if (action.equals("android.wallpaper.goingtosleep")) {
            releaseSensor();
            LogUtil.i(TAG, "when receive going_to_sleep, fresh isScreenOff true");
            this.isScreenOff = true;
            cancelRelease();
            reStart();
            BigDataReporter.reportOnCommandSucceed("android.wallpaper.goingtosleep", "FoldableWallpaper", this.mConfig);
        } else if (action.equals("android.wallpaper.wakingup")) {
            if (this.forceToFreshScreenStateIfNeeded) {
                this.isScreenOff = false;
            }
            registerSensor();
            cancelRelease();
            BigDataReporter.reportOnCommandSucceed("android.wallpaper.wakingup", "FoldableWallpaper", this.mConfig);
        }
        // A turned-off state drops the sensor and stops here. Any other state enables the later
        // screen-off clearing, and if the screen was marked off on the unfolded screen, turned-on
        // replays the spring from the current frame's angle plus 0.5 up to the current target.
        if (action.equals("android.wallpaper.lockscreen") && extras != null && extras.containsKey("screen_state_power")) {
            String state = extras.getString("screen_state_power");
            LogUtil.i(TAG, "onCommand screenState : %s %b %b", state, Boolean.valueOf(this.isSmallScreen), Boolean.valueOf(this.isScreenOff));
            if (state.equals("screen_turned_off_power")) {
                this.forceToFreshScreenStateIfNeeded = false;
                releaseSensor();
                return;
            }
            this.forceToFreshScreenStateIfNeeded = true;
            if (this.isScreenOff) {
                this.isScreenOff = false;
                if (!this.isSmallScreen) {
                    Trace.beginSection("SCREEN_TURNED_ON");
                    if (state.equals("screen_turned_on_power")) {
                        sendUniPerfCommand();
                        this.mSpringAnimation.setStartVelocity(SPRING_ANIMATION_ZERO_VALUE);
                        int index = this.mTargetFrameIndex;
                        float degree = convertToAngle(index);
                        LogUtil.i(TAG, "onCommand screenState curFinalPosition %f, %d, degree: %f", Float.valueOf(this.mCurrentFinalPosition), Integer.valueOf(index), Float.valueOf(degree));
                        this.mSpringAnimation.setStartValue(degree + SPRING_ANIMATION_START_VALUE);
                        this.mSpringAnimation.setStartVelocity(30.0f);
                        this.mSpringAnimation.animateToFinalPosition(this.mCurrentFinalPosition);
                    }
                    Trace.endSection();
                }
            }
        }
    }

    /**
     * Removing any pending OFF message first means repeated calls extend the boost window by 1400
     * ms from the latest call instead of ending it early.
     */
    private void sendUniPerfCommand() {
        LogUtil.i(TAG, "sendUniPerfCommand");
        CommonUtils.sendUniPerfEvent(CommonUtils.UNIPERF_EVENT_WALLPAPER_ANIMATION, CommonUtils.UNIPERF_EVENT_ON);
        if (this.mHandler != null) {
            this.mHandler.removeMessages(MESSAGE_UNIPERF_OFF);
            this.mHandler.sendEmptyMessageDelayed(MESSAGE_UNIPERF_OFF, UNIPERF_COMMAND_DURATION);
        }
    }

    private void sendOffUniPerfCommand() {
        LogUtil.i(TAG, "sendOffUniPerfCommand");
        CommonUtils.sendUniPerfEvent(CommonUtils.UNIPERF_EVENT_WALLPAPER_ANIMATION, CommonUtils.UNIPERF_EVENT_OFF);
    }

    /**
     * Acts only when the freeze state actually changes. When a freeze ends it re-reads the folded
     * state, checks it against the last angle, and clears screen-off if unfolded. While visible, a
     * stop or a visible re-entry is posted ahead of other UI work; while hidden, the unfold replay
     * is deferred to bigScreenVisible. Vertical inward fold devices then release or keep the codec
     * depending on folded state.
     */
    private class FoldableScreenStateListener implements OnStateChangedListener {
        private FoldableScreenStateListener() {
        }

        @Override
        public void onStateChange(boolean isFreezingScreen) {
            LogUtil.i(FoldableAnimationController.TAG, "onFoldableScreenChange:%b->%b, %b", FoldableAnimationController.this.isFreezingScreen, isFreezingScreen, FoldableAnimationController.this.mVisible);
            if (FoldableAnimationController.this.isFreezingScreen != isFreezingScreen) {
                FoldableAnimationController.this.isFreezingScreen = isFreezingScreen;
                if (!FoldableAnimationController.this.isFreezingScreen) {
                    FoldableAnimationController.this.isSmallScreen = CommonUtils.isFoldedState(GlobalContext.getContext());
                    FoldableAnimationController.this.verifyFoldedState();
                    if (!FoldableAnimationController.this.isSmallScreen) {
                        LogUtil.i(FoldableAnimationController.TAG, "zcf onStateChange");
                        FoldableAnimationController.this.isScreenOff = false;
                    }
                }
                if (FoldableAnimationController.this.mVisible) {
                    if (FoldableAnimationController.this.isFreezingScreen) {
                        FoldableAnimationController.this.mHandler.postAtFrontOfQueue(FoldableAnimationController.this::stopAnimation);
                    } else {
                        FoldableAnimationController.this.mHandler.postAtFrontOfQueue(() -> {
                            LogUtil.i(FoldableAnimationController.TAG, "visible init start.");
                            FoldableAnimationController.this.onVisibleChanged(true);
                        });
                    }
                } else if (!FoldableAnimationController.this.isFreezingScreen) {
                    LogUtil.i(FoldableAnimationController.TAG, "onStateChange invisible");
                    FoldableAnimationController.this.switchScreenCompletedInVisible = true;
                }
                if (FoldableAnimationController.this.isVerticalInwardFoldDevice
                        && !FoldableAnimationController.this.isFreezingScreen
                        && FoldableAnimationController.this.isSmallScreen) {
                    FoldableAnimationController.this.mHandler.postAtFrontOfQueue(() -> {
                        seekToFirstFrameForVerticalInwardFoldDevice();
                    });
                } else if (FoldableAnimationController.this.isVerticalInwardFoldDevice
                        && !FoldableAnimationController.this.isFreezingScreen
                        && !FoldableAnimationController.this.isSmallScreen) {
                    FoldableAnimationController.this.mHandler.postAtFrontOfQueue(() -> {
                        cancelReleaseVerticalInwardFoldMediaCodec();
                    });
                }
            }
        }
    }

    /**
     * Off takes effect at once; on clears screen-off only after 300 ms, and only once the lock
     * screen has reported a non-off power state.
     */
    public void onPowerStateChanged(boolean offState) {
        LogUtil.i(TAG, "onPowerStateChanged %b %b", Boolean.valueOf(offState), Boolean.valueOf(this.forceToFreshScreenStateIfNeeded));
        if (offState) {
            this.isScreenOff = true;
        } else if (this.forceToFreshScreenStateIfNeeded) {
            this.mHandler.postDelayed(() -> this.isScreenOff = false, FRESH_SCREEN_STATUS_DELAY_MILLI);
        }
    }

    /**
     * Each reading that fails the reliability or converge check resets curDegree to
     * INVALID_DEGREE, so verifyFoldedState trusts only the latest accepted angle.
     */
    public class CustomSensorEventListener implements SensorEventListener {
        private CustomSensorEventListener() {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (FoldableAnimationController.this.mSpringAnimation == null) {
                LogUtil.i(FoldableAnimationController.TAG, "mSpringAnimation is null");
                return;
            }
            boolean rejected = verifySensorReliability(event);
            if (rejected) {
                FoldableAnimationController.this.curDegree = FoldableAnimationController.INVALID_DEGREE;
                return;
            }
            rejected = verifySensorConverge(event);
            if (rejected) {
                FoldableAnimationController.this.curDegree = FoldableAnimationController.INVALID_DEGREE;
                return;
            }
            float degree = event.values[0];
            FoldableAnimationController.this.curDegree = degree;
            float finalPosition = FoldableAnimationController.this.convertToSpringAnimationFinalPosition(degree);
            LogUtil.i(FoldableAnimationController.TAG, "finalPosition %f, %f, degree: %f", Float.valueOf(FoldableAnimationController.this.mCurrentFinalPosition), Float.valueOf(finalPosition), Float.valueOf(degree));
            animateToFinalPosition(finalPosition);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        /**
         * Changes of 2 or less are ignored: from a target of 40, a new value of 41.5 is dropped
         * while 43 proceeds. The spring is started only when the screen is unfolded and not frozen
         * and the launcher or keyguard is shown. The new target is stored in every case, so later
         * visibility paths animate toward the latest angle.
         */
        private void animateToFinalPosition(float finalPosition) {
            if (!absValueSmallerThreshold(finalPosition, FoldableAnimationController.this.mCurrentFinalPosition)) {
                FoldableAnimationController.this.cancelRelease();
                boolean keyguardLocked = CommonUtils.isKeyguardLocked(GlobalContext.getContext());
                FoldableAnimationController.this.isLauncherVisible = CommonUtils.isLauncherTop(GlobalContext.getContext()) || CommonUtils.isLauncherVisible(GlobalContext.getContext());
                LogUtil.i(FoldableAnimationController.TAG, "valid degree %b, %b, %b, %b", Boolean.valueOf(FoldableAnimationController.this.isSmallScreen), Boolean.valueOf(FoldableAnimationController.this.isFreezingScreen), Boolean.valueOf(FoldableAnimationController.this.isLauncherVisible), Boolean.valueOf(keyguardLocked));
                if (FoldableAnimationController.this.isAnimationEnd) {
                    FoldableAnimationController.this.setIsFirstFrame(true);
                    LogUtil.i(FoldableAnimationController.TAG, "animateToFinalPosition isFirstFrameIndex true");
                }
                FoldableAnimationController.this.startVideoPlayerWhenNeeded();
                if (FoldableAnimationController.this.isScreenOff) {
                    LogUtil.i(FoldableAnimationController.TAG, "isScreenOff true");
                    FoldableAnimationController.this.stopAnimation();
                } else if (!FoldableAnimationController.this.isSmallScreen && !FoldableAnimationController.this.isFreezingScreen && (FoldableAnimationController.this.isLauncherVisible || keyguardLocked)) {
                    CommonUtils.promoteThreadsPriority(true);
                    FoldableAnimationController.this.mSpringAnimation.animateToFinalPosition(finalPosition);
                }
                FoldableAnimationController.this.setIsFirstFrame(true);
                FoldableAnimationController.this.mCurrentFinalPosition = finalPosition;
            }
        }

        /**
         * Inclusive comparison, so a difference of exactly 2 still counts as within the threshold.
         */
        private boolean absValueSmallerThreshold(float value, float threshold) {
            return Math.abs(value - threshold) <= FoldableAnimationController.DEGREE_THRESHOLD;
        }

        // Returns true when the reading is unreliable or lacks the reliability field.
        private boolean verifySensorReliability(SensorEvent event) {
            boolean unreliable = true;
            if (event.values.length <= FoldableAnimationController.INDEX_SENSOR_RELIABILITY) {
                LogUtil.i(FoldableAnimationController.TAG, "verifySensorReliability exception");
                return true;
            }
            float sensorReliability = event.values[FoldableAnimationController.INDEX_SENSOR_RELIABILITY];
            // Only the exact value -1 is rejected; any other value, including 0, passes.
            if (sensorReliability != FoldableAnimationController.INDEX_SENSOR_RELIABILITY_EXCEPTION) {
                unreliable = false;
            }
            if (unreliable) {
                LogUtil.i(FoldableAnimationController.TAG, "sensorReliability %f ", Float.valueOf(sensorReliability));
            }
            return unreliable;
        }

        /**
         * A missing converge field counts as 0 and is accepted; values above 0.04 are rejected,
         * and exactly 0.04 is accepted.
         */
        private boolean verifySensorConverge(SensorEvent event) {
            float converge = 0.0f;
            if (event.values.length > FoldableAnimationController.INDEX_SENSOR_CONVERGE) {
                converge = event.values[FoldableAnimationController.INDEX_SENSOR_CONVERGE];
            }
            LogUtil.i(FoldableAnimationController.TAG, "converge %f ", Float.valueOf(converge));
            return converge > SENSOR_CONVERGE;
        }
    }

    /**
     * The view receives visibility changes and media lifecycle callbacks; until it is set, each
     * forwarder checks for null and skips.
     */
    public void configGLWallpaperView(IWallpaperView wallpaperView) {
        this.mWallpaperView = wallpaperView;
    }

    /**
     * Builds the player with mConfig and mContext, which are set only after initEventListener or
     * initAnimation and initFoldSensor have run.
     */
    public void configGLSurface(Surface surface) {
        this.mSurface = surface;
        initPlayer(this.mConfig, this.mContext, this.mWallpaperUiMode, surface);
    }

    /**
     * Removes the oldest entry from the update record on the UI handler; the runnable stays posted
     * to the background handler.
     */
    public void clearRunnable() {
        if (this.mHandler != null) {
            this.mHandler.post(() -> {
                this.updateRunnableList.pollFirst();
            });
        }
    }

    @Override
    public void onMediaFirsFrameReady() {
        LogUtil.i("FACtrl", "mWallpaperView is null: %b", this.mWallpaperView == null);
        if (this.mWallpaperView != null) {
            this.mWallpaperView.onMediaFirstReady();
        }
    }

    @Override
    public void onMediaReadyPrepare() {
        if (this.mWallpaperView != null) {
            this.mWallpaperView.onMediaReadyPrepare();
        }
    }

    @Override
    public void onMediaRelease() {
        if (this.mWallpaperView != null) {
            this.mWallpaperView.onMediaRelease();
        }
    }
}
