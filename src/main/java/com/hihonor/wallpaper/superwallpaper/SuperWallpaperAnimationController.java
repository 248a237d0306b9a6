package com.hihonor.wallpaper.superwallpaper;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.AnimationController;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

/**
 * Drives the wallpaper between three states (0 aod, 1 lock screen, 2 launcher, -1 invalid) from
 * system commands. It either jumps straight to a state through setState or hands a transition to
 * the subclass to animate. currentState and targetState hold the last transition accepted, and
 * runningAnimation holds the code of the one playing, with 0 meaning idle.
 */
public abstract class SuperWallpaperAnimationController implements AnimationController {
    /**
     * The default number of Three Segments
     */
    public static final int DEFAULT_AOD_STAGE_OF_THREE_SEGMENTS = 1;
    /**
     * The default number of Five Segments
     */
    public static final int DEFAULT_AOD_STAGE_OF_FIVE_SEGMENTS = 2;
    /**
     * The bundle key of the old state
     */
    public static final String KEY_OLD_STATE = "oldState";
    /**
     * The tag of this class
     */
    private static final String TAG = "SWAController";
    private static final int THREAD_PRIORITY = -20;
    /**
     * 200
     */
    private static final int AOD_STAGE_OF_FIVE_SEGMENTS = 200;
    /**
     * 6
     */
    private static final int AOD_STAGE_COUNT = 6;
    /**
     * 401
     */
    private static final int STAGE_TWO_AOD_POS = 401;
    /**
     * 561
     */
    private static final int STAGE_THREE_AOD_POS = 561;

    /**
     * These three fields are volatile because the getters read them without taking mSync or mLock.
     */
    private volatile int runningAnimation = AnimationType.ANIMATING_IDLE;
    private volatile int currentState;
    private volatile int targetState = ScreenState.STATE_INVALID;
    private int mAodStage;
    private boolean mIsFullScreenAod;
    private boolean mHasEnteredStandBy = false;
    private boolean mHasExitedStandBy = false;

    private final Object mSync = new Object();
    private final Object mLock = new Object();

    private boolean mIsCloseFace = false;

    public void initializeAnimationStrategy(SurfaceHolder holder, int sizeLimit, boolean isFullScreenAod) {
        this.mIsFullScreenAod = isFullScreenAod;
    }

    @Override
    public void onAodModeChanged(WallpaperConfig wallpaperConfig, boolean isInFullScreenAod, int aodDisplayStage) {
        LogUtil.i(TAG, "onAodModeChanged, isInFullScreenAod: " + isInFullScreenAod);
        this.mIsFullScreenAod = isInFullScreenAod;
    }

    public void onAodPosChanged(int aodPos) {
        mAodStage = calAodPosition(aodPos);
    }

    public int getCurrentAodStage() {
        return mAodStage;
    }

    /**
     * get the currentState
     *
     * @return currentState
     */
    public int getCurrentState() {
        return currentState;
    }

    public int getTargetState() {
        return targetState;
    }

    /**
     * get runningAnimation
     *
     * @return runningAnimation
     */
    public int getRunningAnimationState() {
        return runningAnimation;
    }

    public void updateRunningAnimationState(int runningAnimation) {
        this.runningAnimation = runningAnimation;
    }

    /**
     * Skips a repeated target before taking the lock. Resetting runningAnimation to 0 makes the
     * next animated command take the idle path in startStateAnimation.
     */
    public void setState(int toState) {
        LogUtil.i(TAG, "setState targetState = " + toState);
        if (targetState == toState) {
            LogUtil.i(TAG, "setState targetState = " + targetState + ", toState = "
                + toState + ", duplicated command(need to filter it)");
            return;
        }
        if (!isValidStaticCommand(toState)) {
            return;
        }
        synchronized (mLock) {
            currentState = toState;
            targetState = toState;
            runningAnimation = AnimationType.ANIMATING_IDLE;
            LogUtil.i(TAG, "setState targetState = " + targetState + ", currentState = "
                + currentState + ", runningAnimation = " + runningAnimation);
        }
    }

    private boolean isValidStaticCommand(int toState) {
        if (currentState == ScreenState.STATE_LOCK
            && targetState == ScreenState.STATE_HOME && toState == ScreenState.STATE_LOCK) {
            LogUtil.i(TAG, "last command:lock->home, new command:null->lock");
            return false;
        }
        if (currentState == ScreenState.STATE_AOD
            && targetState == ScreenState.STATE_HOME && toState == ScreenState.STATE_LOCK) {
            LogUtil.i(TAG, "last command:aod->home, new command:null->lock");
            return false;
        }
        if (currentState == ScreenState.STATE_HOME
            && targetState == ScreenState.STATE_HOME && toState == ScreenState.STATE_LOCK) {
            LogUtil.i(TAG, "last command:null->home, new command:null->lock");
            return false;
        }
        return true;
    }

    /**
     * Simple mode and non-system users always start on the launcher, whatever the screen and
     * keyguard state.
     */
    public void initializeWallpaperState() {
        if (shouldFixedLauncherState()) {
            currentState = ScreenState.STATE_HOME;
        } else {
            initState();
        }
        LogUtil.i(TAG, "init currentState = " + currentState);
    }

    /**
     * Init the state of SuperWallpaper engine according to whether screen is
     * interactive or locked
     */
    public void initState() {
        boolean isScreenOn;
        PowerManager powerManager = (PowerManager) GlobalContext.getContext()
            .getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen on, so the state then follows the keyguard
        // alone.
        if (powerManager == null || powerManager.isInteractive()) {
            isScreenOn = true;
        } else {
            isScreenOn = false;
        }
        boolean isLocked;
        KeyguardManager keyguardManager = (KeyguardManager) GlobalContext.getContext()
            .getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
            isLocked = true;
        } else {
            isLocked = false;
        }
        // With the screen off, the state is aod only when the cover is not closed. A closed cover
        // gives lock or launcher depending on the keyguard.
        if (!isScreenOn) {
            if (mIsCloseFace) { // 合盖静止后，合盖时是静止状态
                if (isLocked) {
                    currentState = ScreenState.STATE_LOCK;
                } else {
                    currentState = ScreenState.STATE_HOME;
                }
            } else {
                currentState = ScreenState.STATE_AOD;
            }
        } else {
            if (isLocked) {
                currentState = ScreenState.STATE_LOCK;
            } else {
                currentState = ScreenState.STATE_HOME;
            }
        }
        LogUtil.i(TAG, "initState %d isScreenOn：%b isLocked: %b isCloseFace: %b",
            currentState, isScreenOn, isLocked, mIsCloseFace);
    }

    /**
     * Returns true when the "new_simple_mode" setting is 1 or the user is not the system user. A
     * missing setting is only logged and the user check still runs. A missing UserManager gives
     * false.
     */
    private boolean shouldFixedLauncherState() {
        try {
            int mode = Settings.System.getInt(GlobalContext.getContext()
                .getContentResolver(), "new_simple_mode");
            LogUtil.i(TAG, "new_simple_mode : %d", mode);
            if (mode == 1) {
                return true;
            }
        } catch (Settings.SettingNotFoundException e) {
            LogUtil.e(TAG, "get new_simple_mode err");
        }
        UserManager userManager = (UserManager) GlobalContext.getContext()
            .getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            return false;
        }
        boolean isSystemUser = userManager.isSystemUser();
        LogUtil.i(TAG, "is system user : %b", isSystemUser);
        return !isSystemUser;
    }

    @Override
    public void onCommand(String toAction, int posX, int aodPosY, int endScreenSegment, Bundle oldState,
        boolean isFolder) {
        // The going-to-sleep action is not one of the three valid actions, so the standby flags
        // have to be updated here, before isActionValid returns. The entered flag is cleared only
        // once standby has also been exited.
        if (toAction.equals("android.wallpaper.goingtosleep")) {
            if (mHasEnteredStandBy) {
                LogUtil.i(TAG, "receive COMMAND_GOING_TO_SLEEP after entering Standby");
            }
            if (mHasExitedStandBy) {
                LogUtil.i(TAG, "receive COMMAND_GOING_TO_SLEEP after exiting Standby, "
                    + "setHasEnteredStandBy false");
                mHasEnteredStandBy = false;
            }
        }
        if (!isActionValid(toAction)) {
            return;
        }
        // If the bundle lacks KEY_OLD_STATE, the old action stays null and maps to -1. That makes
        // the command a static jump to the new state.
        if (oldState != null) {
            String oldAction = null;
            if (oldState.containsKey(KEY_OLD_STATE)) {
                oldAction = oldState.getString(KEY_OLD_STATE);
            }
            LogUtil.i(TAG, "onCommand old state : %s, new state : %s", oldAction, toAction);
            if (isInitialized()) {
                onStateChange(oldAction, toAction, aodPosY);
            }
        } else {
            // Without an old state, the aod command is dropped and others come from an invalid state
            if ("android.wallpaper.aod".equals(toAction)) {
                LogUtil.i(TAG, "onCommand toAction = " + toAction + ", has been filtered");
            } else {
                if (isInitialized()) {
                    onStateChange("invalid_action", toAction, aodPosY);
                }
            }
        }
    }

    private boolean isActionValid(String action) {
        return "android.wallpaper.aod".equals(action) || "android.wallpaper.lockscreen".equals(action)
            || "android.wallpaper.launcher".equals(action);
    }

    /**
     * The whole decision runs under mSync, so commands are handled one at a time. Setting changes
     * pass straight to setState without the standby rewrite or the config check, which leaves
     * mHasExitedStandBy set.
     */
    private void onStateChange(String fromAction, String toAction, int aodPosition) {
        synchronized (mSync) {
            int preState = convertActionToState(fromAction);
            int toState = convertActionToState(toAction);
            if (fullScreenAodDisplayButThemeNotSupport()) {
                setState(toState);
                return;
            }
            // The first aod->lock command after exiting StandBy is handled as null->lock
            if (mHasExitedStandBy && preState == ScreenState.STATE_AOD && toState
                == ScreenState.STATE_LOCK) {
                preState = ScreenState.STATE_INVALID;
                LogUtil.i(TAG, "change command:aod->lock to null->lock, when brighten screen for the "
                    + "first time after exiting StandBy!");
                mHasExitedStandBy = false;
            }
            if (getSuperWallpaperConfig() == null) {
                LogUtil.w(TAG, "superWallpaperConfig is null");
                return;
            }
            // Full-screen handling applies only when the theme supports full-screen aod and
            // full-screen aod is on. Otherwise the local-screen rules apply.
            if (isSupportFullScreenAod() && mIsFullScreenAod) {
                LogUtil.i(TAG, "onStateChange, full screen aod");
                onStateChangeForFullScreenAod(aodPosition, preState, toState);
            } else {
                LogUtil.i(TAG, "onStateChange, local screen aod");
                onStateChangeForLocalScreenAod(aodPosition, preState, toState);
            }
        }
    }

    /**
     * when dual dynamic wallpaper is set and not support full screen aod, Aod only
     * display at local screen; or full screen aod not display, local screen aod
     * always display
     *
     * @param aodStage AOD stage
     * @param formerState	state before current state
     * @param targetState targetState
     */
    private void onStateChangeForLocalScreenAod(int aodStage, int formerState, int targetState) {
        if (isSupportOffScreenAnimation()) {
            LogUtil.i(TAG, "onStateChange, support off screen animation");
            //Aod animation with screenOff
            onStateChangeWhenSupportOffScreenAnimation(aodStage, formerState, targetState);
        } else {
            LogUtil.i(TAG, "onStateChange, not support off screen animation");
            // Aod Animation that LOCK2AOD_ANIMATION and HOME2AOD_ANIMATION are switched statically.
            onStateChangeForAod2LockAnimationNeeded(aodStage, formerState, targetState);
        }
    }

    /**
     * when full screen aod set and support full screen aod, full screen aod
     * display without local screen aod, but when local dual dynamic wallpaper is
     * set and full screen aod not support, Aod only display at local screen
     *
     * @param aodStage AOD stage
     * @param formerState	state before current state
     * @param targetState targetState
     */
    private void onStateChangeForFullScreenAod(int aodStage, int formerState, int targetState) {
        if (isSupportOffScreenAnimation()) {
            LogUtil.i(TAG, "on StateChange, support off screen animation for full screen Aod");
            if (!isAod2LockAnimationDisabled()) {
                //Aod animation with screenOff
                onStateChangeWhenSupportOffScreenAnimation(aodStage, formerState, targetState);
            } else {
                //Aod animation with screenOff, but AOD2LOCK is disabled
                // in full screen aod mode.
                onStateChangeSupportScreenOffAnimWithoutAod2LockAnim(aodStage, formerState,
                    targetState);
            }
        } else {
            LogUtil.i(TAG, "onStateChange, not support off screen animation for full screen Aod");
            if (!isAod2LockAnimationDisabled()) {
                // Aod Animation that LOCK2AOD_ANIMATION and HOME2AOD_ANIMATION are switched statically.
                onStateChangeForAod2LockAnimationNeeded(aodStage, formerState, targetState);
            } else {
                // Only lock to home and aod to home are animated
                onStateChangeForAod2LockAnimationNotNeeded(aodStage, formerState, targetState);
            }
        }
    }

    /**
     * When the full screen Aod is shown and the scheme disables the Aod to lock animation
     *
     * @return  isAod2LockAnimationDisabled
     */
    public boolean isAod2LockAnimationDisabled() {
        int superWallpaperScheme = fetchSuperWallpaperScheme();
        LogUtil.i(TAG, "superWallpaperScheme: " + superWallpaperScheme);
        // Schemes 1 and 3 disable the aod-to-lock animation, but only while full-screen aod is
        // shown.
        return mIsFullScreenAod
            && (superWallpaperScheme == SuperWallpaperDefaultConfig.SUPER_WALLPAPER_SCHEME_ONE
            || superWallpaperScheme == SuperWallpaperDefaultConfig.SUPER_WALLPAPER_SCHEME_THREE);
    }

    /**
     * if full screen aod is configured, but theme not supported
     *
     * @return true if full screen aod is shown but the theme does not support it
     */
    private boolean fullScreenAodDisplayButThemeNotSupport() {
        boolean switchToFullScreenAodButThemeNotSupport = false;
        if (!isSupportFullScreenAod() && mIsFullScreenAod) {
            switchToFullScreenAodButThemeNotSupport = true;
        }
        LogUtil.i(TAG, "switchToFullScreenAodButThemeNotSupport: "
            + switchToFullScreenAodButThemeNotSupport);
        return switchToFullScreenAodButThemeNotSupport;
    }

    /**
     *When supporting screen off animation, start state animation.
     *
     * @param aodStage AOD stage
     * @param formerState	state before current state
     * @param targetState targetState
     */
    private void onStateChangeWhenSupportOffScreenAnimation(int aodStage, int formerState,
        int targetState) {
        // A valid target reached from an invalid state jumps statically. Every other command with
        // a valid target is animated. An invalid target is ignored.
        if (!isValidState(formerState) && isValidState(targetState)) {
            LogUtil.i(TAG, "stateChange: static command");
            setState(targetState);
        } else if (isValidState(targetState)) {
            LogUtil.i(TAG, "stateChange: dynamic command");
            startStateAnimation(aodStage, formerState, targetState);
        }
    }



    /**
     * Lock to aod and home to aod are switched statically, other valid commands are animated
     *
     * @param aodStage AOD stage
     * @param formerState	state before current state
     * @param targetState targetState
     */
    private void onStateChangeForAod2LockAnimationNeeded(int aodStage, int formerState,
        int targetState) {
        if (!isValidState(formerState) && isValidState(targetState)) {
            LogUtil.i(TAG, "stateChange: static command, because preState is invalid");
            setState(targetState);
        } else if (isLock2Aod(formerState, targetState) || isHome2Aod(formerState, targetState)) {
            LogUtil.i(TAG, "stateChange: static command, because lock2Aod or home2Aod is not available");
            setState(targetState);
        } else if (isValidState(targetState)) {
            LogUtil.i(TAG, "stateChange: dynamic command");
            startStateAnimation(aodStage, formerState, targetState);
        }
    }

    /**
     * When LOCK2AOD_ANIMATION and HOME2AOD_ANIMATION are not needed
     *
     * @param aodStage AOD stage
     * @param formerState	state before current state
     * @param targetState targetState
     */
    private void onStateChangeForAod2LockAnimationNotNeeded(int aodStage, int formerState,
        int targetState) {
        // Only lock to launcher and aod to launcher animate here, whatever the preState validity.
        // Every other valid target is a static jump.
        if (isLock2Home(formerState, targetState) || isAodToHome(formerState, targetState)) {
            //Lock to Home and Aod to Home are supported
            LogUtil.i(TAG, "stateChange: dynamic command");
            startStateAnimation(aodStage, formerState, targetState);
        } else if (isValidState(targetState)) {
            setState(targetState);
        }
    }

    /**
     * When screen off animation is supported, but Aod2Lock animation is not supported
     *
     * @param aodStage AOD stage
     * @param formerState	state before current state
     * @param targetState targetState
     */
    private void onStateChangeSupportScreenOffAnimWithoutAod2LockAnim(int aodStage, int formerState,
        int targetState) {
        if (!isValidState(formerState) && isValidState(targetState)) {
            LogUtil.i(TAG, "stateChange: static command, because preState is invalid");
            setState(targetState);
        } else if (isAod2Lock(formerState, targetState) || isLock2Aod(formerState, targetState)) {
            // AOD2Lock and Lock2Aod are not needed
            LogUtil.i(TAG, "stateChange: static command");
            setState(targetState);
        } else if (isValidState(targetState)) {
            startStateAnimation(aodStage, formerState, targetState);
        }
    }

    /**
     * aodStage holds the raw aod position from the command and is converted to a stage here. A
     * repeat of the last command is dropped only when the subclass reports the current pair as not
     * valid.
     */
    private void startStateAnimation(int aodStage, int preState, int toState) {
        if (isSameAsLastCommand(preState, toState)
            && !isValidCommand(currentState, targetState)) {
            LogUtil.i(TAG, "startAnimation preState = " + preState
                + ", toState = " + toState + ",aodPosY = " + aodStage + ", same as last command");
            return;
        }
        mAodStage = calAodPosition(aodStage);
        LogUtil.i(TAG, "startAnimation preState = " + preState + ", toState = " + toState
            + ", runningAnimation = " + runningAnimation + ", aodStage = " + mAodStage);
        boolean isValidCommand = true;
        // When idle, the command may be dropped or rewritten before it is run. While an animation
        // plays, the handler for that animation code decides whether the command is accepted.
        // Unknown codes reject it.
        if (runningAnimation == AnimationType.ANIMATING_IDLE) {
            if (filterInvalidCommandWhenNeeded(preState, toState)) {
                return;
            }
            if (freshIncorrectCommandWhenNeeded(preState, toState)) {
                // After a null-to-lock jump, aod to launcher is run as lock to launcher.
                // currentState becomes 1 and targetState becomes 2.
                toState = ScreenState.STATE_HOME;
                preState = ScreenState.STATE_LOCK;
            }
            runAnimationOnIdle(mAodStage, preState, toState);
        } else {
            switch (runningAnimation) {
                case AnimationType.ANIMATING_AOD_LOCK:
                    isValidCommand = onAod2LockPlaying(preState, toState);
                    break;
                case AnimationType.ANIMATING_LOCK_HOME:
                    isValidCommand = onLock2HomePlaying(preState, toState);
                    break;
                case AnimationType.ANIMATING_LOCK_AOD:
                    isValidCommand = onLock2AodPlaying(preState, toState);
                    break;
                case AnimationType.ANIMATING_HOME_AOD:
                    isValidCommand = onHome2AodPlaying(preState, toState);
                    break;
                case AnimationType.ANIMATING_AOD_HOME:
                    isValidCommand = onAod2HomePlaying(preState, toState);
                    break;
                default:
                    isValidCommand = false;
                    break;
            }
        }
        // A rejected command leaves currentState and targetState as they were.
        if (isValidCommand) {
            currentState = preState;
            targetState = toState;
        }
        LogUtil.i(TAG, "startStateAnimation targetState = " + targetState + ", currentState = "
            + currentState + "runningAnimation = " + runningAnimation + ", isValidCommand = "
            + isValidCommand);
    }

    private boolean isSameAsLastCommand(int preState, int toState) {
        return currentState == preState && targetState == toState;
    }

    /**
     * Drops aod to launcher while lock to launcher is the last accepted transition, so the
     * launcher is not entered twice.
     */
    private boolean filterInvalidCommandWhenNeeded(int preState, int toState) {
        if (currentState == ScreenState.STATE_LOCK
            && targetState == ScreenState.STATE_HOME
            && preState == ScreenState.STATE_AOD
            && toState == ScreenState.STATE_HOME) {
            LogUtil.i(TAG, "last command: lock -> launcher, new command: aod -> launcher"
                + "(need to filter it.)");
            return true;
        }
        return false;
    }

    /**
     * When the last command was null -> lock, an aod -> launcher command is corrected
     * to lock -> launcher.
     *
     * @param preState previous lifecycle state
     * @param toState  lifecycle state to transition to
     * @return true means the error command is corrected to a specified state, false otherwise
     */
    private boolean freshIncorrectCommandWhenNeeded(int preState, int toState) {
        if (currentState == ScreenState.STATE_LOCK
            && targetState == ScreenState.STATE_LOCK
            && preState == ScreenState.STATE_AOD
            && toState == ScreenState.STATE_HOME) {
            LogUtil.i(TAG, "last command: null -> lock, new command: aod -> launcher"
                + "(need to correct it.)");
            return true;
        }
        return false;
    }

    private boolean isAod2Lock(int preState, int toState) {
        return preState == ScreenState.STATE_AOD && toState == ScreenState.STATE_LOCK;
    }

    private boolean isAodToHome(int preState, int toState) {
        return preState == ScreenState.STATE_AOD && toState == ScreenState.STATE_HOME;
    }

    private boolean isHome2Aod(int preState, int toState) {
        return preState == ScreenState.STATE_HOME
            && toState == ScreenState.STATE_AOD;
    }

    private boolean isLock2Aod(int preState, int toState) {
        return preState == ScreenState.STATE_LOCK && toState == ScreenState.STATE_AOD;
    }

    private boolean isLock2Home(int preState, int toState) {
        return preState == ScreenState.STATE_LOCK
            && toState == ScreenState.STATE_HOME;
    }

    /**
     * A segment count other than 3 or 5 falls back to stage 2 and logs an error.
     */
    private int calAodPosition(int aodPos) {
        int aodStage;
        if (getAodSegment() == SuperWallpaperDefaultConfig.TOTAL_VIDEO_SEGMENT_FIVE) {
            //Divide the endScreen into 5 segments
            aodStage = calAodStageOfFiveSegments(aodPos);
        } else if (getAodSegment() == SuperWallpaperDefaultConfig.TOTAL_VIDEO_SEGMENT_THREE) {
            //Divide the endScreen into 3 segments
            aodStage = calAodStageOfThreeSegments(aodPos);
        } else {
            aodStage = DEFAULT_AOD_STAGE_OF_FIVE_SEGMENTS;
            LogUtil.e(TAG, "the value of aod to lock animation segments does not meet the requirements!"
                + "(currently only supports three or five) ");
        }
        LogUtil.i(TAG, "calAodPosition yPos = " + aodPos + ", aodPos = " + aodStage);
        return aodStage;
    }

    /**
     * The formula gives 1 for positions below 200, 3 for 450 (450 / 200 + 1), and wraps to 0 at
     * 1000 (1000 / 200 + 1 = 6, and 6 % 6 = 0). Position 0 returns 2, not the 1 the formula would
     * give.
     */
    private int calAodStageOfFiveSegments(int aodPos) {
        // Every AOD_STAGE_OF_FIVE_SEGMENTS pixels form one stage, wrapping at AOD_STAGE_COUNT;
        // position 0 uses the default stage
        if (aodPos == 0) {
            return DEFAULT_AOD_STAGE_OF_FIVE_SEGMENTS;
        }
        return (aodPos / AOD_STAGE_OF_FIVE_SEGMENTS + 1) % AOD_STAGE_COUNT;
    }

    /**
     * Positions up to 400 give stage 1, 401 to 560 give stage 2, and 561 and above give stage 3.
     */
    private int calAodStageOfThreeSegments(int aodPos) {
        // Below STAGE_TWO_AOD_POS is the first stage
        if (aodPos < STAGE_TWO_AOD_POS) {
            return 1;
        }
        // Below STAGE_THREE_AOD_POS is the second stage, the rest is the third stage
        if (aodPos < STAGE_THREE_AOD_POS) {
            return 2;
        }
        return 3;
    }

    private boolean isValidState(int state) {
        return state >= ScreenState.STATE_AOD && state <= ScreenState.STATE_HOME;
    }

    /**
     * Null and unknown actions map to -1, which isValidState rejects.
     */
    private int convertActionToState(String action) {
        if (action == null) {
            return ScreenState.STATE_INVALID;
        }
        switch (action) {
            case "android.wallpaper.aod":
                return ScreenState.STATE_AOD;
            case "android.wallpaper.lockscreen":
                return ScreenState.STATE_LOCK;
            case "android.wallpaper.launcher":
                return ScreenState.STATE_HOME;
            default:
                return ScreenState.STATE_INVALID;
        }
    }

    /**
     * Set whether StandBy has been entered.
     *
     * @param isStandBy whether StandBy has been entered
     */
    public void setHasEnteredStandBy(boolean isStandBy) {
        LogUtil.i(TAG, "setIsEnterStandBy: " + isStandBy);
        mHasEnteredStandBy = isStandBy;
    }

    /**
     * Set whether StandBy is closed.
     *
     * @param hasExitedStandBy whether StandBy is closed
     */
    public void setHasExitedStandBy(boolean hasExitedStandBy) {
        LogUtil.i(TAG, "setHasExitedStandBy " + hasExitedStandBy);
        mHasExitedStandBy = hasExitedStandBy;
    }

    public void setmIsCloseFace(boolean closeFace) {
        this.mIsCloseFace = closeFace;
    }

    public abstract boolean isInitialized();

    public abstract boolean isSupportFullScreenAod();

    /**
     * Whether the scheme supports the off screen AOD animation
     *
     * @return TRUE means support and FALSE means not supports
     */
    public abstract boolean isSupportOffScreenAnimation();

    public abstract int fetchSuperWallpaperScheme();

    public abstract SuperWallpaperConfig getSuperWallpaperConfig();

    public abstract int getAodSegment();

    public abstract boolean onLock2HomePlaying(int fromState, int toState);

    public abstract boolean onLock2AodPlaying(int fromState, int toState);

    public abstract boolean onHome2AodPlaying(int fromState, int toState);

    public abstract boolean onAod2HomePlaying(int fromState, int toState);

    public abstract boolean onAod2LockPlaying(int fromState, int toState);

    public abstract boolean isValidCommand(int currentState, int targetState);

    public abstract void runAnimationOnIdle(int aodPosY, int preState, int toState);
}
