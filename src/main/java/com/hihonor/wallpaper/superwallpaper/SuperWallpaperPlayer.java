package com.hihonor.wallpaper.superwallpaper;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.PowerManager;
import android.view.Surface;

import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.media.HnWallpaperPlayer;
import com.hihonor.wallpaper.utils.FluencyDetectorUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

/**
 * Super wallpaper animation player.
 */
public class SuperWallpaperPlayer extends HnWallpaperPlayer {
    /**
     * custom log tag
     */
    private static final String TAG = "SWPlayer";
    private static final int STEP_SIZE_ONE = 1;
    private static final int STEP_SIZE_TWO = 2;

    private static final int ONE_NUM = 1;

    private boolean needFrameSkip;

    private boolean mIsFullScreenAodEnabled;

    private int renderFrameCount = 0;

    private long startReleaseTimeNs = 0;

    // Using this variable to identify whether is the first time to show this surface view
    private boolean mIsShown = false;

    /**
     * constructor
     *
     * @param mSurface            the home wallpaper service's surface
     * @param config              wallpaper's configuration
     * @param listener            the IAnimationStateListener instance
     * @param uiMode              the UI mode
     * @param isFullScreenAodMode the aod mode
     */
    public SuperWallpaperPlayer(Surface mSurface, WallpaperConfig config, IAnimationStateListener listener,
                                final int uiMode, boolean isFullScreenAodMode) {
        super(mSurface, config, listener, uiMode, isFullScreenAodMode);
        // Kept locally because forward and reverse frame stepping both read this flag.
        mIsFullScreenAodEnabled = isFullScreenAodMode;
        LogUtil.i(TAG, "init isFullScreenAodEnabled: " + mIsFullScreenAodEnabled);
    }

    /**
     * Invokes when the AOD mode has changed.
     *
     * @param config              the new wallpaper configuration.
     * @param isFullScreenAodMode the aod mode
     * @param theme               systemUI`s theme
     */
    @Override
    public void onAodModeChanged(WallpaperConfig config, boolean isFullScreenAodMode, final int theme) {
        LogUtil.i(TAG, "onAodModeChanged, isFullScreenAodEnabled: " + isFullScreenAodMode);
        // Updated before delegating, so anything the parent call triggers already sees the new AOD
        // mode.
        mIsFullScreenAodEnabled = isFullScreenAodMode;
        super.onAodModeChanged(config, isFullScreenAodMode, theme);
    }

    /**
     * Invokes when the new wallpaper has been applied.
     *
     * @param config              wallpaper's configuration
     * @param uiMode              the UI mode
     * @param isFullScreenAodMode the aod mode
     */
    @Override
    public void reapplyWallpaper(WallpaperConfig config, final int uiMode, boolean isFullScreenAodMode) {
        LogUtil.i(TAG, "reapplyWallpaper, isFullScreenAodEnabled: " + isFullScreenAodMode);
        mIsFullScreenAodEnabled = isFullScreenAodMode;
        super.reapplyWallpaper(config, uiMode, isFullScreenAodMode);
    }

    /**
     * Set the boolean value to determine whether do frame-skipping processing.
     *
     * @param needFrameSkip the specified boolean value
     */
    public void isNeedFrameSkip(boolean needFrameSkip) {
        // Read by forward and reverse stepping to decide whether stage boundaries are jumped over.
        this.needFrameSkip = needFrameSkip;
    }

    /**
     * Driving the player to play next animation clip, work only for the wallpaper
     * has only one mime type file.
     */
    @Override
    public void driveToNextAnimation() {
        // Posts only while seekTimesCount is at most 1, so repeated calls stop adding posts once
        // the count reaches 2.
        if (seekTimesCount <= ONE_NUM) {
            LogUtil.i(TAG, "seekTimesCount " + seekTimesCount);
            postPlayAnimationRunnable(0);
            seekTimesCount++;
        }
    }

    /**
     * Update the target frame when seek to presentation time,
     * if the current frame same as target frame,
     * seekTo(0)'s logic need execute here.
     *
     * @param isForward the playing state(forward or reverse)
     */
    @Override
    public void updatePresentationTime(boolean isForward) {
        // Forward: if behind the target, jump straight to it. If at or past it, re-seek the
        // current frame. A negative index means nothing has played yet, so restart from frame 0 at
        // the nearest sync sample.
        int currentFrameIndex = getCurrentFrame();
        int targetFrameIndex = getTargetFrame();
        if (isForward) {
            if (currentFrameIndex < targetFrameIndex) {
                LogUtil.i(TAG, "set currentFrame -> targetFrame");
                setCurrentFrame(targetFrameIndex);
                // seek to specified frame by presentation time.
                seekToFrameByPresentationTime();
            } else if (currentFrameIndex >= 0) {
                seekToFrameByPresentationTime();
            } else {
                setCurrentFrame(0);
                seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
        } else {
            // seek to specified frame by presentation time.
            seekToFrameByPresentationTime();
        }
    }

    /**
     * Set the current frame index during the animation progress.
     */
    @Override
    public void handleCurrentFrameIndex() {
        SuperWallpaperConfig superWallpaperConfig = getSuperWallpaperConfig();
        int currentFrame = getCurrentFrame();
        int targetFrameIndex = getTargetFrame();
        boolean isReversedPlay = isNeedReversedPlay();
        boolean extractionSupport = superWallpaperConfig.isSupportFrameExtraction();
        // Stepping stops at the target; it resumes only when a new target is set.
        if (currentFrame == targetFrameIndex) {
            // the new target frame will explicitly injected by 'setTargetFrame'.
            return;
        }

        if (!isReversedPlay) { // Forward play, frame index will incremental.
            // In full-screen AOD, forward play never jumps from the aod-to-lock stage to the home
            // stage.
            if (superWallpaperConfig.isSupportFullScreenAod() && mIsFullScreenAodEnabled) {
                // Full screen aod mode.
                currentFrame++;
                setCurrentFrame(currentFrame);
            } else if (needFrameSkip && superWallpaperConfig.isAodToLockLastFrameIndex(currentFrame)) {
                // The last frame of the aod-to-lock stage jumps directly to
                // the first frame of the home wallpaper.
                setCurrentFrame(superWallpaperConfig.lockToHomeFirstFrame());
            } else {
                currentFrame++;
                setCurrentFrame(currentFrame);
            }
        } else { // aod reverse play, frame index decremental.
            if (!extractionSupport) {
                // Animation frame without extraction.
                setCurrentFrameWithoutExtraction(superWallpaperConfig, currentFrame);
            } else {
                // Animation frame with extraction.
                setCurrentFrameWithExtraction(superWallpaperConfig, currentFrame);
            }
        }
    }

    /**
     * Set current frame index {@link #setCurrentFrame} without extraction.
     *
     * @param superWallpaperConfig super wallpaper configuration.
     * @param currentFrame         current frame index.
     */
    private void setCurrentFrameWithoutExtraction(SuperWallpaperConfig superWallpaperConfig, int currentFrame) {
        // Current frame processed.
        if (currentFrame == superWallpaperConfig.lockToHomeFirstFrame()
            && needFrameSkip && (!superWallpaperConfig.isSupportFullScreenAod() || !mIsFullScreenAodEnabled)) {
            // The first frame index of lock wallpaper, skip to the home wallpaper which is 'DEFAULT' here.
            setCurrentFrame(superWallpaperConfig.defaultStageLastFrame());
        } else {
            // The middle wallpaper animation.
            setCurrentFrame(currentFrame - 1);
        }
    }

    /**
     * Set current frame index {@link #setCurrentFrame} with extraction.
     *
     * @param superWallpaperConfig super wallpaper configuration.
     * @param currentFrame         current frame index.
     */
    private void setCurrentFrameWithExtraction(SuperWallpaperConfig superWallpaperConfig, int currentFrame) {
        // Full-screen AOD reverse play with extraction always steps back two frames per tick.
        if (superWallpaperConfig.isSupportFullScreenAod() && mIsFullScreenAodEnabled) {
            // Full screen aod mode.
            setCurrentFrame(currentFrame - 2);
        } else {
            // Local aod mode.
            setCurrentFrameWithExtractionForLocalAod(superWallpaperConfig, currentFrame);
        }
    }

    /**
     * Set current frame index {@link #setCurrentFrame} for extraction process.
     *
     * @param superWallpaperConfig super wallpaper configuration.
     * @param currentFrame         current frame index.
     */
    private void setCurrentFrameWithExtractionForLocalAod(SuperWallpaperConfig superWallpaperConfig,
                                                          int currentFrame) {
        int stageLockScreenTotalFrame = superWallpaperConfig.lockToHomeTotalFrame();
        // A distance of 0 or 1 means the frame is at, or one frame from, the start of
        // lock-to-home.
        int distanceFromStart = Math.abs(currentFrame - superWallpaperConfig.lockToHomeFirstFrame());
        // The stage ranges exclude the lower bound and include the upper one. A frame outside
        // every range, such as one at or below lastFrameOfScreenOffAnimation, is left unchanged.
        if (needFrameSkip && stageLockScreenTotalFrame == 0 && currentFrame
            == superWallpaperConfig.lockToHomeFirstFrame()) {
            // The first frame index of lock wallpaper, skip to the home wallpaper which is 'DEFAULT' here.
            setCurrentFrame(superWallpaperConfig.defaultStageLastFrame());
        } else if (currentFrame <= superWallpaperConfig.firstFrameOfScreenOffAnimation(needFrameSkip)
            && currentFrame > superWallpaperConfig.extractionStageOneEndFrame(needFrameSkip)) {
            // The first stage or wallpaper start playing.
            setCurrentFrameInThe1stExtractionStage(superWallpaperConfig, currentFrame, distanceFromStart);
        } else if (currentFrame <= superWallpaperConfig.extractionStageOneEndFrame(needFrameSkip)
            && currentFrame > superWallpaperConfig.extractionStageTwoEndFrame(needFrameSkip)) {
            // The second stage.
            setCurrentFrameInThe2ndExtractionStage(superWallpaperConfig,
                currentFrame, stageLockScreenTotalFrame, distanceFromStart);
        } else if (currentFrame <= superWallpaperConfig.extractionStageTwoEndFrame(needFrameSkip)
            && currentFrame > superWallpaperConfig.lastFrameOfScreenOffAnimation()) {
            // The third screen off stage.
            setCurrentFrameInThe3rdExtractionStage(superWallpaperConfig,
                currentFrame, stageLockScreenTotalFrame, distanceFromStart);
        }
    }

    /**
     * Set current frame index {@link #setCurrentFrame} for the first stage of extraction process.
     *
     * @param superWallpaperConfig super wallpaper configuration.
     * @param currentIndex         current frame index.
     * @param distanceFromStart    the distance between the current index and the lock screen start frame.
     */
    private void setCurrentFrameInThe1stExtractionStage(SuperWallpaperConfig superWallpaperConfig,
                                                        int currentIndex, int distanceFromStart) {
        // A two-frame step from within one frame of the lock-to-home start would pass that start,
        // so jump into the home stage instead.
        if (distanceFromStart <= 1) {
            // Frame skipping is needed.
            LogUtil.i(TAG, "Frame skipping is needed in the first extraction stage.");
            // Distance 1 lands on defaultStageLastFrame. Distance 0 lands one frame before it.
            setCurrentFrameIfNeedSkip(superWallpaperConfig, distanceFromStart);
        } else {
            setCurrentFrame(currentIndex - 2);
        }
    }

    /**
     * Set current frame index {@link #setCurrentFrame} for the second stage of extraction process.
     *
     * @param superWallpaperConfig      super wallpaper configuration.
     * @param currentIndex              current frame index.
     * @param stageLockScreenTotalFrame the total animation frame this stage.
     * @param distanceFromStart         the distance between the current index and the lock screen start frame.
     */
    private void setCurrentFrameInThe2ndExtractionStage(SuperWallpaperConfig superWallpaperConfig, int currentIndex,
                                                        int stageLockScreenTotalFrame, int distanceFromStart) {
        // Original wallpaper animation frames of 1st, 2nd stage.
        int extractStageOneOrigAnimFrameCount = superWallpaperConfig.extractStageOneOrigAnimFrame();
        // The step alternates with the call count: odd calls step 1 frame, even calls step 2,
        // averaging 1.5 frames per tick. For example, from frame 100 with the count starting at 0:
        // 99, 97, 96, 94.
        int extractStageTwoOrigAnimFrameCount = superWallpaperConfig.extractStageTwoOrigAnimFrame();
        // Frame index or frame process count.
        extractStageTwoSeekFrameTimes++;
        // Current frame index processed.
        if ((stageLockScreenTotalFrame != (extractStageOneOrigAnimFrameCount + extractStageTwoOrigAnimFrameCount)
            && stageLockScreenTotalFrame != extractStageOneOrigAnimFrameCount) || distanceFromStart > 1) {
            // A lock stage longer than stage one but shorter than stages one plus two uses the
            // same near-start skip as the first stage.
            if (stageLockScreenTotalFrame > extractStageOneOrigAnimFrameCount && stageLockScreenTotalFrame
                < (extractStageOneOrigAnimFrameCount + extractStageTwoOrigAnimFrameCount) && distanceFromStart <= 1) {
                // Frame skipping is needed.
                LogUtil.i(TAG, "Frame skipping is needed in the second extraction stage.");
                setCurrentFrameIfNeedSkip(superWallpaperConfig, distanceFromStart);
            } else {
                // normal frame processing.
                if ((extractStageTwoSeekFrameTimes & 1) != 0) {
                    // frames process index is odd.
                    setCurrentFrame(currentIndex - 1);
                } else { // frames process index is even.
                    setCurrentFrame(currentIndex - 2);
                }
            }
        } else {
            // Frame skipping is needed.
            LogUtil.i(TAG, "Frame skipping is needed in the second extraction stage. Skip to "
                + superWallpaperConfig.defaultStageLastFrame());
            // The first frame index of lock wallpaper, skip to the home wallpaper which is 'DEFAULT' here.
            setCurrentFrame(superWallpaperConfig.defaultStageLastFrame());
        }
    }

    /**
     * Set current frame index {@link #setCurrentFrame} for the third screen off stage of extraction process.
     *
     * @param superWallpaperConfig      super wallpaper configuration.
     * @param currentIndex              current frame index.
     * @param stageLockScreenTotalFrame the total animation frame this stage.
     * @param distanceFromStart         the distance between the current index and the lock screen start frame.
     */
    private void setCurrentFrameInThe3rdExtractionStage(SuperWallpaperConfig superWallpaperConfig, int currentIndex,
                                                        int stageLockScreenTotalFrame, int distanceFromStart) {
        // The skip needs both a lock stage longer than stages one plus two and the frame exactly
        // at the lock start. Otherwise the step is always one frame.
        if (stageLockScreenTotalFrame > superWallpaperConfig.extractStageOneOrigAnimFrame()
            + superWallpaperConfig.extractStageTwoOrigAnimFrame() && distanceFromStart == 0) {
            // Frame skipping is needed.
            LogUtil.i(TAG, "Frame skipping is needed in the third frame extraction stage.");
            // The first frame index of lock wallpaper, skip to the home wallpaper which is 'DEFAULT' here.
            setCurrentFrame(superWallpaperConfig.defaultStageLastFrame());
        } else {
            // Normal frame processing in the third stage.
            setCurrentFrame(currentIndex - 1);
        }
    }

    /**
     * Set current frame index if frame skipping is needed.
     *
     * @param superWallpaperConfig super wallpaper configuration.
     * @param distanceFromStart    the distance between the current index and the lock screen start frame.
     */
    private void setCurrentFrameIfNeedSkip(SuperWallpaperConfig superWallpaperConfig, int distanceFromStart) {
        // If the player will seek to two frames, it should seek to next frame directly.
        if (distanceFromStart == ONE_NUM) {
            // The first frame index of lock wallpaper, skip to the home wallpaper which is 'DEFAULT' here.
            setCurrentFrame(superWallpaperConfig.defaultStageLastFrame());
        } else {
            // The second frame index of lock wallpaper, skip to the home wallpaper which is 'DEFAULT' here.
            setCurrentFrame(superWallpaperConfig.defaultStageLastFrame() - 1);
        }
    }

    /**
     * Releases the output buffer.
     *
     * @param decoder the given decoder
     * @param index   the index to be released
     */
    @Override
    public void releaseOutputBuffer(MediaCodec decoder, int index) {
        // The first decoded buffer resets the render schedule. Every later frame is timed from
        // this start.
        if (isFirstFrameIndex) {
            isFirstFrameIndex = false;
            renderFrameCount = 1;
            // The first frame is scheduled one frame period ahead. With renderFrameCount at 1, the
            // next frame targets start + 2 × perFrameNs.
            startReleaseTimeNs = System.nanoTime() + perFrameNs;
            LogUtil.i(TAG, "start to release buffer immediately." + startReleaseTimeNs);
            FluencyDetectorUtils.getInstance().startFluencyDetectWithLayerName(getVideoFrameRate(),
                (int) startReleaseTimeNs);
            // render the first buffer out with setting a time in the future
            renderOutputBuffer(decoder, index, startReleaseTimeNs, 0);
        } else {
            // Targets lie on a fixed grid from the start, so a late frame does not push later ones
            // back. For example, with perFrameNs 33,333,333 and renderFrameCount 3, the target is
            // start + 100 ms. diff is negative when the frame is already late.
            long targetReleaseTimeNs = startReleaseTimeNs + perFrameNs * renderFrameCount;
            long diff = targetReleaseTimeNs - System.nanoTime();
            LogUtil.i(TAG, renderFrameCount + ", diff = " + (diff / 1000000));
            renderOutputBuffer(decoder, index, targetReleaseTimeNs, diff);
            renderFrameCount++;
        }
    }

    /**
     * diff is in nanoseconds; integer division converts it to milliseconds, so 12,500,000 ns
     * becomes 12 ms.
     */
    private void renderOutputBuffer(MediaCodec decoder, int index, long renderTimeNs, long delayNs) {
        releaseOutputBuffer(decoder, index, renderTimeNs);
        // Lowered only for this check and restored afterwards, so the count is unchanged on
        // return. Below 1 the next play runs without delay; otherwise it waits out the remaining
        // frame time.
        seekTimesCount--;
        if (seekTimesCount < 1) {
            postPlayAnimationRunnable(0);
        } else {
            postPlayAnimationRunnable(delayNs / 1000000);
        }
        seekTimesCount++;
    }

    @Override
    public synchronized void releaseOnSucceed() {
        // Fluency detection ends on every call, even when the codec is kept.
        FluencyDetectorUtils.getInstance().endFluencyDetect();
        SuperWallpaperConfig superWallpaperConfig = getSuperWallpaperConfig();
        int homeLastFrameOfLocal = superWallpaperConfig.lockToHomeLastFrame();
        int homeLastFrameOfFullAod =
            superWallpaperConfig.isSupportFullScreenAod() && mIsFullScreenAodEnabled ? superWallpaperConfig
                .lockToHomeLastFrameForFullAod() : homeLastFrameOfLocal;
        // The codec is released only when the target is the home last frame for the current AOD
        // mode. Any other target keeps the decoder alive.
        if (getTargetFrame() == homeLastFrameOfFullAod) {
            LogUtil.i(TAG, "release codec resource.");
            super.releaseOnSucceed();
        }
    }

    private SuperWallpaperConfig getSuperWallpaperConfig() {
        // Throws ClassCastException if the configuration is not a SuperWallpaperConfig.
        return (SuperWallpaperConfig) getWallpaperConfig();
    }

    @Override
    public void onSurfaceChanged(int orientation) {
        // Example: with 300 total frames and a 60-frame lock-to-home stage, the locked state seeks
        // to frame 240.
        int initState = initState();
        int seekToTargetFrame = totalFrameCount;
        if (initState == ScreenState.STATE_AOD) {
            // Screen off: still frame, seek to frame 0.
            seekToTargetFrame = 0;
        } else if (initState == ScreenState.STATE_LOCK) {
            // Keyguard locked: seek to the frame before the lock-to-home animation.
            seekToTargetFrame = totalFrameCount
                - getSuperWallpaperConfig().lockToHomeTotalFrame();
        } else if (initState == ScreenState.STATE_HOME) {
            // Unlocked: seek to the last frame.
            seekToTargetFrame = totalFrameCount;
        }
        LogUtil.i(TAG, "onSurfaceChanged, seekToTargetFrame = " + seekToTargetFrame + ", mIsShown = " + mIsShown);
        // Landscape is ignored only after the first show. The very first call seeks even in
        // landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && mIsShown) {
            LogUtil.i(TAG, "orientation is landscape, ignore onSurfaceChanged");
            return;
        }
        // Seek to the target frame while the surface changed.
        seekToTargetFrame(seekToTargetFrame);
        // Set only after a real seek; an ignored landscape change leaves it as it was.
        mIsShown = true;
    }

    /**
     * get current screen state
     *
     * @return current screen state
     */
    public int initState() {
        // A missing PowerManager counts as interactive.
        PowerManager powerManager = (PowerManager) GlobalContext.getContext()
            .getSystemService(Context.POWER_SERVICE);
        boolean isInteractive = true;
        if (null != powerManager && !powerManager.isInteractive()) {
            isInteractive = false;
        }

        boolean isLocked = false;
        KeyguardManager keyguardManager = (KeyguardManager) GlobalContext.getContext()
            .getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.isKeyguardLocked()) {
            isLocked = true;
        }

        // Screen off returns AOD whatever the keyguard state.
        if (!isInteractive) {
            return ScreenState.STATE_AOD;
        } else if (isLocked) {
            return ScreenState.STATE_LOCK;
        } else {
            return ScreenState.STATE_HOME;
        }
    }
}
