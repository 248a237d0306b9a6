/*
 * Drives a vertical-fold wallpaper through screen states (AOD, lock, home, playing) by turning
 * wallpaper command strings into state transitions and asking the media strategy to play or seek
 * the matching animation. onSurfaceCreated wires the fold-state listener, config, media strategy
 * and optional sensor processor, and onCommand then feeds actions through onStateChange, which
 * dispatches on currentState to one process*StateChange method. Every state write goes through
 * setState (or the init helpers), which keeps currentState and targetState equal and re-evaluates
 * sensor registration. Non-system users and simple mode pin the wallpaper to the home state and
 * bypass command handling and sensor setup.
 */
package com.hihonor.wallpaper.verticalinfold;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.FoldableScreenStateManager;
import com.hihonor.wallpaper.OnStateChangedListener;
import com.hihonor.wallpaper.StateManager;
import com.hihonor.wallpaper.base.AnimationController;
import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

/**
 * 竖折壁纸动效控制器
 */
public class VerticalInFoldWallpaperAnimationController implements AnimationController,
        IAnimationStateListener {
    /**
     * Delay before seeking to the home frame when the keyguard is dismissed over an app that is
     * not the launcher, so the seek happens after the transition rather than during it.
     */
    public static final long SEEK_FROM_LOCK_TO_HOME_DELAY_MILLIS = 500L;
    private static final String TAG = "VerticalInFoldAnimationController";
    // 状态: 0:息屏态, 1:锁屏态, 2:主页态, 3:播放中, 21:返回锁屏命令
    private volatile int currentState;
    /**
     * Kept equal to currentState by every write in this class; volatile so the getters and the
     * animation callbacks, which read without a lock, see the latest value.
     */
    private volatile int targetState;
    private VerticalInFoldWallpaperMediaAnimationStrategyImpl mediaAnimationStrategyImpl;
    private VerticalInFoldWallpaperConfig verticalInFoldWallpaperConfig;
    private boolean isInitialized;
    private SurfaceHolder mSurfaceHolder;
    private StateManager mStateManager;
    private VerticalInFoldScreenStateListener screenStateListener = null;
    private Handler mHandler;
    private int mWallpaperUiMode;
    private SensorProcessorImpl mSensorProcessorImpl = null;
    // 是否配置重力感应和(点击或拖拽)动效
    private boolean isSensorConfig = false;
    private boolean isTapOrClickConfig = false;
    /**
     * Settings.System key read in updateStateOnDisplayContinue; the value
     * DISPLAY_CONTINUE_SHOW_KEYGUARD is also the default, so a missing setting resolves to the
     * lock state.
     */
    private final String DISPLAY_STATE_CONTINUE_POLICY = "display_state_continue_policy";
    private final int DISPLAY_CONTINUE_SHOW_KEYGUARD = 3;
    /**
     * mSync serialises whole command transitions in onStateChange, while mLock guards each
     * setState; a transition holds mSync and then takes mLock, never the reverse.
     */
    private final Object mSync = new Object();
    private final Object mLock = new Object();
    private boolean isDemoVersion = false;

    private boolean isSystemUser = false; // 是否系统应用是否是当前系统用户,若不是则不会初始化传感器
    private boolean isInSimpleMode = false; // 是否长辈模式，进入长辈模式会固定为主页态

    /**
     * Package-private; isSystemUser is fixed for the controller's lifetime and, with simple mode,
     * decides whether commands and sensors are handled at all.
     */
    VerticalInFoldWallpaperAnimationController(boolean isSystemUser) {
        isDemoVersion = CommonUtils.isDemoVersion();
        this.isSystemUser = isSystemUser;
    }

    public int getCurrentState() {
        return this.currentState;
    }

    public int getTargetState() {
        return this.targetState;
    }

    /**
     * A state equal to the current target is dropped, so repeated calls cost nothing and do not
     * touch sensors; otherwise both fields move together and, when sensors are configured,
     * registration follows the new state.
     */
    public void setState(int state) {
        synchronized (mLock) {
            LogUtil.i(TAG, "setState targetState = " + state);
            if (this.targetState == state) {
                LogUtil.i(TAG, "setState targetState = " + this.targetState + ", toState = " + state
                        + ", duplicated command(need to filter it)");
                return;
            }
            this.currentState = state;
            this.targetState = this.currentState;
            LogUtil.i(TAG, "setState targetState = " + this.targetState + ", currentState = "
                    + this.currentState);
            if (this.isSensorConfig) {
                handleSensorRegisterChange();
            }
        }
    }

    /**
     * 设置初始状态
     */
    public void initializeWallpaperState() {
        // Pinned users start at home regardless of screen or keyguard; everyone else gets a state
        // read from the live system services.
        if (shouldFixedLauncherState()) {
            currentState = ScreenState.STATE_HOME;
            targetState = currentState;
        } else {
            initState();
        }
        LogUtil.i(TAG, "init currentState %d, targetState %d", currentState, targetState);
    }

    /**
     * 非系统用户或处于长辈模式时固定2号主页态
     *
     * @return 固定2号主页态返回true，否则返回false
     */
    private boolean shouldFixedLauncherState() {
        return !isSystemUser || isInSimpleMode;
    }

    /**
     * 初始化handler
     */
    public void initHandler() {
        // Posts go to the UI looper; this must run before any path that posts, such as the
        // lock-to-home refresh delay.
        mHandler = new Handler(GlobalContext.getUIHandler().getLooper());
    }

    /**
     * Writes the fields directly rather than through setState, so no duplicate filter applies and
     * sensor registration is left unchanged.
     */
    private void initState() {
        // Defaults apply if a service is missing: the screen counts as on and the keyguard as
        // unlocked, which leads to home or lock depending on the foreground app.
        boolean isScreenOn = true;
        PowerManager powerManager = (PowerManager) GlobalContext.getContext()
                .getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            isScreenOn = powerManager.isInteractive();
        }
        boolean isLocked = false;
        KeyguardManager keyguardManager = (KeyguardManager) GlobalContext.getContext()
                .getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            isLocked = keyguardManager.isKeyguardLocked();
        }
        // Checks are ordered: screen off wins over keyguard, and an unlocked screen still gets the
        // lock state when another app is in front, so home is chosen only with the launcher on
        // top.
        if (!isScreenOn) {
            currentState = ScreenState.STATE_AOD;
        } else if (isLocked) {
            currentState = ScreenState.STATE_LOCK;
        } else if (!CommonUtils.isLauncherTop(GlobalContext.getContext())) {
            // 前台不是 Launcher 时，播放锁定状态的动态壁纸
            currentState = ScreenState.STATE_LOCK;
        } else {
            currentState = ScreenState.STATE_HOME;
        }
        targetState = currentState;
        LogUtil.i(TAG, "initState currentState %d, targetState %d, isScreenOn：%b, "
                + "isLocked: %b", currentState, targetState, isScreenOn, isLocked);
    }

    /**
     * Reports false whenever the strategy object is absent, even if the flag was set earlier, so
     * onCommand can rebuild it.
     */
    public boolean isInitialized() {
        if (mediaAnimationStrategyImpl == null) {
            isInitialized = false;
        }
        LogUtil.i(TAG, "isInitialized = " + isInitialized);
        return isInitialized;
    }

    /**
     * Reuses an existing strategy object and only re-runs player initialisation with the current
     * config; this controller is passed as the animation listener, so end and failure callbacks
     * come back here.
     */
    public void initializeAnimationStrategy(SurfaceHolder surfaceHolder, int uiMode) {
        if (mediaAnimationStrategyImpl == null) {
            mediaAnimationStrategyImpl = new VerticalInFoldWallpaperMediaAnimationStrategyImpl();
        }
        mediaAnimationStrategyImpl
                .initWallpaperPlayer(surfaceHolder, verticalInFoldWallpaperConfig, this, uiMode);
        isInitialized = true;
    }

    /**
     * Order matters: the config must be stored and its sensor and tap/click flags derived before
     * the strategy and sensor processor are built, because both read them. The cast assumes a
     * VerticalInFoldWallpaperConfig.
     */
    public void onSurfaceCreated(SurfaceHolder surfaceHolder, WallpaperConfig config, int uiMode) {
        LogUtil.i(TAG, "onSurfaceCreated, currentState " + currentState);
        mStateManager = FoldableScreenStateManager.getInstance();
        screenStateListener = new VerticalInFoldScreenStateListener();
        mStateManager.registerStateListener(screenStateListener);
        mSurfaceHolder = surfaceHolder;
        mWallpaperUiMode = uiMode;
        verticalInFoldWallpaperConfig = (VerticalInFoldWallpaperConfig) config;
        isSensorConfig = verticalInFoldWallpaperConfig.isSensorConfig();
        // Tap/click handling counts as configured if either frame index list is non-empty.
        isTapOrClickConfig = !verticalInFoldWallpaperConfig.getTapFrameIndexes().isEmpty()
                || !verticalInFoldWallpaperConfig.getClickFrameIndexes().isEmpty();
        initializeAnimationStrategy(surfaceHolder, uiMode);
        if (!shouldFixedLauncherState()) {
            handleSensorImplInit();
        }
        // Seeks to the frame for currentState so the surface shows the right still image before
        // any command arrives.
        refreshFrame();
    }


    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand toAction: " + action);
        if (!isActionValid(action)) {
            return;
        }
        // After onDestroy or a missing strategy, the first valid command rebuilds the player from
        // the stored surface holder and UI mode; without a stored holder the command still runs.
        if (!isInitialized()) {
            if (mSurfaceHolder != null) {
                initializeAnimationStrategy(mSurfaceHolder, mWallpaperUiMode);
            }
        }
        onStateChange(action);
    }

    /**
     * Entering simple mode forces home through setState; leaving it re-derives the state from the
     * system, then either way the frame is re-seeked to match.
     */
    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {
        isInSimpleMode = isSimpleMode;
        LogUtil.i(TAG, "onSimpleModeChanged = %b", isSimpleMode);
        if (isInSimpleMode) {
            setState(ScreenState.STATE_HOME);
        } else {
            initState();
        }
        refreshFrame();
    }

    /**
     * The launcher action is accepted only in the demo build; every other action string is
     * rejected here before any initialisation or locking.
     */
    private boolean isActionValid(String action) {
        if (isDemoVersion) {
            return "android.wallpaper.wakingup".equals(action)
                    || "android.wallpaper.goingtosleep".equals(action)
                    || "android.wallpaper.keyguardgoingaway".equals(action)
                    || "android.wallpaper.videoplay".equals(action)
                    || "android.wallpaper.launcher".equals(action)
                    || "android.wallpaper.lockscreen".equals(action);
        }
        return "android.wallpaper.wakingup".equals(action)
                || "android.wallpaper.goingtosleep".equals(action)
                || "android.wallpaper.keyguardgoingaway".equals(action)
                || "android.wallpaper.videoplay".equals(action)
                || "android.wallpaper.lockscreen".equals(action);
    }

    /**
     * Runs under mSync, which is reentrant, so the process* methods may call back into it to
     * finish a two-step transition on the same thread.
     */
    private void onStateChange(String toAction) {
        synchronized (mSync) {
            if (shouldFixedLauncherState()) {
                LogUtil.i(TAG, "skip state change for non-system user or simple mode.");
                return;
            }
            // Unknown actions map to STATE_INVALID; they are not filtered here and reach
            // handleStateChange, where no branch accepts them.
            int toState = convertActionToState(toAction);
            LogUtil.i(TAG,
                    "onStateChange currentState: %d, targetState: %d, toState: %d",
                    currentState, targetState, toState);

            // 重复命令过滤
            if (toState == targetState || toState == currentState) {
                LogUtil.i(TAG, "ignore the same input state");
                return;
            }

            // 正在执行响应命令，重复过滤
            if (targetState != currentState) {
                LogUtil.i(TAG, "the previous command %s is being carried out, ignore the new one",
                        targetState);
                return;
            }

            // Sensors are released before the transition starts, so a home or AOD animation never
            // runs with the sensor still registered.
            if (toState == ScreenState.STATE_HOME || toState == ScreenState.STATE_AOD) {
                //不在主页、休眠状态下才注册传感器
                handleSensorUnRegister();
            }

            // 进行状态切换
            handleStateChange(toState);
        }
    }

    /**
     * With sensors configured, builds the processor around the current media strategy and
     * registers it according to currentState; without them, any existing processor is destroyed,
     * so reapplying a non-sensor wallpaper tears it down.
     */
    private void handleSensorImplInit() {
        if (isSensorConfig) {
            if (mediaAnimationStrategyImpl == null) {
                LogUtil.e(TAG, "handleSensorImplInit mediaAnimationStrategyImpl is null");
                return;
            }
            mSensorProcessorImpl = SensorProcessorImpl.getInstance(mediaAnimationStrategyImpl);
            if (mSensorProcessorImpl == null) {
                LogUtil.e(TAG, "handleSensorImplInit mSensorProcessorImpl is null");
                return;
            }
            mSensorProcessorImpl.initSensor();
            handleSensorRegisterChange();
        } else {
            if (mSensorProcessorImpl == null) {
                return;
            }
            mSensorProcessorImpl.onDestroy();
            mSensorProcessorImpl = null;
        }
    }

    /**
     * Only acts while a sensor-driven playback is marked as running: it clears that mark and calls
     * continueWakeLock on the processor.
     */
    private void stopSensorPlaying() {
        if (!isSensorConfig) {
            return;
        }
        if (mSensorProcessorImpl == null) {
            return;
        }
        if (!mSensorProcessorImpl.getSensorPlaying()) {
            return;
        }
        mSensorProcessorImpl.setSensorPlaying(false);
        mSensorProcessorImpl.continueWakeLock();
    }

    /**
     * Only on the small screen. Lock registers the sensor, home and AOD unregister it, and any
     * other state, such as playing, leaves registration as it is.
     */
    private void handleSensorRegisterChange() {
        LogUtil.i(TAG, "handleSensorRegisterChange currentState: %d", currentState);
        if (!CommonUtils.isSmallScreen()) {
            return;
        }
        if (mSensorProcessorImpl == null) {
            LogUtil.e(TAG, "handleSensorRegisterChange mSensorProcessorImpl is null");
            return;
        }
        if (currentState == ScreenState.STATE_LOCK) {
            mSensorProcessorImpl.registerSensor();
        } else if (currentState == ScreenState.STATE_HOME
                || currentState == ScreenState.STATE_AOD) {
            mSensorProcessorImpl.unRegisterSensor();
        }

    }

    /**
     * Unconditional unregister used ahead of home and AOD transitions; it has the same config and
     * small-screen gates as registration.
     */
    private void handleSensorUnRegister() {
        if (!isSensorConfig) {
            return;
        }
        if (!CommonUtils.isSmallScreen()) {
            return;
        }
        if (mSensorProcessorImpl == null) {
            LogUtil.e(TAG, "handleSensorUnRegister mSensorProcessorImpl is null");
            return;
        }
        mSensorProcessorImpl.unRegisterSensor();
    }

    private void handleSensorResetState() {
        if (!isSensorConfig) {
            return;
        }
        if (!CommonUtils.isSmallScreen()) {
            return;
        }
        if (mSensorProcessorImpl == null) {
            LogUtil.e(TAG, "handleSensorResetState mSensorProcessorImpl is null");
            return;
        }
        mSensorProcessorImpl.resetState();
    }

    /**
     * Dispatches on the state being left; each handler decides which target states it accepts and
     * logs or ignores the rest.
     */
    private void handleStateChange(int toState) {
        switch (currentState) {
            case ScreenState.STATE_LOCK: {
                processLockStateChange(toState);
                break;
            }
            case ScreenState.STATE_HOME: {
                processHomeStateChange(toState);
                break;
            }
            case ScreenState.STATE_PLAYING: {
                processPlayingStateChange(toState);
                break;
            }
            case ScreenState.STATE_AOD: {
                processAodStateChange(toState);
                break;
            }
            default: {
                LogUtil.w(TAG, "Dynamic StateChange invalid currentState: " + currentState);
                break;
            }
        }
    }

    /**
     * Example: playing plus a goingtosleep command first sets lock, then re-enters onStateChange,
     * which now sees lock to AOD and runs playLockToAod.
     */
    private void processPlayingStateChange(int toState) {
        // 正在播放直到当前动效播完，再响应行为
        if (toState == ScreenState.STATE_LOCK) {
            // Target lock means the video play is continued forward; tap/click wallpapers also
            // reset the sensor processor's state before settling on lock.
            mediaAnimationStrategyImpl.playForward();
            if (isTapOrClickConfig) {
                handleSensorResetState();
            }
            setState(ScreenState.STATE_LOCK);
        } else if (toState == ScreenState.STATE_AOD) {
            // 被这个Command中断播放，结束上一次的播放并进入Aod状态
            setState(ScreenState.STATE_LOCK);
            onStateChange("android.wallpaper.goingtosleep");
        } else if (toState == ScreenState.STATE_HOME) {
            // Same two-step pattern as AOD: settle on lock, then re-run keyguardgoingaway so the
            // lock-to-home path picks the animation.
            setState(ScreenState.STATE_LOCK);
            onStateChange("android.wallpaper.keyguardgoingaway");
        } else if (toState == ScreenState.STATE_PLAYING) {
            LogUtil.i(TAG, "ignore input before the current play finish");
        }
    }

    /**
     * Only AOD and the lockscreen command are acted on from home; wakingup maps to lock and is
     * silently dropped here.
     */
    private void processHomeStateChange(int toState) {
        if (toState == ScreenState.STATE_PLAYING) {
            LogUtil.i(TAG, "ignore input at home state");
        } else if (toState == ScreenState.STATE_AOD) {
            mediaAnimationStrategyImpl.playHomeToAod();
            // The tap index is rewound so the next lock-screen interaction starts from the first
            // tap frame.
            mediaAnimationStrategyImpl.resetTapIndexToStart();
            setState(toState);
        } else if (toState == ScreenState.STATE_HOME_TO_LOCK) {
            LogUtil.i(TAG, "Only at STATE_HOME, go back to STATE_LOCK for COMMAND_LOCK_SCREEN");
            // Returning to lock from home is a jump, not an animation: set lock and seek straight
            // to its frame.
            setState(ScreenState.STATE_LOCK);
            refreshFrame();
        }
    }

    /**
     * Example for videoplay at lock: setState moves to playing, then the nested wakingup resolves
     * to playing to lock, which plays forward and ends at lock.
     */
    private void processLockStateChange(int toState) {
        if (toState == ScreenState.STATE_PLAYING) {
            // 先直接跳过播放中结束动效，再重新执行点亮屏幕动效
            setState(toState);
            onStateChange("android.wallpaper.wakingup");
        } else if (toState == ScreenState.STATE_AOD) {
            mediaAnimationStrategyImpl.playLockToAod();
            mediaAnimationStrategyImpl.resetTapIndexToStart();
            setState(toState);
        } else if (toState == ScreenState.STATE_HOME) {
            // 检查当前前景是应用桌面还是第三方应用，如果是第三方应用，不响应STATE_HOME动效
            if (CommonUtils.isLauncherTop(GlobalContext.getContext())) {
                // Only with the launcher in front is the lock-to-home animation played.
                mediaAnimationStrategyImpl.playLockToHome();
                setState(toState);
            } else {
                // Over another app, the state still becomes home but no animation plays; the frame
                // is seeked after SEEK_FROM_LOCK_TO_HOME_DELAY_MILLIS, which needs mHandler from
                // initHandler.
                setState(toState);
                // 延时500ms再刷新
                mHandler.postDelayed(() -> refreshFrame(), SEEK_FROM_LOCK_TO_HOME_DELAY_MILLIS);
            }
        }
    }

    /**
     * From AOD only lock and home have animations; playing and the lockscreen command are logged
     * and dropped.
     */
    private void processAodStateChange(int toState) {
        if (toState == ScreenState.STATE_LOCK) {
            mediaAnimationStrategyImpl.playAodToLock();
            setState(toState);
        } else if (toState == ScreenState.STATE_HOME) {
            mediaAnimationStrategyImpl.playAodToHome();
            setState(toState);
        } else {
            LogUtil.w(TAG, "processAodStateChange invalid toState: " + toState);
        }
    }

    /**
     * Maps action strings to target states; lockscreen gets its own STATE_HOME_TO_LOCK value,
     * which only the home handler acts on.
     */
    private int convertActionToState(String toAction) {
        if (toAction == null) {
            return ScreenState.STATE_INVALID;
        }
        switch (toAction) {
            case "android.wallpaper.lockscreen": {
                return ScreenState.STATE_HOME_TO_LOCK;
            }
            case "android.wallpaper.keyguardgoingaway": {
                return ScreenState.STATE_HOME;
            }
            // In a non-demo build the launcher action falls out of the switch and becomes
            // STATE_INVALID.
            case "android.wallpaper.launcher": {
                // Launcher is only for Demo Version
                if (isDemoVersion) {
                    return ScreenState.STATE_HOME;
                }
                break;
            }
            case "android.wallpaper.wakingup": {
                return ScreenState.STATE_LOCK;
            }
            case "android.wallpaper.goingtosleep": {
                return ScreenState.STATE_AOD;
            }
            case "android.wallpaper.videoplay": {
                return ScreenState.STATE_PLAYING;
            }
            default: {
                break;
            }
        }
        return ScreenState.STATE_INVALID;
    }

    /**
     * Reads both states as they stand when the callback arrives; success is reported only when the
     * target is home, and the sensor playback mark is cleared after any finished animation.
     */
    @Override
    public void onAnimationEnd() {
        int toState = getTargetState();
        int fromState = getCurrentState();
        LogUtil.i(TAG, "onAnimationEnd currentState = " + fromState + ", targetState = "
                + toState);
        if (toState == ScreenState.STATE_HOME) {
            // Reporting errors are caught and logged so they cannot stop stopSensorPlaying below.
            try {
                BigDataReporter.reportOnCommandSucceed(fromState, toState,
                        "VerticalInFoldWallpaper",
                        verticalInFoldWallpaperConfig);
            } catch (Exception e) {
                LogUtil.e(TAG, "BigDataReporter reportOnCommandSucceed " + e.getMessage());
            }
        }
        stopSensorPlaying();
    }

    /**
     * Surface size changes are handled by the fold-state listener; here the current frame is only
     * re-seeked.
     */
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        LogUtil.i(TAG, "VerticalInFoldWallpaperAnimationController ignore onSurfaceChanged, "
                + "use OnStateChangedListener instead.");
        refreshFrame();
    }

    /**
     * Needs an existing media strategy, so it relies on onSurfaceCreated having run. Flags are
     * recomputed first because the state refresh and sensor setup below read them.
     */
    public void reapplyWallpaper(WallpaperConfig config, int uiMode) {
        verticalInFoldWallpaperConfig = (VerticalInFoldWallpaperConfig) config;
        isSensorConfig = verticalInFoldWallpaperConfig.isSensorConfig();
        isTapOrClickConfig = !verticalInFoldWallpaperConfig.getTapFrameIndexes().isEmpty()
                || !verticalInFoldWallpaperConfig.getClickFrameIndexes().isEmpty();
        mediaAnimationStrategyImpl.reapplyWallpaperService(config, uiMode);
        refreshWallpaper();
        // Sensor setup comes after the state refresh so registration follows the newly derived
        // currentState.
        if (!shouldFixedLauncherState()) {
            handleSensorImplInit();
        }
    }

    /**
     * 刷新壁纸
     */
    private void refreshWallpaper() {
        // Re-derives the starting state from scratch, then seeks to its frame without animating.
        initializeWallpaperState();
        LogUtil.i(TAG, "refreshWallpaper, currentState = " + getCurrentState()
                + ", isSensorConfig = " + isSensorConfig + ", isTapOrClickConfig = "
                + isTapOrClickConfig);

        refreshFrame();
    }

    /**
     * The failure report carries the strategy's log text; the finally block clears sensor playback
     * even if reporting throws.
     */
    @Override
    public void onAnimationFailed(String reportLogInfo) {
        try {
            int toState = getTargetState();
            int fromState = getCurrentState();
            LogUtil.i(TAG, "onAnimationFailed currentState = " + fromState + ", targetState = "
                    + toState);
            BigDataReporter.reportOnCommandFailed(fromState, toState, reportLogInfo,
                    "VerticalInFoldWallpaper", verticalInFoldWallpaperConfig);
        } catch (Exception e) {
            LogUtil.e(TAG, "BigDataReporter reportOnCommandFailed " + e.getMessage());
        } finally {
            stopSensorPlaying();
        }
    }

    /**
     * Picks the state to show after a fold change: home for demo builds and pinned users,
     * otherwise lock when the continue policy equals DISPLAY_CONTINUE_SHOW_KEYGUARD, and AOD for
     * any other value.
     */
    private void updateStateOnDisplayContinue() {
        if (this.isDemoVersion) {
            setState(ScreenState.STATE_HOME);
            LogUtil.i(TAG, "VerticalInFoldScreenStateListener setState to STATE_HOME for Demo Version.");
            return;
        }
        if (shouldFixedLauncherState()) {
            setState(ScreenState.STATE_HOME);
            LogUtil.i(TAG, "VerticalInFoldScreenStateListener setState to STATE_HOME for non-system user or simple mode.");
            return;
        }
        int policy = Settings.System.getInt(GlobalContext.getContext().getContentResolver(),
                DISPLAY_STATE_CONTINUE_POLICY, DISPLAY_CONTINUE_SHOW_KEYGUARD);
        LogUtil.i(TAG, "VerticalInFoldScreenStateListener display_state_continue_policy: "
                + policy);
        // Goes through setState, so a policy that maps to the current target changes nothing and
        // leaves sensors alone.
        if (policy == DISPLAY_CONTINUE_SHOW_KEYGUARD) {
            setState(ScreenState.STATE_LOCK);
        } else {
            setState(ScreenState.STATE_AOD);
        }
    }

    /**
     * Shows the still frame for currentState: rewinds taps, stops any running animation, then
     * seeks; it is a no-op before the strategy exists.
     */
    private void refreshFrame() {
        if (mediaAnimationStrategyImpl == null) {
            return;
        }
        mediaAnimationStrategyImpl.resetTapIndexToStart();
        mediaAnimationStrategyImpl.stopAnimation();
        mediaAnimationStrategyImpl.seekTo(currentState);
    }

    /**
     * Releases player, listener and sensor processor; the strategy object is kept but the flag is
     * cleared, so the next valid command re-initialises the player.
     */
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy");
        if (mediaAnimationStrategyImpl != null) {
            mediaAnimationStrategyImpl.onDestroy();
        }
        if (mStateManager != null) {
            mStateManager.unregisterStateListener(screenStateListener);
        }
        if (mSensorProcessorImpl != null) {
            mSensorProcessorImpl.onDestroy();
        }
        mSensorProcessorImpl = null;
        isInitialized = false;
    }

    @Override
    public void onAodModeChanged(WallpaperConfig wallpaperConfig, boolean isAod, int uiMode) {
        // Not supported yet.
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        // Not supported yet.
    }

    // 屏幕状态改变回调
    private class VerticalInFoldScreenStateListener implements OnStateChangedListener {

        /**
         * Reacts only to initialising fold-state changes; other notifications are ignored.
         */
        @Override
        public void onStateChange(boolean isInit) {
            if (isInit) {
                LogUtil.i(TAG, "onStateChange she init start.");
                // On the small screen the state is re-chosen and the frame refresh plus sensor
                // re-registration are posted at the front of the UI queue, ahead of other pending
                // messages.
                if (CommonUtils.isSmallScreen()) {
                    updateStateOnDisplayContinue();
                    if (mediaAnimationStrategyImpl != null && mHandler != null) {
                        mHandler.postAtFrontOfQueue(() -> {
                            refreshFrame();
                            LogUtil.i(TAG, "onStateChange handleSensorRegisterChange.");
                            if (isSensorConfig) {
                                handleSensorRegisterChange();
                            }
                        });
                    }
                } else {
                    // On the large screen the sensor is unregistered, again at the front of the
                    // queue, and the state and frame are left unchanged.
                    if (mSensorProcessorImpl == null || mHandler == null) {
                        return;
                    }
                    mHandler.postAtFrontOfQueue(() -> {
                        LogUtil.i(TAG, "onStateChange unRegisterSensor.");
                        if (isSensorConfig) {
                            mSensorProcessorImpl.unRegisterSensor();
                        }
                    });

                }
            }
        }
    }
}
