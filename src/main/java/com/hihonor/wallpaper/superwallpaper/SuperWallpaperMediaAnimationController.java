/*
 * Drives the super wallpaper's media animation by mapping each screen-state change among AOD, lock
 * and home to a frame range, then handing that range to a MediaAnimationStrategyImpl to play.
 * onSurfaceCreated stores the SuperWallpaperConfig, the AOD flag and the AOD mode string, then
 * creates and initializes the strategy, so it has to run before the many methods that read
 * superWallpaperConfig without a null check. runAnimationOnIdle starts a transition from rest, and
 * the on*Playing callbacks take a new target while another animation runs. Each of these returns
 * true only when it starts a new animation and false when it filters the request or jumps straight
 * to the state. onAnimationEnd and onAnimationFailed report results to BigDataReporter, and
 * onDisplayStateChanged feeds the screen statuses that decide whether a play is delayed.
 */
package com.hihonor.wallpaper.superwallpaper;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

/**
 * animation controller of super wallpaper.
 */
public class SuperWallpaperMediaAnimationController extends SuperWallpaperAnimationController
        implements IAnimationStateListener {
    /**
     * Log tag.
     */
    private static final String TAG = "SWMAController";

    /**
     * delay at 80 ms.
     */
    private static final int DELAY_PLAY = 80;

    /**
     * Null until the first initializeAnimationStrategy call creates it. After that it is reused,
     * including after onDestroy, which does not clear it.
     */
    private MediaAnimationStrategyImpl mediaAnimationStrategyImpl;

    /**
     * Runs delayed plays on the main looper. Pending posts are cleared before each new delayed
     * play and in onDestroy, so at most one delayed play waits at a time.
     */
    private final Handler mDelayPlayHandler = new Handler(Looper.getMainLooper());

    /**
     * Whether state is initialized.
     */
    private boolean hasInitializedState = false;

    /**
     * Assigned by onSurfaceCreated, onAodModeChanged and reapplyWallpaper, each by casting the
     * given WallpaperConfig, which throws ClassCastException for any other subtype.
     */
    private SuperWallpaperConfig superWallpaperConfig;

    /**
     * Whether full screen aod.
     */
    public boolean mIsFullScreenAod;

    /**
     * previous status of screen.
     */
    private int mPreScreenStatus;

    /**
     * current status of screen.
     */
    private int mCurrentScreenStatus;

    /**
     * Set to true only in onSurfaceCreated. Nothing in this class resets it, so it stays true
     * after onDestroy.
     */
    private boolean isInitialized;

    /**
     * Kept only to be passed on to the strategy's seekToState on every refresh, initial seek and
     * setState.
     */
    private String mAodModeSupported;

    public void onCreate(SurfaceHolder mHolder, WallpaperConfig config) {
    }

    /**
     * The superclass runs first, then the strategy is created if missing. The player is
     * initialized with the config already stored by the caller, so the config has to be set before
     * this runs.
     */
    @Override
    public void initializeAnimationStrategy(SurfaceHolder holder, int uiMode, boolean isInFullScreenAod) {
        super.initializeAnimationStrategy(holder, uiMode, isInFullScreenAod);
        if (null == mediaAnimationStrategyImpl) {
            mediaAnimationStrategyImpl = new MediaAnimationStrategyImpl();
        }
        mediaAnimationStrategyImpl.initWallpaperPlayer(holder, superWallpaperConfig, this, uiMode, isInFullScreenAod);
    }

    /**
     * The going-to-sleep action starts the strategy's media codec before the superclass handles
     * the command. Every other action goes straight to the superclass.
     */
    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        if (action.equals("android.wallpaper.goingtosleep")) {
            startMediaCodecIfNeeded();
        }

        super.onCommand(action, x, y, z, extras, resultRequested);
    }

    /**
     * The work is posted to the UI handler, so mIsFullScreenAod is read when the post runs, not
     * when the mode change arrives. A null strategy at that moment skips both the update and the
     * refresh.
     */
    @Override
    public void onUiModeChanged(int uiMode) {
        GlobalContext.getUIHandler().post(() -> {
            if (mediaAnimationStrategyImpl != null) {
                mediaAnimationStrategyImpl.onUiModeChanged(superWallpaperConfig, mIsFullScreenAod, uiMode);
                refreshWallpaper(mIsFullScreenAod, mAodModeSupported);
            }
        });
    }

    @Override
    public void onIsCloseFace(boolean isCloseFace) {
        setmIsCloseFace(isCloseFace);
    }

    @Override
    public int fetchSuperWallpaperScheme() {
        // Needs superWallpaperConfig to be set first; before onSurfaceCreated it is null and this
        // call throws.
        return superWallpaperConfig.superWallpaperScheme();
    }

    /**
     * The superclass is notified first, then the new config and AOD flag are stored, so the
     * strategy update and the refresh that follow both see the new values.
     */
    @Override
    public void onAodModeChanged(WallpaperConfig config, boolean isInFullScreenAod, int uiMode) {
        LogUtil.i(TAG,"onAodModeChanged, isFullScreenAod: " + isInFullScreenAod
		+ ", wallpaperUiMode:" + uiMode);
        super.onAodModeChanged(config, isInFullScreenAod, uiMode);
        this.superWallpaperConfig = (SuperWallpaperConfig) config;
        updateAodMode(isInFullScreenAod);
        if (mediaAnimationStrategyImpl != null) {
            mediaAnimationStrategyImpl.onAodModeChanged(superWallpaperConfig, isInFullScreenAod, uiMode);
            refreshWallpaper(isInFullScreenAod, mAodModeSupported);
        }
    }

    /**
     * Position changes are taken only while the target is AOD and no animation runs. A filtered
     * call does not reach the superclass, so the AOD stage stays as it was.
     */
    @Override
    public void onAodPosChanged(int status) {
        if (getTargetState() != ScreenState.STATE_AOD
                || getRunningAnimationState() != AnimationType.ANIMATING_IDLE) {
            LogUtil.w(TAG,"targetState: " + getTargetState() + ", RunningAnimationState: " +
                    getRunningAnimationState() + ", onAodPosChanged action has been filtered");
            return;
        }
        super.onAodPosChanged(status);
        // The stage is read back from the superclass after super.onAodPosChanged has turned the
        // position into a stage, and only then forwarded.
        int aodStage = super.getCurrentAodStage();
        LogUtil.i(TAG,"onAodPosChanged, aodPosY: " + status + ", AodStage: " + aodStage);
        if (mediaAnimationStrategyImpl != null) {
            mediaAnimationStrategyImpl.onAodPosChanged(aodStage);
        }
    }

    private void updateAodMode(boolean isInFullScreenAod) {
        LogUtil.i(TAG,"update aod mode: " + isInFullScreenAod);
        this.mIsFullScreenAod = isInFullScreenAod;
    }

    /**
     * Re-initializes the superclass state, then seeks the strategy to the resulting current state.
     * It does not check the strategy for null; each caller checks it before calling.
     */
    private void refreshWallpaper(boolean isInFullScreenAod, String aodModeSupported) {
        initState();
        LogUtil.i(TAG,"refreshWallpaper, currentState = " + getCurrentState());
        mediaAnimationStrategyImpl.seekToState(getCurrentState(), isInFullScreenAod, aodModeSupported);
    }

    @Override
    public boolean isInitialized() {
        LogUtil.i(TAG, "hasInitialized = " + isInitialized);
        return isInitialized;
    }

    /**
     * The fields are stored before initializeAnimationStrategy because that call hands
     * superWallpaperConfig to the player. Reversing the order would initialize the player with the
     * previous config, or with null.
     */
    public void onSurfaceCreated(SurfaceHolder holder, WallpaperConfig config, int uiMode, boolean isInFullScreenAod,
                                 String aodModeSupported) {
        LogUtil.i(TAG, "onSurfaceCreated, isInFullScreenAod: " + isInFullScreenAod);
        this.isInitialized = true;
        superWallpaperConfig = (SuperWallpaperConfig) config;
        mIsFullScreenAod = isInFullScreenAod;
        mAodModeSupported = aodModeSupported;
        initializeAnimationStrategy(holder, uiMode, isInFullScreenAod);
    }

    /**
     * Only the first call after creation or after onDestroy initializes the wallpaper state and
     * seeks to it. The hasInitializedState flag stops later size changes from re-seeking.
     */
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (!hasInitializedState) {
            initializeWallpaperState();
            if (mediaAnimationStrategyImpl != null) {
                mediaAnimationStrategyImpl.seekToState(getCurrentState(), mIsFullScreenAod, mAodModeSupported);
            }
            hasInitializedState = true;
        }
        // A zero size, or a strategy that does not exist yet, skips the orientation update. For
        // example, 1080x2400 reports 1 and 2400x1080 reports 2, and a square 1000x1000 also
        // reports 2 because height is not greater than width.
        if ((height > 0) && (width > 0) && (mediaAnimationStrategyImpl != null)) {
            // 1: portrait, 2: landscape
            if (height > width) {
                mediaAnimationStrategyImpl.onSurfaceChanged(1);
            } else {
                mediaAnimationStrategyImpl.onSurfaceChanged(2);
            }
        }
    }

    /**
     * Unlike onAodModeChanged, this does not update mIsFullScreenAod. The given flag goes only to
     * the strategy and to the refresh, so later frame choices still use the stored flag.
     */
    public void reapplyWallpaper(WallpaperConfig config, int uiMode, boolean isInFullScreenAod, String aodModeSupported) {
        this.superWallpaperConfig = (SuperWallpaperConfig) config;
        mAodModeSupported = aodModeSupported;
        if (mediaAnimationStrategyImpl != null) {
            mediaAnimationStrategyImpl.reapplyWallpaperService(config, uiMode, isInFullScreenAod);
            refreshWallpaper(isInFullScreenAod, aodModeSupported);
        }
    }

    /**
     * Clearing hasInitializedState makes the next onSurfaceChanged seek again. Removing all
     * handler callbacks drops any delayed play that is still pending.
     */
    public void onDestroy() {
        if (mediaAnimationStrategyImpl != null) {
            mediaAnimationStrategyImpl.onDestroy();
        }
        hasInitializedState = false;
        mDelayPlayHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        // A static command that the superclass refuses leaves the target as it was, and so the
        // running animation and the frame too.
        if (getTargetState() != state) {
            return;
        }
        // An accepted static state first stops the running animation, then seeks straight to that
        // state's frame, with no transition played.
        stopPlay();
        if (mediaAnimationStrategyImpl != null) {
            mediaAnimationStrategyImpl.seekToState(state, mIsFullScreenAod, mAodModeSupported);
        }
    }

    private void stopPlay() {
        LogUtil.i(TAG,"stopPlay currentFrame = " + getCurrentFrame());
        if (mediaAnimationStrategyImpl != null) {
            mediaAnimationStrategyImpl.stopAnimation();
        }
    }

    private void startMediaCodecIfNeeded() {
        if (mediaAnimationStrategyImpl != null) {
            mediaAnimationStrategyImpl.startMediaCodecIfNeeded();
        }
    }

    /**
     * Screen statuses come from onDisplayStateChanged. A delayed play first drops any earlier
     * pending one and then fires after DELAY_PLAY, 80 ms. Every other case plays at once.
     */
    private void playAnimation(int firstFrame, int lastFrame, boolean reverse) {
        // aod to lock right after a screen status of 1 is played with a short delay
        if ((mPreScreenStatus == 1 || mCurrentScreenStatus == 1)
                && getRunningAnimationState() == AnimationType.ANIMATING_AOD_LOCK) {
            mDelayPlayHandler.removeCallbacksAndMessages(null);
            LogUtil.i(TAG,"delay play");
            mDelayPlayHandler.postDelayed(
                    () -> mediaAnimationStrategyImpl.playAnimation(firstFrame, lastFrame, reverse),
                    DELAY_PLAY);
        } else {
            mediaAnimationStrategyImpl.playAnimation(firstFrame, lastFrame, reverse);
        }
    }

    /**
     * Picks the frame range and running animation type for a transition that starts from rest. The
     * type is set before playAnimation, because playAnimation reads it to decide on the delay for
     * AOD to lock.
     */
    @Override
    public void runAnimationOnIdle(int currentAodStage, int preState, int targetState) {
        LogUtil.i(TAG, "runAnimationOnIdle targetState = " + targetState +
		",preState = " + preState + ", isInFullScreenAod: " + mIsFullScreenAod);
        int firstFrame = 0;
        int lastFrame = 0;
        boolean reverse = false;
        switch (preState) {
            case ScreenState.STATE_AOD:
                if (targetState == ScreenState.STATE_LOCK) {
                    // With the AOD to lock animation disabled, the controller jumps to lock
                    // through setState and returns without playing anything.
                    if (isAod2LockAnimationDisabled()) {
                        LogUtil.i(TAG,"aod2lock animation disabled when superPaper scheme 1 or 3 used");
                        setState(targetState);
                        return;
                    }
                    // The range is one stage-sized window. For example, outside full-screen AOD,
                    // with aodToLockTotalFrame 60, interval 50 and stage 3, it runs from frame
                    // 60*2=120 to frame 170.
                    firstFrame = aodToLockFirstFrame(currentAodStage);
                    lastFrame = aodToLockLastFrame(currentAodStage);
                    updateRunningAnimationState(AnimationType.ANIMATING_AOD_LOCK);
                } else if (targetState == ScreenState.STATE_HOME) {
                    // AOD to home starts at the same stage frame as AOD to lock, ends at the
                    // lock-to-home last frame, and sets reverse.
                    firstFrame = aodToLockFirstFrame(currentAodStage);
                    lastFrame = lockToHomeLastFrame();
                    reverse = true;
                    updateRunningAnimationState(AnimationType.ANIMATING_AOD_HOME);
                }
                break;
            case ScreenState.STATE_LOCK:
                if (targetState == ScreenState.STATE_AOD) {
                    // Lock to AOD needs off-screen animation support and AOD to lock enabled;
                    // otherwise it jumps to AOD. When it plays, its first and last frames are the
                    // default stage's last and first frames, swapped, with reverse left false.
                    if (!isSupportOffScreenAnimation() || isAod2LockAnimationDisabled()) {
                        LogUtil.i(TAG, "lock2Aod animation is invalid, because off screen animation is disabled");
                        setState(targetState);
                        return;
                    }
                    firstFrame = defaultStageAod2LockLastFrame();
                    lastFrame = defaultStageAod2LockFirstFrame();
                    updateRunningAnimationState(AnimationType.ANIMATING_LOCK_AOD);
                } else if (targetState == ScreenState.STATE_HOME) {
                    firstFrame = lockToHomeFirstFrame();
                    lastFrame = lockToHomeLastFrame();
                    updateRunningAnimationState(AnimationType.ANIMATING_LOCK_HOME);
                }
                break;
            case ScreenState.STATE_HOME:
                if (targetState == ScreenState.STATE_AOD) {
                    if (!isSupportOffScreenAnimation()) {
                        LogUtil.i(TAG, "home2Aod animation is invalid, because off screen animation is disabled");
                        setState(targetState);
                        return;
                    }
                    // Home to AOD runs from the lock-to-home last frame to the default stage's
                    // first frame, with reverse set.
                    firstFrame = lockToHomeLastFrame();
                    lastFrame = defaultStageAod2LockFirstFrame();
                    reverse = true;
                    updateRunningAnimationState(AnimationType.ANIMATING_HOME_AOD);
                }
                break;
        }
        playAnimation(firstFrame, lastFrame, reverse);
    }

    /**
     * Takes a new target while the AOD to lock animation runs. It continues from the current frame
     * and returns false for any pair other than lock to AOD or lock to home, and also when it
     * jumps via setState.
     */
    @Override
    public boolean onAod2LockPlaying(int preState, int targetState) {
        boolean isAnimationValid;
        if (preState == ScreenState.STATE_LOCK) {
            if (targetState == ScreenState.STATE_AOD) {
                if (!isSupportOffScreenAnimation()) {
                    LogUtil.i(TAG,"aod2lock next animation lock2Aod is invalid, because off screen animation is disabled.");
                    isAnimationValid = false;
                    setState(targetState);
                } else {
                    isAnimationValid = true;
                    updateRunningAnimationState(AnimationType.ANIMATING_LOCK_AOD);
                    // In full-screen AOD the current frame is used as is. Otherwise it is moved
                    // into the default stage's range first, so the play toward
                    // defaultStageFirstFrame starts inside the same segment.
                    if (mIsFullScreenAod) {
                        playAnimation(getCurrentFrame(), superWallpaperConfig.aodToLockFirstFrameForFullAod(), false);
                    } else {
                        int aodSegmentTotalFrame = superWallpaperConfig.aodToLockTotalFrame();
                        int currentFrame = convertToDefaultStageFrame(getCurrentFrame(), aodSegmentTotalFrame);
                        playAnimation(currentFrame, superWallpaperConfig.defaultStageFirstFrame(), false);
                    }

                    LogUtil.i(TAG,"aod2Lock next animation reverse, currentFrame = "
                            + getCurrentFrame() + ", runningAnimation = " + getRunningAnimationState());
                }
            } else if (targetState == ScreenState.STATE_HOME) {
                isAnimationValid = true;
                updateRunningAnimationState(AnimationType.ANIMATING_LOCK_HOME);
                // Lock to home plays from the current frame to the lock-to-home last frame with
                // reverse set.
                playAnimation(getCurrentFrame(), lockToHomeLastFrame(), true);

                LogUtil.i(TAG,"aod2Lock next animation to home, currentFrame = "
                        + getCurrentFrame() + ", runningAnimation = " + getRunningAnimationState());
            } else {
                isAnimationValid = false;
            }
        } else {
            isAnimationValid = false;
            LogUtil.i(TAG,"aod2Lock next animation filter");
        }
        return isAnimationValid;
    }

    /**
     * Only home to AOD is accepted here. It plays from the current frame to the default stage's
     * first frame with reverse set, with no stage conversion.
     */
    @Override
    public boolean onLock2HomePlaying(int preState, int targetState) {
        boolean isAnimationValid;
        if ((preState == ScreenState.STATE_HOME) && (targetState == ScreenState.STATE_AOD)) {
            if (!isSupportOffScreenAnimation()) {
                LogUtil.i(TAG,"lock2Home next animation home2Aod is invalid, because off screen animation is disabled.");
                isAnimationValid = false;
                setState(targetState);
            } else {
                isAnimationValid = true;
                updateRunningAnimationState(AnimationType.ANIMATING_HOME_AOD);
                playAnimation(getCurrentFrame(), defaultStageAod2LockFirstFrame(), true);
                LogUtil.i(TAG,"lock2Home next animation home to aod, currentFrame = "
                        + getCurrentFrame() + ", runningAnimation = " + getRunningAnimationState());
            }
        } else {
            isAnimationValid = false;
            LogUtil.i(TAG,"lock2Home next animation filter");
        }
        return isAnimationValid;
    }

    /**
     * Only home to AOD is accepted here. The start frame depends on where the running animation
     * is: full-screen AOD, frames already in the lock-to-home part, or frames still in the AOD
     * segments.
     */
    @Override
    public boolean onAod2HomePlaying(int preState, int targetState) {
        boolean isAnimationValid;
        if ((preState == ScreenState.STATE_HOME) && (targetState == ScreenState.STATE_AOD)) {
            if (!isSupportOffScreenAnimation()) {
                LogUtil.i(TAG,"aod2Home next animation home2Aod is invalid, because off screen animation is disabled.");
                isAnimationValid = false;
                setState(targetState);
            } else {
                isAnimationValid = true;
                updateRunningAnimationState(AnimationType.ANIMATING_HOME_AOD);
                if (mIsFullScreenAod) {
                    playAnimation(getCurrentFrame(), superWallpaperConfig.aodToLockFirstFrameForFullAod(), false);
                } else if (getCurrentFrame() >= superWallpaperConfig.lockToHomeFirstFrame()) {
                    playAnimation(getCurrentFrame(), superWallpaperConfig.defaultStageFirstFrame(), true);
                } else {
                    int aodSegmentTotalFrame = superWallpaperConfig.aodToLockTotalFrame();
                    int currentFrame = convertToDefaultStageFrame(getCurrentFrame(), aodSegmentTotalFrame);
                    playAnimation(currentFrame, superWallpaperConfig.defaultStageFirstFrame(), false);
                }
                LogUtil.i(TAG,"aod2Home next animation home to aod, currentFrame = "
				+ getCurrentFrame() + ", runningAnimation = " + getRunningAnimationState());
            }
        } else {
            isAnimationValid = false;
            LogUtil.i(TAG,"aod2Home next animation filter");
        }
        return isAnimationValid;
    }

    /**
     * Returns the 1-based segment that holds the frame. Frames past all AOD segments fall back to
     * stage 2 when the segment count equals TOTAL_VIDEO_SEGMENT_FIVE, and to stage 1 otherwise.
     * For example, with a segment count other than that constant, 3 segments of 60 frames: frame
     * 130 gives 130/60+1=3, and frame 200 is not below 180, so it gives 1.
     */
    private int convertFrameToAnimationStage(int currentFrame, int aodSegmentTotalFrame) {
        int lockStage = (getAodSegment() == SuperWallpaperDefaultConfig.TOTAL_VIDEO_SEGMENT_FIVE) ? 2 : 1;
        if (currentFrame < superWallpaperConfig.aodTotalSegment() * aodSegmentTotalFrame) {
            lockStage = currentFrame / aodSegmentTotalFrame + 1;
        }
        LogUtil.i(TAG,"convertFrameToAnimationStage %d", lockStage);
        return lockStage;
    }

    /**
     * Moves a frame into the default segment's range by subtracting whole segments. The base
     * segment is segment 2 when the segment count equals TOTAL_VIDEO_SEGMENT_FIVE, and segment 1
     * otherwise.
     */
    private int convertToDefaultStageFrame(int currentFrame, int aodSegmentTotalFrame) {
        // Frames strictly beyond the AOD segments are returned unchanged. Frame 180 with 3
        // segments of 60 is not greater than 180, but its stage falls back to the base segment, so
        // the offset is 0 and 180 still comes back unchanged.
        if (currentFrame > superWallpaperConfig.aodTotalSegment() * aodSegmentTotalFrame) {
            LogUtil.i(TAG,"lock to home stage.");
            return currentFrame;
        }
        int stageStage = convertFrameToAnimationStage(currentFrame, aodSegmentTotalFrame);
        if (getAodSegment() == SuperWallpaperDefaultConfig.TOTAL_VIDEO_SEGMENT_FIVE) {
            stageStage -= 2;
        } else {
            stageStage -= 1;
        }
        // For example, with 3 segments of 60 and a count other than TOTAL_VIDEO_SEGMENT_FIVE,
        // frame 130 is stage 3, and 3-1=2, so 130-2*60=10.
        int stageFrame = currentFrame - stageStage * aodSegmentTotalFrame;
        LogUtil.i(TAG,"convertToDefaultStageFrame %d %d", currentFrame, stageFrame);
        return stageFrame;
    }

    /**
     * Takes a new target while home to AOD runs. It accepts AOD to lock, AOD to home and lock to
     * home, and returns false for every other pair or when AOD to lock is disabled.
     */
    @Override
    public boolean onHome2AodPlaying(int preState, int targetState) {
        boolean isAnimationValid;
        if (preState == ScreenState.STATE_AOD) {
            if (targetState == ScreenState.STATE_LOCK) {
                if (isAod2LockAnimationDisabled()) {
                    LogUtil.i(TAG,"home2Aod next animation aod2Lock is disabled when superPaper scheme 1 or 3 is used");
                    isAnimationValid = false;
                    setState(targetState);
                } else {
                    isAnimationValid = true;
                    updateRunningAnimationState(AnimationType.ANIMATING_AOD_LOCK);
                    if (mIsFullScreenAod) {
                        playAnimation(getCurrentFrame(), superWallpaperConfig.aodToLockLastFrameForFullAod(), false);
                    } else if (getCurrentFrame() >= superWallpaperConfig.lockToHomeFirstFrame()) {
                        playAnimation(getCurrentFrame(), superWallpaperConfig.defaultStageLastFrame(), true);
                    } else {
                        int aodSegmentTotalFrame = superWallpaperConfig.aodToLockTotalFrame();
                        int currentFrame = convertToDefaultStageFrame(getCurrentFrame(), aodSegmentTotalFrame);
                        playAnimation(currentFrame, superWallpaperConfig.defaultStageLastFrame(), false);
                    }

                    LogUtil.i(TAG,"home2Aod next animation aod2lock, currentFrame = "
                            + getCurrentFrame() + ", runningAnimation = " + getRunningAnimationState());
                }
            } else if (targetState == ScreenState.STATE_HOME) {
                isAnimationValid = true;
                updateRunningAnimationState(AnimationType.ANIMATING_AOD_HOME);
                playAnimation(getCurrentFrame(), lockToHomeLastFrame(), true);

                LogUtil.i(TAG,"home2Aod next animation aod2home, currentFrame = "
                        + getCurrentFrame() + ", runningAnimation = " + getRunningAnimationState());
            } else {
                isAnimationValid = false;
            }
        } else if ((preState == ScreenState.STATE_LOCK)
                && (targetState == ScreenState.STATE_HOME)) {
            isAnimationValid = true;
            updateRunningAnimationState(AnimationType.ANIMATING_LOCK_HOME);
            playAnimation(getCurrentFrame(), lockToHomeLastFrame(), true);

            LogUtil.i(TAG,"home2Aod next animation lock2home, currentFrame = "
                    + getCurrentFrame() + ", runningAnimation = " + getRunningAnimationState());
        } else {
            isAnimationValid = false;
            LogUtil.i(TAG,"home2Aod next animation filter");
        }
        return isAnimationValid;
    }

    /**
     * Takes a new target while lock to AOD runs, with the same pairs as onHome2AodPlaying. Its AOD
     * to lock branch has no lock-to-home frame check, so outside full-screen AOD it always
     * converts the current frame.
     */
    @Override
    public boolean onLock2AodPlaying(int preState, int targetState) {
        boolean isAnimationValid;
        if (preState == ScreenState.STATE_AOD) {
            if (targetState == ScreenState.STATE_LOCK) {
                if (isAod2LockAnimationDisabled()) {
                    LogUtil.i(TAG,"lock2Aod next animation aod2Lock is disabled");
                    isAnimationValid = false;
                    setState(targetState);
                } else {
                    isAnimationValid = true;
                    updateRunningAnimationState(AnimationType.ANIMATING_AOD_LOCK);
                    if (mIsFullScreenAod) {
                        playAnimation(getCurrentFrame(), superWallpaperConfig.aodToLockLastFrameForFullAod(), false);
                    } else {
                        int aodSegmentTotalFrame = superWallpaperConfig.aodToLockTotalFrame();
                        int currentFrame = convertToDefaultStageFrame(getCurrentFrame(), aodSegmentTotalFrame);
                        playAnimation(currentFrame, superWallpaperConfig.defaultStageLastFrame(), false);
                    }

                    LogUtil.i(TAG,"lock2Aod next animation aod2lock, currentFrame = "
                            + getCurrentFrame() + ", runningAnimation = " + getRunningAnimationState());
                }
            } else if (targetState == ScreenState.STATE_HOME) {
                isAnimationValid = true;
                updateRunningAnimationState(AnimationType.ANIMATING_AOD_HOME);
                playAnimation(getCurrentFrame(), lockToHomeLastFrame(), true);

                LogUtil.i(TAG,"lock2Aod next animation aod2home, currentFrame = "
                        + getCurrentFrame() + ", runningAnimation = " + getRunningAnimationState());
            } else {
                isAnimationValid = false;
            }
        } else if ((preState == ScreenState.STATE_LOCK)
                && (targetState == ScreenState.STATE_HOME)) {
            isAnimationValid = true;
            updateRunningAnimationState(AnimationType.ANIMATING_LOCK_HOME);
            playAnimation(getCurrentFrame(), lockToHomeLastFrame(), true);

            LogUtil.i(TAG,"lock2Aod next animation lock2home, currentFrame = "
                    + getCurrentFrame() + ", runningAnimation = " + getRunningAnimationState());
        } else {
            isAnimationValid = false;
            LogUtil.i(TAG,"lock2Aod next animation filter");
        }
        return isAnimationValid;
    }

    @Override
    public int getAodSegment() {
        // Reads the config without a null check, so it needs onSurfaceCreated to have run.
        return superWallpaperConfig.aodTotalSegment();
    }

    /**
     * The full-screen range is used only when the config supports full-screen AOD and the flag is
     * set. Otherwise the end is the stage's first frame plus aodToLockFrameInterval.
     */
    private int aodToLockLastFrame(int currentAodStage) {
        if (superWallpaperConfig.isSupportFullScreenAod() && mIsFullScreenAod) {
            return superWallpaperConfig.aodToLockLastFrameForFullAod();
        } else {
            int framesPerAodSegment = superWallpaperConfig.aodToLockFrameInterval();
            return aodToLockFirstFrame(currentAodStage) + framesPerAodSegment;
        }
    }

    /**
     * Unlike its sibling helpers, this checks only mIsFullScreenAod and not config support.
     * Outside full-screen AOD, stage 1 starts at frame 0 and stage 2 at aodToLockTotalFrame.
     */
    private int aodToLockFirstFrame(int currentAodStage) {
        return mIsFullScreenAod ? superWallpaperConfig.aodToLockFirstFrameForFullAod() :
                superWallpaperConfig.aodToLockTotalFrame() * (currentAodStage - 1);
    }

    /**
     * This and the next three helpers pick the full-screen AOD variant only when the config
     * supports full-screen AOD and the flag is set.
     */
    private int defaultStageAod2LockLastFrame() {
        return superWallpaperConfig.isSupportFullScreenAod() && mIsFullScreenAod ?
                superWallpaperConfig.aodToLockLastFrameForFullAod()
                : superWallpaperConfig.defaultStageLastFrame();
    }

    private int defaultStageAod2LockFirstFrame() {
        return superWallpaperConfig.isSupportFullScreenAod() && mIsFullScreenAod ?
                superWallpaperConfig.aodToLockFirstFrameForFullAod()
                : superWallpaperConfig.defaultStageFirstFrame();
    }

    private int lockToHomeFirstFrame() {
        return superWallpaperConfig.isSupportFullScreenAod() && mIsFullScreenAod ?
                superWallpaperConfig.lockToHomeFirstFrameForFullAod()
                : superWallpaperConfig.lockToHomeFirstFrame();
    }

    private int lockToHomeLastFrame() {
        return superWallpaperConfig.isSupportFullScreenAod() && mIsFullScreenAod ?
                superWallpaperConfig.lockToHomeLastFrameForFullAod()
                : superWallpaperConfig.lockToHomeLastFrame();
    }

    /**
     * Returns -1 when the strategy does not exist yet. Callers pass this value on as a start frame
     * or compare it to config frames without checking it.
     */
    private int getCurrentFrame() {
        if (mediaAnimationStrategyImpl == null) {
            LogUtil.w(TAG,"getCurrentFrame: null pointer.");
            return -1;
        }
        return mediaAnimationStrategyImpl.getCurrentFrame();
    }

    /**
     * True only for AOD to home while no animation runs and the player sits on a frame the config
     * marks as an AOD to lock first-frame index.
     */
    @Override
    public boolean isValidCommand(int preState, int targetState) {
        boolean isValidCommand = (preState == ScreenState.STATE_AOD) && (targetState == ScreenState.STATE_HOME)
                && (getRunningAnimationState() == AnimationType.ANIMATING_IDLE) &&
						superWallpaperConfig.isAodToLockFirstFrameIndex(getCurrentFrame());
        if (isValidCommand) {
            LogUtil.i(TAG,"aodToHomeOnFirstFrame isFirstFrameIndex");
        }
        return isValidCommand;
    }

    @Override
    public boolean isSupportOffScreenAnimation() {
        boolean isSupportOffScreenAnimation = superWallpaperConfig.isSupportOffScreenAnimation();
        LogUtil.i(TAG,"support off screen animation: " + isSupportOffScreenAnimation);
        return isSupportOffScreenAnimation;
    }

    @Override
    public boolean isSupportFullScreenAod() {
        boolean isSupportInFullScreenAod = superWallpaperConfig.isSupportFullScreenAod();
        LogUtil.i(TAG,"support full screen aod: " + isSupportInFullScreenAod);
        return isSupportInFullScreenAod;
    }

    @Override
    public SuperWallpaperConfig getSuperWallpaperConfig() {
        return superWallpaperConfig;
    }

    /**
     * The running type is reset to idle before reporting. An exception from the reporter is logged
     * and not rethrown, so a reporting failure cannot stop later transitions from starting from
     * rest.
     */
    @Override
    public void onAnimationEnd() {
        LogUtil.i(TAG,"onAnimationEnd runningAnimation = " + getRunningAnimationState());
        updateRunningAnimationState(AnimationType.ANIMATING_IDLE);
        int targetState = getTargetState();
        int spState = getCurrentState();
        // reaching home reports a success event
        if (targetState == ScreenState.STATE_HOME) {
            try {
                BigDataReporter.reportOnCommandSucceed(spState, targetState,
                    "SuperWallpaper", superWallpaperConfig, mIsFullScreenAod);
            } catch (Exception e) {
                LogUtil.e(TAG, "BigDataReporter reportOnCommandSucceed " + e.getMessage());
            }
        }
    }

    /**
     * Unlike onAnimationEnd, this leaves the running animation state unchanged and only reports
     * the failure, catching and logging any reporter exception.
     */
    @Override
    public void onAnimationFailed(String eInfo) {
        LogUtil.i(TAG,"onAnimationFailed runningAnimation = " + getRunningAnimationState());
        try {
            int targetState = getTargetState();
            int spState = getCurrentState();
            BigDataReporter.reportOnCommandFailed(spState, targetState, eInfo,
                "SuperWallpaper", superWallpaperConfig, mIsFullScreenAod);
        } catch (Exception e) {
            LogUtil.e(TAG, "BigDataReporter reportOnCommandFailed " + e.getMessage());
        }
    }

    /**
     * Stores the previous and current screen status that playAnimation checks when deciding
     * whether to delay AOD to lock.
     */
    public void onDisplayStateChanged(int preState, int currentState) {
        mCurrentScreenStatus = currentState;
        mPreScreenStatus = preState;
    }

    @Override
    public void onSimpleModeChanged(boolean isSimpleModeOn) {
    }
}
