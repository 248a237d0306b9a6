/*
 * Drives an interactive rendered wallpaper whose buoy reacts to tilt, rotation and touch, deciding
 * when the MageWallpaperEngine player renders, animates or stops. The constructor reads the theme
 * parser's config into fields and then builds the player; engine parameters are pushed only once
 * the engine reports ready. Gyroscope and accelerometer listeners, a broadcast receiver, a
 * foreground-app notifier and the wallpaper lifecycle callbacks all update shared flags
 * (isVisible, isFocus, isInRecentState, isScreenOff, isPause, isMoving), which resume() and
 * pause() consult. Motion starts with resumeRender plus resumeScene and ends through pauseDelay,
 * which asks the engine to stop after a frame count and clears both sensor running flags.
 */
package com.hihonor.wallpaper.interactivedynamic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.hihonor.android.app.ActivityManagerEx;
import com.hihonor.android.app.IHwActivityNotifierEx;
import com.hihonor.android.util.HwPCUtilsEx;
import com.hihonor.wallpaper.utils.AodConfigurationUtils;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;
import com.dorbebex.mage.wallpaper.MageWallpaperEngine;

public class InteractiveDynamicWallpaperProcessorImpl implements InteractiveDynamicProcessor {

    protected static final String TAG = InteractiveDynamicWallpaperProcessorImpl.class.getSimpleName();

    private static final String INTENT_MOTION_CHANGE = "com.hihonor.motion.change.noification";
    private static final String EXTRA_CATEGORY = "category";
    private static final String EXTRA_START_MOTION = "start_motion";
    private static final String EXTRA_RETURN_HOME = "return_home";
    private static final String EXTRA_ENTER_RECENT = "enter_recent";
    private static final String EXTRA_EXIT_RECENT = "exit_recent";
    private static final String ACTIVITY_NOTIFY_REASON = "focusAppChange";
    private static final String PACKAGE_NAME_LAUNCHER = "com.hihonor.android.launcher";
    private static final String PACKAGE_NAME_SYSTEMUI = "NotificationShade";
    private static final String PACKAGE_NAME_INCALL = "com.android.incallui";
    private static final String ACTION_HWMULTIDISPLAY_SCREEN_ON = "com.hihonor.action.hwmultidisplay.SCREEN_ON";
    private static final String ACTION_HWMULTIDISPLAY_SCREEN_OFF = "com.hihonor.action.hwmultidisplay.SCREEN_OFF";

    private static final int DEFAULT_IDX = -1;
    /**
     * Milliseconds, compared against SystemClock.elapsedRealtime differences in resetSpeed to
     * decide whether the buoy speed and IMU data are reset.
     */
    private final int mResetTime = 5000;
    /**
     * Frame counts handed to pauseSceneDelay: how many frames the scene keeps animating before it
     * stops.
     */
    private final int mAodAnimationFrames = 90;
    private final int mMotionToStillFrames = 90;
    private final int mInitialScreenOnAnimationFrames = 120;
    /**
     * setPoolColor does nothing while mResourceVersionCode is below this, so resources older than
     * version 2 keep the engine's own colours.
     */
    private final int mMinResourceVersion = 2;
    private final float mFloatSpeed = 0.4f;
    private final float mSinkSpeed = 1.0f;
    /**
     * Gyroscope readings are in rad/s; only when both x and y are below this is the device treated
     * as still, and z rotation is ignored for that decision.
     */
    private final float mSensorSensitivityThreshold = 0.05f;
    /**
     * Accelerometer z above 9.5 m/s² means gravity lies almost entirely along the screen normal,
     * i.e. the device is lying flat; the listener treats that as "horizontal" and stops the
     * motion.
     */
    private final float mGravityThresholdZ = 9.5f;
    private final float mGravityAcceleration = 2.0f;
    /**
     * Buoy reset coordinates for the small screen and for landscape and portrait on the large
     * screen; initConfigure overwrites these defaults whenever the config is non-null, and
     * resetPosition picks one pair.
     */
    private int mOuterPositionX = 800;
    private int mOuterPositionY = (int) (1900 * 1.f);
    private int mInnerLandscapePositionX = (int) (1700 * 1f);
    private int mInnerLandscapePositionY = (int) (1800 * 1f);
    private int mInnerPortraitPositionX = (int) (1700 * 1f);
    private int mInnerPortraitPositionY = (int) (1800 * 1f);

    /**
     * Stays -1 when no config is loaded, which keeps setPoolColor disabled.
     */
    private int mResourceVersionCode = -1;
    /**
     * Compared in setPoolColor: 0 selects the light palette, 1 the dark one, and any other value
     * leaves the colours unchanged.
     */
    private int mCurrentWallpaperUiMode = CommonUtils.getWallPaperUiMode();
    /**
     * Number of buoy models cycled through in setEngineParamenters; it must not be zero there,
     * because the next model index is taken modulo this value.
     */
    private int mBuoyCount = 1;
    private float mOuterSpeed = 0.02f;
    private float mInnerSpeed = 0.03f;
    /**
     * Drift speed last chosen for the engine; switchSpeed compares against it so setDriftVelocity
     * is sent only when the screen kind changes.
     */
    private float mObjectSpeed = mInnerSpeed;
    /**
     * Start of the current pause, read by resetSpeed; it is stamped only when a pause begins while
     * unlocked and not already paused, and again when the keyguard goes away.
     */
    private long mPrePauseTime = SystemClock.elapsedRealtime();
    private boolean isVisible = true;
    private boolean isInFullScreenAod = AodConfigurationUtils.isInFullScreenAodMode();

    private final Context mContext;
    private MageWallpaperEngine mWallpaperPlayer;
    private boolean isGyroRunning = false;
    private boolean isAccRunning = false;
    private boolean isScreenOff;
    private boolean isMoving = false;
    private boolean isPause = false;
    private boolean isInRecentState = false;
    private boolean isFocus = true;
    private boolean isEngineReady = false;
    /**
     * Guards against double registration: registerSensor and unRegisterSensor check and flip it
     * under the object lock.
     */
    private boolean isSensorRegistered = false;
    private boolean isBroadcastRegistered = false;
    /**
     * Set when the engine reports the buoy stopped in place; while set, the accelerometer cannot
     * restart motion, and only gyroscope motion or resetPosition clears it.
     */
    private boolean hasFallen = false;
    /**
     * True while the in-call screen has focus; onTouchEvent then drops every event except
     * ACTION_CANCEL.
     */
    private boolean isInCall = false;
    private InteractiveDynamicWallpaperConfig mConfig;
    private WallpaperEventManager mWallpaperEventManager;

    /**
     * Palette strings from the config, passed unchanged to the engine; they stay empty when no
     * config is loaded.
     */
    private String mLightPoolColor = "";
    private String mLightCausticsColor = "";
    private String mLightShallowColor = "";
    private String mLightDeepColor = "";
    private String mLightBuoyLightness = "";
    private String mDarkPoolColor = "";
    private String mDarkCausticsColor = "";
    private String mDarkShallowColor = "";
    private String mDarkDeepColor = "";
    private String mDarkBuoyLightness = "";

    /**
     * Rotation drives the buoy: motion past the threshold on x or y starts rendering and the
     * scene, and returning below it schedules a stop after mMotionToStillFrames.
     */
    private final SensorEventListener gyroscopeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mWallpaperPlayer == null || isPause) {
                return;
            }
            // Three components are read below, so shorter arrays are rejected rather than indexed.
            if (event == null || event.values == null || event.values.length < 3) {
                LogUtil.w(TAG, "gyroscopeListener's event or values is illegal.");
                return;
            }
            float xAngularVelocity = event.values[0];
            float yAngularVelocity = event.values[1];
            float zAngularVelocity = event.values[2];

            // Example: values (0.01, 0.02, 1.5) count as still despite the large z, while (0.06,
            // 0, 0) counts as motion.
            if ((Math.abs(xAngularVelocity) < mSensorSensitivityThreshold)
                && (Math.abs(yAngularVelocity) < mSensorSensitivityThreshold)) {
                if (isGyroRunning) {
                    isGyroRunning = false;
                    pauseDelay(mMotionToStillFrames);
                    LogUtil.i(TAG, "Gyroscope stop.");
                }
            } else {
                if (!isGyroRunning) {
                    // Rendering has to be running again before the scene animation is restarted,
                    // because pause() may have stopped it.
                    mWallpaperPlayer.resumeRender();
                    mWallpaperPlayer.resumeScene();
                    isGyroRunning = true;
                    isMoving = true;
                    // Rotation counts as a fresh movement, so the accelerometer is allowed to
                    // restart motion again afterwards.
                    hasFallen = false;
                    LogUtil.i(TAG, "Gyroscope start.");
                }
            }

            // Samples are forwarded only while a gyroscope movement is active; once pauseDelay
            // clears the flag, the engine gets no more rotation data.
            if (isGyroRunning) {
                // Set Imu data.
                mWallpaperPlayer.setImuGyroscopeData(
                    xAngularVelocity, yAngularVelocity, zAngularVelocity);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int sensorAccuracy) {
            switch (sensorAccuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    LogUtil.w(TAG, "Gyroscope sensorAccuracy: Low accuracy detected");
                    break;
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    LogUtil.w(TAG, "Gyroscope sensorAccuracy: Unreliable accuracy detected");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Tilt drives the buoy only while the gyroscope is idle; a flat device stops the motion and an
     * upright one starts it unless the buoy has already fallen.
     */
    private final SensorEventListener accListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mWallpaperPlayer == null || isPause) {
                return;
            }
            if (event == null || event.values == null || event.values.length < 3) {
                LogUtil.w(TAG, "accListener's event or values is illegal.");
                return;
            }
            // The gyroscope takes priority: while it is running, accelerometer samples are dropped
            // entirely.
            if (isGyroRunning) {
                return;
            }

            // Acceleration components along x, y and z, forwarded unchanged to the engine.
            float xAngularVelocity = event.values[0];
            float yAngularVelocity = event.values[1];
            float zAngularVelocity = event.values[2];

            // Example: z = 9.8 (lying flat) stops a running tilt motion; z = 5.0 (held upright)
            // starts one, provided hasFallen is false.
            if (zAngularVelocity > mGravityThresholdZ) {
                if (isAccRunning) {
                    LogUtil.i(TAG, "Accelerometer stop, state: horizontal");
                    pauseDelay(mAodAnimationFrames);
                    isAccRunning = false;
                }
            } else {
                if (!isAccRunning && !hasFallen) {
                    LogUtil.i(TAG, "Accelerometer start, state: vertical");
                    mWallpaperPlayer.resumeRender();
                    mWallpaperPlayer.resumeScene();
                    isAccRunning = true;
                    isMoving = true;
                }
            }

            if (isAccRunning) {
                // Set Imu data.
                mWallpaperPlayer.setImuAccelerationData(
                    xAngularVelocity, yAngularVelocity, zAngularVelocity);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int sensorAccuracy) {
            switch (sensorAccuracy) {
                case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    LogUtil.w(TAG, "Accelerometer sensorAccuracy: Low accuracy detected");
                    break;
                case SensorManager.SENSOR_STATUS_UNRELIABLE:
                    LogUtil.w(TAG, "Accelerometer sensorAccuracy: Unreliable accuracy detected");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles the three actions registered in registerBroadcast: multi-display screen on and off
     * go to updateHiCarState, and the motion-change category pauses or resumes around the recents
     * view.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_HWMULTIDISPLAY_SCREEN_ON.equals(action)) {
                LogUtil.i(TAG, "receive ACTION_HWMULTIDISPLAY_SCREEN_ON broadcast");
                updateHiCarState(true);
            } else if (ACTION_HWMULTIDISPLAY_SCREEN_OFF.equals(action)) {
                LogUtil.i(TAG, "receive ACTION_HWMULTIDISPLAY_SCREEN_OFF broadcast");
                updateHiCarState(false);
            } else if (INTENT_MOTION_CHANGE.equals(action)) {
                String extraCategory = intent.getStringExtra(EXTRA_CATEGORY);
                // Without a category none of the three cases below can match, so the broadcast is
                // ignored.
                if (extraCategory == null) {
                    LogUtil.e(TAG, "extraCategory is null");
                    return;
                }
                LogUtil.i(TAG, "receive motion change broadcast !!!" + extraCategory);
                // Read once per broadcast; it decides only whether the pause moment is stamped.
                boolean isKeyguardLock = CommonUtils.isKeyguardLocked(GlobalContext.getContext());
                if (extraCategory.equals(EXTRA_ENTER_RECENT)) {
                    LogUtil.i(TAG, "Enter Recent, need to pause the animation!!!");
                    isInRecentState = true;
                    // Record the moment the animation was paused outside the lock screen.
                    if (!isPause && !isKeyguardLock) {
                        mPrePauseTime = SystemClock.elapsedRealtime();
                    }
                    // Has no effect until the engine is ready; the sensors are unregistered here
                    // so no IMU data arrives while recents are shown.
                    pause();
                } else if (extraCategory.equals(EXTRA_EXIT_RECENT)) {
                    LogUtil.i(TAG, "Exit Recent, need to resume the animation!!!");
                    // Must be cleared before resume(), which refuses to resume an unlocked,
                    // focused wallpaper while this flag is set.
                    isInRecentState = false;
                    resetSpeed();
                    resume();
                    resumeSceneIfMoving();
                } else if (extraCategory.equals(EXTRA_RETURN_HOME)) {
                    LogUtil.i(TAG, "return home, need to resume the animation!!!");
                    resetSpeed();
                    resume();
                    resumeSceneIfMoving();
                }
            }
        }
    };

    /**
     * Foreground-app change callback registered in onCreate; the bundle's "app" value is reduced
     * to its package part and handed to focusSwitch.
     */
    private final IHwActivityNotifierEx appFocusNotifier = new IHwActivityNotifierEx() {
        public void call(Bundle bundle) {
            if (bundle == null) {
                return;
            }
            String focusApp = bundle.getString("app");
            if (TextUtils.isEmpty(focusApp)) {
                return;
            }

            // Example: "com.example.app/.MainActivity" becomes "com.example.app"; a value without
            // a slash is used whole.
            String packageName =
                focusApp.contains("/") ? focusApp.split("/")[0] : focusApp;
            focusSwitch(packageName);
        }
    };

    private final InteractiveDynamicWallpaperThemeParser themeParser;

    /**
     * Config must be read before the player is built, because the engine-ready callback pushes the
     * configured speed, positions, colours and buoy count into the engine.
     */
    public InteractiveDynamicWallpaperProcessorImpl(
                            InteractiveDynamicWallpaperThemeParser wallpaperThemeParser, Context context) {
        themeParser = wallpaperThemeParser;
        this.mContext = context;
        // The parser's config may be null; initConfigure then keeps the field defaults.
        InteractiveDynamicWallpaperConfig wallpaperConfig =
            (InteractiveDynamicWallpaperConfig) themeParser.getWallpaperConfig();
        initConfigure(wallpaperConfig);
        initPlayer();
    }

    /**
     * Resumes when the launcher gains focus, or when the notification shade does while the
     * keyguard is locked; any other focus pauses the wallpaper and marks it unfocused, which later
     * blocks resume().
     */
    private void focusSwitch(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            LogUtil.e(TAG, "focusSwitch: packageName is null!!");
            return;
        }
        // Recomputed on every focus change, so moving away from the in-call screen re-enables
        // touch.
        isInCall = PACKAGE_NAME_INCALL.equals(packageName);
        if (packageName.equals(PACKAGE_NAME_LAUNCHER)) {
            isFocus = true;
            LogUtil.i(TAG, "focus switch to " + packageName + " resume player !!! isInRecentState =" + isInRecentState);
            resetSpeed();
            resume();
            resumeSceneIfMoving();
        } else if (packageName.equals(PACKAGE_NAME_SYSTEMUI) && CommonUtils.isKeyguardLocked(GlobalContext.getContext())) {
            LogUtil.i(TAG, "focus switch to " + PACKAGE_NAME_SYSTEMUI + " resume player !!!");
            isFocus = true;
            resetSpeed();
            resume();
            resumeSceneIfMoving();
        } else {
            LogUtil.i(TAG, "focus switch to " + packageName + " pause player !!!");
            isFocus = false;
            // Record the moment the animation was paused outside the lock screen.
            if (!isPause && !CommonUtils.isKeyguardLocked(GlobalContext.getContext())) {
                mPrePauseTime = SystemClock.elapsedRealtime();
            }
            pause();
        }
    }

    /**
     * Reacts to the multi-display screen broadcasts only while one of the HwPCUtilsEx cast modes
     * is active; in that mode they stand in for real screen on and off.
     */
    private void updateHiCarState(boolean isFakeScreenOn) {
        boolean isHicarMode = HwPCUtilsEx.isHiCarCastMode() || HwPCUtilsEx.isHonorAutoCastingMode();
        LogUtil.i(TAG, "updateHiCarState, isHicarMode = %b, isFakeScreenOn = %b", isHicarMode, isFakeScreenOn);
        if (!isHicarMode) {
            return;
        }
        // Screen on clears isScreenOff but resumes only under the same visibility and focus rules
        // as onVisibilityChanged; screen off pauses unconditionally.
        if (isFakeScreenOn) {
            isScreenOff = false;
            boolean isKeyguardLock = CommonUtils.isKeyguardLocked(GlobalContext.getContext());
            LogUtil.i(TAG, "updateHiCarState, isVisible = %b, isFocus = %b, lock = %b",
                    isVisible, isFocus, isKeyguardLock);
            // Resume only when visible and either focused or on the lock screen.
            if (isVisible && (isFocus || isKeyguardLock)) {
                resume();
                resumeSceneIfMoving();
            }
        } else {
            isScreenOff = true;
            pause();
        }
    }

    /**
     * Builds the engine, wires its readiness and animation callbacks back into this class's flags,
     * and registers the sensors immediately, before onCreate runs.
     */
    private void initPlayer() {
        LogUtil.i(TAG, "create player");
        mWallpaperPlayer = new MageWallpaperEngine(GlobalContext.getContext());

        // Creation and configuration of wallpaper player.
        mWallpaperPlayer.setWallpaperEngineCallback(new MageWallpaperEngine.WallpaperEngineCallback() {
            @Override
            public void onRenderEngineReady() {
                LogUtil.i(TAG, "onRenderEngineReady");
                // Parameters are pushed before isEngineReady is set, so pause() and
                // resumeSceneIfMoving() stay no-ops until the scene is initialised.
                setEngineParamenters();
                isEngineReady = true;
                // After a delay time of 90 frames, the wallpaper switches from moving state to stop state.
                pauseDelay(mAodAnimationFrames);
            }

            @Override
            public void onRenderEngineError(MageWallpaperEngine.WallpaperErrorCode errorCode,
                                            String errorMsg) {
                LogUtil.e(TAG, "onRenderEngineError: errorCode: " + errorCode + ". errorMsg: " + errorMsg);
                // Errors are only logged and reported; the ready flag is not changed, so pause()
                // keeps skipping the engine if it never became ready.
                BigDataReporter.reportOnCommandFailed("onRenderEngineError",
                        "InteractiveDynamicWallpaper", "errorCode: " + errorCode + ". errorMsg: " + errorMsg,
                        mConfig);
            }
        });

        mWallpaperPlayer.setWallpaperEventCallback(new MageWallpaperEngine.WallpaperEventCallback() {
            @Override
            public void onTouchBuoyDown(boolean isTouchBuoy) {
                if (isTouchBuoy) {
                    LogUtil.i(TAG, "onTouchBuoyDown: user has touched the buoy.");
                }
            }

            @Override
            public void onBuoyAnimStop() {
                LogUtil.i(TAG, "onFloatFinished: the buoy has floated up.");
                // When the float-up animation ends, the scene is scheduled to stop after
                // mMotionToStillFrames.
                pauseDelay(mMotionToStillFrames);
            }

            @Override
            public void onPoolSceneAnimStop() {
                LogUtil.i(TAG, "onPoolSceneAnimStop: the buoy has moved from motion to stillness.");
                // This is the only place isMoving is cleared, so resumeSceneIfMoving replays the
                // scene until the engine reports the scene has stopped.
                isMoving = false;
                isAccRunning = false;
                isGyroRunning = false;
            }

            @Override
            public void onBuoyStopInplace() {
                LogUtil.i(TAG, "onBuoyStopInplace: the buoy has fallen.");
                // Marking the buoy as fallen blocks the accelerometer from restarting motion until
                // gyroscope rotation or resetPosition clears the flag.
                isAccRunning = false;
                hasFallen = true;
                pauseDelay(mAodAnimationFrames);
            }
        });

        registerSensor();
    }

    /**
     * Resumes first (subject to visibility and focus), then starts listening for foreground-app
     * changes and the recents and screen broadcasts.
     */
    @Override
    public void onCreate(int screenId, boolean isPreview) {
        resume();
        // Register AppSwitchObserver, Used to listen for app switches on foreground.
        ActivityManagerEx.registerHwActivityNotifier(appFocusNotifier, ACTIVITY_NOTIFY_REASON);
        // Register BroadCaster, Used to listen for actions of the system recent component.
        registerBroadcast();
    }

    @Override
    public void onEngineCreate(SurfaceHolder holder) {
        LogUtil.i(TAG, "onEngineCreate");
        if (mWallpaperPlayer != null) {
            mWallpaperPlayer.onCreate(holder);
        }
    }

    @Override
    public void onConfigurationChanged(boolean isSmallScreen) {
        LogUtil.i(TAG, "onConfigurationChanged: isVisible = %b, isSmallScreen = %b", isVisible, isSmallScreen);
    }

    /**
     * Reloads the theme configuration for the new mode, records the mode for setPoolColor and
     * forces a redraw with the matching palette.
     */
    @Override
    public void onUiModeChanged(int uiMode) {
        LogUtil.i(TAG, "onUiModeChanged : " + uiMode);
        themeParser.initWallpaperConfiguration(uiMode);
        mCurrentWallpaperUiMode = uiMode;
        setPoolColor();
        mWallpaperPlayer.forceUpdate();
    }

    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {
        LogUtil.i(TAG, "onSimpleModeChanged : " + isSimpleMode);
    }

    @Override
    public void onAodModeChanged(boolean isFullScreen) {
        LogUtil.i(TAG, "onAodModeChanged : " + isFullScreen);
        isInFullScreenAod = isFullScreen;
    }

    /**
     * Only a connect event marks the screen off; disconnects and the isPower flag are ignored.
     */
    @Override
    public void onPowerStateChanged(boolean connected, boolean isPower) {
        if (connected) {
            isScreenOff = true;
        }
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        unRegisterAllListenser();
    }

    /**
     * A switch on a String throws NullPointerException for a null action, so callers must pass a
     * non-null one; unknown actions are only logged.
     */
    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand action:" + action);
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
            case "android.wallpaper.keyguardgoingaway":
                onCommandKeyGuardGoingAway(extras);
                break;
            default:
                LogUtil.i(TAG, "default onCommand");
        }
    }

    /**
     * Resumes only when visible and focused, and then either locked or outside recents. Example:
     * focused and in recents on an unlocked device does not resume; the same state on the lock
     * screen does. Only rendering is resumed here, not the scene animation.
     */
    private void resume() {
        if (mWallpaperPlayer == null) {
            LogUtil.i(TAG, "resume : mWallpaperPlayer is null pointer.");
            return;
        }
        if (isVisible) {
            if ((CommonUtils.isKeyguardLocked(GlobalContext.getContext()) && isFocus) // lock screen case
                || (isFocus && !isInRecentState)) { // focused and not in recents
                LogUtil.i(TAG, "resume player");
                isPause = false;
                registerSensor();
                mWallpaperPlayer.resumeRender();
            }
        }
    }

    /**
     * No-op until the engine is ready; once paused, both sensor listeners return early because
     * isPause is set, and their registrations are dropped.
     */
    private void pause() {
        if (mWallpaperPlayer != null && isEngineReady) {
            LogUtil.i(TAG, "pause player");
            isPause = true;
            unRegisterSensor();
            // Stop render scene.
            mWallpaperPlayer.pauseRender();
        }
    }

    // Used to delay the condition of resuming and pause.
    private void pauseDelay(int delayFrames) {
        // Clearing both running flags lets the next sensor movement count as a new start and call
        // resumeScene again.
        if (mWallpaperPlayer != null) {
            LogUtil.i(TAG, "pauseDelay player");
            mWallpaperPlayer.pauseSceneDelay(delayFrames);
            isGyroRunning = false;
            isAccRunning = false;
        }
    }

    /**
     * After a resume, replays the scene if the buoy was still moving and schedules its stop after
     * mAodAnimationFrames; otherwise the render that resume() just restarted is paused again.
     */
    private void resumeSceneIfMoving() {
        if (mWallpaperPlayer == null || !isEngineReady) {
            return;
        }
        if (isMoving) {
            mWallpaperPlayer.resumeScene();
            pauseDelay(mAodAnimationFrames);
        } else {
            mWallpaperPlayer.pauseRender();
        }
    }

    /**
     * Screen on: clears the off flag and resumes; on the lock screen it also plays the screen-on
     * animation for mInitialScreenOnAnimationFrames frames.
     */
    private void onWakingUp() {
        if (mWallpaperPlayer == null) {
            return;
        }
        isScreenOff = false;
        resume();
        if (CommonUtils.isKeyguardLocked(GlobalContext.getContext())) {
            // Play the screen-on animation.
            mWallpaperPlayer.resumeScene();
            // After a delay time of 120 frames, the wallpaper switches from moving state to stop state.
            pauseDelay(mInitialScreenOnAnimationFrames);
            // Set after pauseDelay so that resumeSceneIfMoving keeps replaying the scene until
            // onPoolSceneAnimStop reports it stopped.
            isMoving = true;
            LogUtil.i(TAG, "play screen-on animation");
        }
        BigDataReporter.reportOnCommandSucceed("android.wallpaper.wakingup",
                "InteractiveDynamicWallpaper", mConfig, isInFullScreenAod);
    }

    /**
     * Only records the screen as off; pausing is left to the visibility callback.
     */
    private void onGoingToSleep() {
        isScreenOff = true;
        BigDataReporter.reportOnCommandSucceed("android.wallpaper.goingtosleep",
            "InteractiveDynamicWallpaper", mConfig, isInFullScreenAod);
    }

    /**
     * Reads the power state from the extras; any state other than the two known ones changes
     * nothing.
     */
    private void onCommandLockScreen(Bundle data) {
        if (data == null || !data.containsKey("screen_state_power")) {
            return;
        }
        String state = data.getString("screen_state_power");
        LogUtil.i(TAG, "onCommand screen state: %s", state);
        if (state.equals("screen_turned_on_power")) {
            isScreenOff = false;
        } else if (state.equals("screen_turned_off_power")) {
            // Screen off: put the buoy back to its initial position.
            resetPosition();
            isScreenOff = true;
        }
    }

    private void onCommandKeyGuardGoingAway(Bundle bundle) {
        // Used to record the moment that the keyguard goes away.
        mPrePauseTime = SystemClock.elapsedRealtime();
    }

    /**
     * The surface speed is chosen here without sending it; the engine receives it in
     * setEngineParamenters when it becomes ready.
     */
    @Override
    public void onSurfaceCreated(SurfaceHolder holder, int displayId) {
        LogUtil.i(TAG, "onSurfaceCreated");
        if (mWallpaperPlayer == null) {
            return;
        }
        mWallpaperPlayer.onSurfaceCreated(holder);
        themeParser.initWallpaperConfiguration(displayId);
        mObjectSpeed = CommonUtils.isSmallScreen() ? mOuterSpeed : mInnerSpeed;
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged, width: " + width + ", height: " + height);
        // Runs before the player sees the new size, so a change between the small and large screen
        // updates the drift speed first.
        switchSpeed();
        if (mWallpaperPlayer != null) {
            mWallpaperPlayer.onSurfaceChanged(holder, format, width, height);
        }
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceRedrawNeeded.");
        if (mWallpaperPlayer != null) {
            mWallpaperPlayer.onSurfaceRedrawNeeded(holder);
        }
        // Resets the buoy only while the wallpaper is both hidden and the screen is off.
        if (!isVisible && isScreenOff) {
            // While the screen is off and hidden, reset the position.
            resetPosition();
        }
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceDestroyed: ");
        if (mWallpaperPlayer != null) {
            mWallpaperPlayer.onSurfaceDestroyed(holder);
        }
    }

    /**
     * A press starts rendering and the scene; release or cancel schedules a stop after
     * mAodAnimationFrames. Every event that passes the in-call check is forwarded to the engine
     * afterwards, including moves.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        if (mWallpaperPlayer == null || event == null) {
            return;
        }
        int actionEvent = event.getAction();
        // During a call, a cancel still gets through so an interrupted gesture can wind down its
        // motion.
        if (isInCall && actionEvent != MotionEvent.ACTION_CANCEL) {
            return;
        }
        if (actionEvent == MotionEvent.ACTION_DOWN) {
            mWallpaperPlayer.resumeRender();
            mWallpaperPlayer.resumeScene();
            isMoving = true;
        }

        if (actionEvent == MotionEvent.ACTION_UP) {
            pauseDelay(mAodAnimationFrames);
        }

        if (actionEvent == MotionEvent.ACTION_CANCEL) {
            pauseDelay(mAodAnimationFrames);
        }

        mWallpaperPlayer.onTouchEvent(event);
    }

    /**
     * Three outcomes: visible with the screen on and focus (or lock) resumes, playing the
     * screen-on animation on the lock screen; hidden after the screen went off while moving lets
     * the motion finish; anything else pauses.
     */
    @Override
    public void onVisibilityChanged(boolean visible, boolean isInMultiWindowMode) {
        if (mWallpaperPlayer == null) {
            return;
        }
        boolean isKeyguardLock = CommonUtils.isKeyguardLocked(GlobalContext.getContext());
        LogUtil.i(TAG, "onVisibilityChanged: v1 = %b, v2 = %b, off = %b, focus = %b isKeyGuardLock = %b",
                isVisible, visible, isScreenOff, isFocus, isKeyguardLock);
        // Modify the visibility
        isVisible = visible;
        if (visible && !isScreenOff && (isFocus || isKeyguardLock)) {
            resume();
            if (CommonUtils.isKeyguardLocked(GlobalContext.getContext())) {
                // Play the screen-on animation.
                mWallpaperPlayer.resumeScene();
                // After a delay time of 120 frames, the wallpaper switches from moving state to stop state.
                pauseDelay(mInitialScreenOnAnimationFrames);
                isMoving = true;
                LogUtil.i(TAG, "play screen-on animation");
            }
        } else if (isScreenOff && !visible && isMoving) {
            // Unlike pause(), rendering is not stopped here, so the scene finishes its
            // motion-to-still frames while the sensors are already unregistered.
            isPause = true;
            unRegisterSensor();
            pauseDelay(mMotionToStillFrames);
            LogUtil.i(TAG, "play motion-to-pause animation");
        } else {
            pause();
        }
    }

    /**
     * Re-reads the configuration and re-initialises the engine scene; each call also advances the
     * stored model index through setEngineParamenters.
     */
    public void reapplyWallpaper(int displayId) {
        LogUtil.i(TAG, "reapplyWallpaper");
        if (themeParser != null) {
            themeParser.freshConfigOnReapplyWallpaper();
            themeParser.initWallpaperConfiguration(displayId);
            InteractiveDynamicWallpaperConfig wallpaperConfig =
                    (InteractiveDynamicWallpaperConfig) themeParser.getWallpaperConfig();
            initConfigure(wallpaperConfig);
        }
        if (mWallpaperPlayer != null) {
            // Cleared while parameters are pushed, so pause() and resumeSceneIfMoving() skip the
            // engine until initScene and forceUpdate are done.
            isEngineReady = false;
            setEngineParamenters();
            mWallpaperPlayer.forceUpdate();
            isEngineReady = true;
        }
    }

    @Override
    public void onEngineDestroy() {
        LogUtil.i(TAG, "onEngineDestroy");
        unRegisterAllListenser();
        if (mWallpaperPlayer != null) {
            mWallpaperPlayer.onDestroy();
        }
    }

    // Unregister broadcasting and listening
    private synchronized void unRegisterAllListenser() {
        // Keyed on the broadcast flag, so a second call from onDestroy or onEngineDestroy does
        // nothing; sensors registered by the constructor are released only if onCreate registered
        // the broadcast.
        if (isBroadcastRegistered) {
            unRegisterSensor();
            ActivityManagerEx.unregisterHwActivityNotifier(appFocusNotifier);
            mContext.unregisterReceiver(mReceiver);
            isBroadcastRegistered = false;
        }
    }

    /**
     * Puts the buoy back at its configured start point, with speed and IMU data cleared. Example:
     * on the large screen in landscape it moves to (mInnerLandscapePositionX,
     * mInnerLandscapePositionY), which is (1700, 1800) with the defaults.
     */
    private void resetPosition() {
        if (mWallpaperPlayer == null) {
            return;
        }
        boolean isSmallScreen = CommonUtils.isSmallScreen();
        int orientation = mContext.getResources().getConfiguration().orientation;
        int transX;
        int transY;
        if (isSmallScreen) {
            transX = mOuterPositionX;
            transY = mOuterPositionY;
        } else {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                transX = mInnerLandscapePositionX;
                transY = mInnerLandscapePositionY;
            } else {
                transX = mInnerPortraitPositionX;
                transY = mInnerPortraitPositionY;
            }
        }
        mWallpaperPlayer.resetBuoySpeed();
        mWallpaperPlayer.resetImuData();
        mWallpaperPlayer.setBuoyPosition(transX, transY);
        LogUtil.i(TAG, "resetPosition:(" + transX + "," + transY + "), isSmallScreen: "
            + isSmallScreen + ", orientation:" + orientation);

        mWallpaperPlayer.forceUpdate();
        // A reset buoy is no longer treated as fallen, so the accelerometer may start motion
        // again.
        hasFallen = false;
    }

    /**
     * Example: paused at 10000 ms and resumed at 16000 ms while unlocked gives 6000 > 5000, so the
     * buoy speed and IMU data are reset; resuming at 14000 ms keeps them.
     */
    private void resetSpeed() {
        if (mWallpaperPlayer == null) {
            return;
        }
        long currentTime = SystemClock.elapsedRealtime();

        // After a long enough pause outside the lock screen, reset the velocity.
        if (currentTime - mPrePauseTime > mResetTime
            && !CommonUtils.isKeyguardLocked(GlobalContext.getContext())) {
            mWallpaperPlayer.resetBuoySpeed();
            mWallpaperPlayer.resetImuData();
            LogUtil.i(TAG, "resetBuoySpeed and ImuData.");
        }
    }

    // Update the flow rate value when switching between the outer screen and the inner screen.
    private void switchSpeed() {
        LogUtil.i(TAG, "switchSpeed");
        // Picks the outer-screen speed on the small screen and the inner-screen speed otherwise.
        float speed = CommonUtils.isSmallScreen() ? mOuterSpeed : mInnerSpeed;
        if (mWallpaperPlayer != null && isEngineReady) {
            if (speed != mObjectSpeed) {
                // Float inequality alone is not enough; differences of 0.00001 or less are treated
                // as equal and not sent.
                if (Math.abs(speed - mObjectSpeed) <= 0.00001f) {
                    return;
                }
                mObjectSpeed = speed;
                mWallpaperPlayer.setDriftVelocity(mObjectSpeed);
                LogUtil.i(TAG, "setSpeed: " + mObjectSpeed);
            }
        }
    }

    /**
     * Copies positions, speeds, buoy count, resource version and both palettes from the config; a
     * null config leaves every field at its current value.
     */
    private void initConfigure(WallpaperConfig wallpaperConfig) {
        mConfig = (InteractiveDynamicWallpaperConfig) wallpaperConfig;
        if (mConfig != null) {
            mOuterPositionX = mConfig.getOuterPositionX();
            mOuterPositionY = mConfig.getOuterPositionY();
            mInnerLandscapePositionX = mConfig.getInnerLandscapePositionX();
            mInnerLandscapePositionY = mConfig.getInnerLandscapePositionY();
            mInnerPortraitPositionX = mConfig.getInnerPortraitPositionX();
            mInnerPortraitPositionY = mConfig.getInnerPortraitPositionY();
            mBuoyCount = mConfig.getBuoyCount();
            mResourceVersionCode = mConfig.getResourceVersionCode();
            mOuterSpeed = mConfig.getOuterSpeed();
            mInnerSpeed = mConfig.getInnerSpeed();
            mLightPoolColor = mConfig.getLightPoolColor();
            mLightCausticsColor = mConfig.getLightCausticsColor();
            mLightShallowColor = mConfig.getLightShallowColor();
            mLightDeepColor = mConfig.getLightDeepColor();
            mLightBuoyLightness = mConfig.getLightBuoyLightness();
            mDarkPoolColor = mConfig.getDarkPoolColor();
            mDarkCausticsColor = mConfig.getDarkCausticsColor();
            mDarkShallowColor = mConfig.getDarkShallowColor();
            mDarkDeepColor = mConfig.getDarkDeepColor();
            mDarkBuoyLightness = mConfig.getDarkBuoyLightness();
        }
        LogUtil.i(TAG, "InitConfigure: mOuterPositionX: " + mOuterPositionX
            + ", mOuterPositionY: " + mOuterPositionY
            + ", mInnerLandscapePositionX: " + mInnerLandscapePositionX
            + ", mInnerLandscapePositionY: " + mInnerLandscapePositionY
            + ", mInnerPortraitPositionX: " + mInnerPortraitPositionX
            + ", mInnerPortraitPositionY: " + mInnerPortraitPositionY
            + ", mAodAnimationFrames: " + mAodAnimationFrames
            + ", mMotionToStillFrames: " + mMotionToStillFrames
            + ", mInitialScreenOnAnimationFrames: " + mInitialScreenOnAnimationFrames
            + ", mOuterSpeed: " + mOuterSpeed
            + ", mInnerSpeed: " + mInnerSpeed
            + ", mSensorSensitivityThreshold: " + mSensorSensitivityThreshold
            + ", mResourceVersionCode: " + mResourceVersionCode);
    }

    /**
     * Pushes file path, speeds, frame rate, gravity and colours, makes the scene static for
     * non-primary users, then picks and stores the buoy model.
     */
    private void setEngineParamenters() {
        if (mWallpaperPlayer != null) {
            // Set all parameters of the wallpaper.
            mWallpaperPlayer.setWallpaperFilePath(WallpaperConfigurationUtils.getWallpaperPath());
            mWallpaperPlayer.setDriftVelocity(mObjectSpeed);
            mWallpaperPlayer.setBuoySinkAndFloatSpeed(mSinkSpeed, mFloatSpeed);
            mWallpaperPlayer.setEngineFps(MageWallpaperEngine.EngineFps.LOW_FRAME);
            mWallpaperPlayer.setGravityAcceleration(mGravityAcceleration);
            mWallpaperPlayer.setResourceVersionCode(mResourceVersionCode);
            setPoolColor();

            // The wallpaper is static for any user other than the primary one.
            boolean isPrimaryUser = CommonUtils.isPrimaryUser();
            mWallpaperPlayer.setStatic(!isPrimaryUser);
            int isStartByUser = CommonUtils.getIsStartByUser();
            int modelIdx = CommonUtils.getModelIdx();
            // Example with mBuoyCount = 3: no stored index (-1) initialises model 1 and stores 2.
            // A passive switch with stored 2 uses 1 and stores 2 again; an active switch with
            // stored 2 uses 2, clears the flag and stores 3.
            if (modelIdx == DEFAULT_IDX) {
                LogUtil.i(TAG, "The user applying the theme for the first time, the first model is used.");
                modelIdx = 1;
            } else if (isStartByUser == 0) {
                LogUtil.i(TAG, "The user passively switches the themes.");
                modelIdx -= 1;
                // Passive switch from stored 1: the index drops to 0 and wraps to the last model,
                // mBuoyCount.
                if (modelIdx <= 0) {
                    modelIdx = mBuoyCount;
                }
            } else if (isStartByUser == 1) {
                LogUtil.i(TAG, "The user actively switches the theme.");
                CommonUtils.setIsStartByUser(0);
            } else if (isStartByUser == -1) {
                LogUtil.w(TAG, "The field is not available in the database.");
            } else {
                LogUtil.w(TAG, "The value is not legal.");
            }
            // A stored index above the current count, for example after a theme with fewer buoys,
            // restarts at model 1.
            if (modelIdx > mBuoyCount) {
                modelIdx = 1;
            }
            mWallpaperPlayer.initScene(modelIdx);
            // Write the next model to the database.
            modelIdx %= mBuoyCount;
            CommonUtils.setModelIdx(modelIdx + 1);
        }
    }

    /**
     * Sends the five palette values for the current UI mode; nothing is sent for old resources or
     * for modes other than 0 and 1.
     */
    private void setPoolColor() {
        if (mWallpaperPlayer == null || mResourceVersionCode < mMinResourceVersion) {
            return;
        }
        if (mCurrentWallpaperUiMode == 0) { // light mode
            mWallpaperPlayer.setPoolColor(mLightPoolColor);
            mWallpaperPlayer.setCausticsColor(mLightCausticsColor);
            mWallpaperPlayer.setShallowColor(mLightShallowColor);
            mWallpaperPlayer.setDeepColor(mLightDeepColor);
            mWallpaperPlayer.setBuoyLightness(mLightBuoyLightness);
        } else if (mCurrentWallpaperUiMode == 1) { // dark mode
            mWallpaperPlayer.setPoolColor(mDarkPoolColor);
            mWallpaperPlayer.setCausticsColor(mDarkCausticsColor);
            mWallpaperPlayer.setShallowColor(mDarkShallowColor);
            mWallpaperPlayer.setDeepColor(mDarkDeepColor);
            mWallpaperPlayer.setBuoyLightness(mDarkBuoyLightness);
        }
    }

    /**
     * One receiver handles all three actions; the flag is set under the object lock so
     * unRegisterAllListenser, which is synchronized, sees it.
     */
    private void registerBroadcast() {
        LogUtil.i(TAG, "registerBroadcast!!!");
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(INTENT_MOTION_CHANGE);
        mIntentFilter.addAction(ACTION_HWMULTIDISPLAY_SCREEN_ON);
        mIntentFilter.addAction(ACTION_HWMULTIDISPLAY_SCREEN_OFF);
        mContext.registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_EXPORTED);
        synchronized (this) {
            isBroadcastRegistered = true;
        }
    }

    /**
     * Creates the event manager lazily, then registers the gyroscope and accelerometer at normal
     * delay unless already registered; resume() calls this each time it resumes.
     */
    private synchronized void registerSensor() {
        LogUtil.i(TAG, "registerSensor, isSensorRegistered: " + isSensorRegistered);
        if (mWallpaperEventManager == null) {
            mWallpaperEventManager = new WallpaperEventManager(mContext);
        }
        if (isSensorRegistered) {
            return;
        }
        mWallpaperEventManager.registerSensor(
            Sensor.TYPE_GYROSCOPE, gyroscopeListener, SensorManager.SENSOR_DELAY_NORMAL);
        mWallpaperEventManager.registerSensor(
            Sensor.TYPE_ACCELEROMETER, accListener, SensorManager.SENSOR_DELAY_NORMAL);
        isSensorRegistered = true;
    }

    /**
     * Releases both listeners through the manager's single unregister call, and does nothing if
     * nothing is registered.
     */
    private synchronized void unRegisterSensor() {
        LogUtil.i(TAG, "unRegisterSensor, isSensorRegistered: " + isSensorRegistered);
        if (mWallpaperEventManager == null || !isSensorRegistered) {
            return;
        }
        mWallpaperEventManager.unRegisterSensor();
        isSensorRegistered = false;
    }
}
