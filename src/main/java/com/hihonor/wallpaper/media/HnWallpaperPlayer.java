/*
 * Drives a video wallpaper by feeding samples from an extractor into a MediaCodec wrapper, either
 * playing frame by frame from a start index toward a target index or seeking straight to one fixed
 * frame. Work is scheduled as runnables on a main-looper Handler. Each runnable polls the
 * wrapper's queue of free input-buffer indexes, retries on a 20 ms delay while it is empty, and
 * restarts the codec after 50 empty polls. Subclasses supply frame-index stepping,
 * presentation-time updates and output-buffer release. The codec callback reports each decoded
 * buffer through updateSeekFrameStatus, which sets hasSeekSuccess once the target frame's
 * timestamp is reached and then releases the codec. stopAnimation removes every pending runnable
 * and sets isOnPause so that retry loops halt.
 */
package com.hihonor.wallpaper.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.superwallpaper.SuperWallpaperConfig;
import com.hihonor.wallpaper.utils.AodConfigurationUtils;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.FluencyDetectorUtils;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;
import com.hihonor.wallpaper.verticalinfold.VerticalInFoldWallpaperConfig;

import java.nio.ByteBuffer;

/**
 * Subclasses implement driveToNextAnimation, releaseOutputBuffer, updatePresentationTime and
 * handleCurrentFrameIndex. The base class owns the codec wrapper, the frame indexes and the
 * Handler-driven retry loops.
 */
public abstract class HnWallpaperPlayer {
    private static final String TAG = "HWPlayer";

    /**
     * Second to Millisecond
     */
    public static final int SECOND_TO_MILLISECOND = 1000;
    /**
     * Second to Microsecond
     */
    public static final long SECOND_TO_MICROSECOND = 1000000L;
    /**
     * Second to Nanosecond
     */
    public static final long SECOND_TO_NANOSECOND = 1000000000L;
    /**
     * frame timestamp: current frame pts and seek to frame pts + FRAME_TIMESTAMP_THRESHOLD;
     */
    public static final int FRAME_TIMESTAMP_THRESHOLD = 1000;
    /**
     * Value assigned to the retry counters whenever a retry cycle is reset.
     */
    private static final int INITIAL_ZERO_VALUE = 0;
    /**
     * Number of consecutive empty input-queue polls allowed before the codec is restarted; at 20
     * ms per poll this is about one second.
     */
    private static final int RETRY_NUM = 50;
    /**
     * Delay in milliseconds between polls of an empty input queue.
     */
    private static final int TWENTY_NUM = 20;
    private static final int FIVE_NUM = 20;
    /**
     * Number of exhausted seek retry cycles after which the seek loop stops the animation instead
     * of restarting the codec again.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Incremented each time startPlayAnimation posts playback; set back to 0 by a new seek, a new
     * playAnimation call, or a detected success.
     */
    public int seekTimesCount = 0;

    /**
     * Set to true at the start of every playAnimation call and every fixed-frame seek.
     */
    public boolean isFirstFrameIndex = true;

    /**
     * 当前帧索引
     */
    private volatile int mCurrentFrameIndex;

    /**
     * Frame the current playback or seek must reach; updateSeekFrameStatus compares decoded
     * timestamps against this frame's presentation time.
     */
    private volatile int targetFrameIndex;

    /**
     * 开始播放的帧索引
     */
    private volatile int mStartFrameIndex;

    /**
     * UI线程中操作
     */
    private final Handler mContinueHandler = new Handler(Looper.getMainLooper());
    /**
     * Null only after the no-argument constructor until initPlayer runs; most methods dereference
     * it without a check.
     */
    private HnMediaCodecWrapper mediaCodecWrapper;
    /**
     * Set true by stopAnimation and false when a play or seek loop is posted; every runnable
     * returns immediately while it is true.
     */
    public volatile boolean isOnPause;
    /**
     * Orientation last passed to onSurfaceChanged; the play runnable refuses to run unless it
     * equals 1.
     */
    private int mCurOrientation = 1;
    /**
     * Orientation last applied to the codec, used by isOrientationChanged to detect a change.
     */
    private int mPreOrientation = 1;
    private WallpaperConfig wallpaperConfig;

    /**
     * seek到目标帧时是否成功
     */
    private volatile boolean hasSeekSuccess = false;

    /**
     * 是否需要逆序播放
     */
    private boolean needReversedPlay = false;

    /**
     * Created once by initPlayAnimationRunnable and reused, so removeCallbacks can cancel any
     * earlier posting of it.
     */
    private Runnable mPlayAnimationRunnable;

    /**
     * Lazily created by startSeekToFrame; polls the input queue and extracts once while a
     * fixed-frame seek is in progress.
     */
    private Runnable mSeekToFrameRunnable;

    /**
     * Lazily created by seekToFixedFrame; positions the extractor, ensures the codec is running,
     * then hands off to the seek-poll runnable.
     */
    private Runnable mStartSeekRunnable;

    private IAnimationStateListener onAnimationEndListener;

    /**
     * 抽帧频率
     */
    private int frameStep = 1;

    /**
     * Count of consecutive empty-queue polls in the seek loop; reset to 0 when an input index
     * becomes available or a new seek begins.
     */
    private int staticCommandRetryTimes;

    /**
     * Count of consecutive empty-queue polls in the play loop; reset when a sample is extracted or
     * a restart is triggered.
     */
    private int dynamicCommandRetryTimes;

    /**
     * Serializes startMediaCodecIfNeeded, so two callers cannot both create or start the codec.
     */
    private final Object lock = new Object();

    /**
     * Counts seek retry cycles that ended in a codec restart. A new seek does not clear it; only a
     * successful extract does, so the limit of 3 spans restarts.
     */
    private int mRetryCount = 0;

    /**
     * 单帧耗时ns
     */
    public long perFrameNs;

    /**
     * 单帧耗时ms
     */
    public long perFrameMs;
    /**
     * Video metadata refreshed from the wrapper by getLatestFrameParams after every extractor
     * (re)initialisation.
     */
    public long videoDuration;
    public int videoFrameRate;
    public int totalFrameCount;
    public int extractStageTwoSeekFrameTimes;
    /**
     * Timestamp in microseconds of the most recent output buffer seen before the seek succeeded.
     */
    private volatile long curPTS;

    /**
     * Every constructor follows the same order. It creates the callback bound to this player, then
     * the wrapper, and copies the per-frame timings. It then refreshes the video metadata and
     * builds the play runnable, which must exist before playAnimation posts it.
     */
    public HnWallpaperPlayer(Surface surface, String videoPath, IAnimationStateListener onAnimationEndListener,
                             int wallpaperMode) {
        HnMediaCodecCallback mediaCodecCallback = new HnMediaCodecCallback(this);
        mediaCodecWrapper = new HnMediaCodecWrapper(surface, wallpaperMode, mediaCodecCallback, videoPath);
        this.onAnimationEndListener = onAnimationEndListener;
        perFrameNs = mediaCodecWrapper.getPerFrameNsValue();
        perFrameMs = mediaCodecWrapper.getPerFrameMsValue();
        getLatestFrameParams();
        initPlayAnimationRunnable();
    }

    /**
     * Resolves the video path from the themes directory by mode and the config's dark-mode
     * support.
     */
    public HnWallpaperPlayer(Surface surface, WallpaperConfig wallpaperConfig,
                             IAnimationStateListener onAnimationEndListener, int wallpaperMode) {
        HnMediaCodecCallback mediaCodecCallback = new HnMediaCodecCallback(this);
        this.wallpaperConfig = wallpaperConfig;
        mediaCodecWrapper = new HnMediaCodecWrapper(surface, wallpaperMode, mediaCodecCallback,
                WallpaperConfigurationUtils.getVideoPathFromThemesDir(wallpaperMode, wallpaperConfig.supportDarkMode()));
        this.onAnimationEndListener = onAnimationEndListener;
        perFrameNs = mediaCodecWrapper.getPerFrameNsValue();
        perFrameMs = mediaCodecWrapper.getPerFrameMsValue();
        getLatestFrameParams();
        initPlayAnimationRunnable();
    }

    /**
     * Full-screen AOD counts only when the caller's flag and AodConfigurationUtils both say so.
     * The config must be a SuperWallpaperConfig, otherwise the cast throws ClassCastException.
     */
    public HnWallpaperPlayer(Surface surface, WallpaperConfig wallpaperConfig,
                             IAnimationStateListener onAnimationEndListener, int wallpaperMode, boolean
                                     isSuperPaperInFullScreenAod) {
        HnMediaCodecCallback mediaCodecCallback = new HnMediaCodecCallback(this);
        this.wallpaperConfig = wallpaperConfig;
        boolean isInFullScreenAod =
                isSuperPaperInFullScreenAod && AodConfigurationUtils.isInFullScreenAodMode();
        mediaCodecWrapper = new HnMediaCodecWrapper(surface, wallpaperMode, mediaCodecCallback,
                WallpaperConfigurationUtils.getSuperPaperVideoPathFromThemesDir(wallpaperMode,
                        wallpaperConfig.supportDarkMode(), ((SuperWallpaperConfig) wallpaperConfig)
                                .isSupportFullScreenAod(), isInFullScreenAod));
        this.onAnimationEndListener = onAnimationEndListener;
        perFrameNs = mediaCodecWrapper.getPerFrameNsValue();
        perFrameMs = mediaCodecWrapper.getPerFrameMsValue();
        getLatestFrameParams();
        initPlayAnimationRunnable();
    }

    /**
     * Uses the outer themes directory path; isSuperPaper does not affect the result.
     */
    public HnWallpaperPlayer(Surface surface, boolean isSuperPaper, WallpaperConfig wallpaperConfig,
                             IAnimationStateListener onAnimationEndListener, int wallpaperMode) {
        HnMediaCodecCallback mediaCodecCallback = new HnMediaCodecCallback(this);
        this.wallpaperConfig = wallpaperConfig;
        String videoPath = WallpaperConfigurationUtils.getVideoPathFromOuterThemesDir(wallpaperMode,
                wallpaperConfig.supportDarkMode());
        mediaCodecWrapper = new HnMediaCodecWrapper(surface, wallpaperMode, mediaCodecCallback, videoPath);
        this.onAnimationEndListener = onAnimationEndListener;
        perFrameNs = mediaCodecWrapper.getPerFrameNsValue();
        perFrameMs = mediaCodecWrapper.getPerFrameMsValue();
        getLatestFrameParams();
        initPlayAnimationRunnable();
    }

    /**
     * Leaves the wrapper and play runnable unset; initPlayer must be called before any playback,
     * seek or reapply method.
     */
    public HnWallpaperPlayer() {
    }

    /**
     * Performs the same setup as the constructors for a player built with the no-argument
     * constructor, taking dark mode directly from the caller.
     */
    public void initPlayer(Surface surface, boolean darkMode, IAnimationStateListener onAnimationEndListener,
                           int wallpaperMode) {
        HnMediaCodecCallback mediaCodecCallback = new HnMediaCodecCallback(this);
        mediaCodecWrapper = new HnMediaCodecWrapper(surface, wallpaperMode, mediaCodecCallback,
                WallpaperConfigurationUtils.getVideoPathFromThemesDir(wallpaperMode, darkMode));
        this.onAnimationEndListener = onAnimationEndListener;
        perFrameNs = mediaCodecWrapper.getPerFrameNsValue();
        perFrameMs = mediaCodecWrapper.getPerFrameMsValue();
        getLatestFrameParams();
        initPlayAnimationRunnable();
    }

    /**
     * Builds the play runnable only once, so repeated initialisation keeps the same instance and
     * earlier removeCallbacks calls still match it. Each run checks its guards in order: format,
     * orientation, pause, success, then input availability. Only after all of them pass does it
     * extract one sample and let the subclass schedule the next step.
     */
    private void initPlayAnimationRunnable() {
        if (mPlayAnimationRunnable == null) {
            mPlayAnimationRunnable = () -> {
                MediaFormat format = mediaCodecWrapper.getMediaFormat();
                if (format == null) {
                    LogUtil.i(TAG, "media format is null");
                    return;
                }

                // A rotated video or any orientation other than 1 ends the loop silently, without
                // notifying the listener.
                if (mCurOrientation != 1 || format.getInteger(MediaFormat.KEY_ROTATION, 0) != 0) {
                    LogUtil.i(TAG,
                            "stop animation, mCurOrientation = " + mCurOrientation + ", mediaFormat = " + format
                                    .getInteger(MediaFormat.KEY_ROTATION, 0));
                    return;
                }
                if (isOnPause) {
                    LogUtil.i(TAG, "startPlayAnimation onpused");
                    return;
                }
                // Success is detected by the output callback. This run stops all runnables, clears
                // the counters and notifies the listener exactly once.
                if (hasSeekSuccess) {
                    LogUtil.i(TAG, "anim: seek to success");
                    stopAnimation();
                    seekTimesCount = 0;
                    onAnimationEnd();
                    extractStageTwoSeekFrameTimes = 0;
                    return;
                }

                // With no free input buffer, the runnable reposts itself every 20 ms. After 50
                // empty polls it restarts the codec and seeks straight to the target frame
                // instead.
                if (mediaCodecWrapper.getInputIndexQueue().isEmpty()) {
                    LogUtil.i(TAG, "input queue is empty: %d, %b", dynamicCommandRetryTimes, isOnPause);
                    if (isOnPause || dynamicCommandRetryTimes >= RETRY_NUM) {
                        seekToTargetFrameAfterReset();
                        dynamicCommandRetryTimes = INITIAL_ZERO_VALUE;
                        return;
                    }
                    dynamicCommandRetryTimes++;
                    postPlayAnimationRunnable(TWENTY_NUM);
                    return;
                }
                dynamicCommandRetryTimes = INITIAL_ZERO_VALUE;
                // A sample is queued before driveToNextAnimation, so the subclass sees the frame
                // index already advanced by handleCurrentFrameIndex.
                doExtract();
                driveToNextAnimation();
            };
        }
    }

    /**
     * 更新surface
     *
     * @param surfaceHolder surfaceHolder
     */
    public synchronized void updateSurface(SurfaceHolder surfaceHolder) {
        // Skipped when the wrapper has not been created yet.
        if (mediaCodecWrapper != null) {
            mediaCodecWrapper.updateSurface(surfaceHolder);
        }
    }

    /**
     * 重启媒体解码
     */
    public void restart() {
        mediaCodecWrapper.restart();
    }

    public WallpaperConfig getWallpaperConfig() {
        return wallpaperConfig;
    }

    /**
     * 动画播放开始的帧索引
     *
     * @return 返回开始动画的帧索引
     */
    public int getStartFrameIndex() {
        return mStartFrameIndex;
    }

    /**
     * 获取目标帧索引
     *
     * @return 返回目标帧索引
     */
    public int getTargetFrame() {
        return targetFrameIndex;
    }

    /**
     * 开始帧索引是否大于目标帧索引
     *
     * @return true-大于  false-不大于
     */
    public boolean isNeedReversedPlay() {
        return needReversedPlay;
    }

    public void setFrameStep(int step) {
        frameStep = step;
    }

    public int getFrameStep() {
        return frameStep;
    }

    /**
     * Stops playback before swapping the extractor's source, then restarts the codec and refreshes
     * frame metadata so later frame-time arithmetic uses the new video's rate.
     */
    public void reapplyWallpaper(WallpaperConfig wallpaperConfig, int wallpaperMode) {
        this.wallpaperConfig = wallpaperConfig;
        LogUtil.i(TAG, "reapplyWallpaper " + wallpaperConfig.toString());
        stopAnimation();
        mediaCodecWrapper.reInitMediaExtractor(wallpaperMode,
                WallpaperConfigurationUtils.getVideoPathFromThemesDir(wallpaperMode,
                        this.wallpaperConfig.supportDarkMode()));
        restart();
        getLatestFrameParams();
    }

    /**
     * The codec is restarted only when needRestart is true; metadata is refreshed in both cases.
     */
    public void reapplyWallpaper(String videoPath, int wallpaperMode, boolean needRestart) {
        stopAnimation();
        mediaCodecWrapper.reInitMediaExtractor(wallpaperMode, videoPath);
        if (needRestart) {
            restart();
        }
        getLatestFrameParams();
    }

    /**
     * Unlike the first overload, this neither stops the animation nor restarts the codec. The
     * config must be a VerticalInFoldWallpaperConfig for the log cast to succeed.
     */
    public void reapplyWallpaper(boolean isSuperPaper, WallpaperConfig wallpaperConfig, int wallpaperMode) {
        this.wallpaperConfig = wallpaperConfig;
        LogUtil.i(TAG, "reapplyWallpaper " + ((VerticalInFoldWallpaperConfig) wallpaperConfig).toString());
        mediaCodecWrapper.reInitMediaExtractor(wallpaperMode,
                WallpaperConfigurationUtils.getVideoPathFromOuterThemesDir(wallpaperMode,
                        this.wallpaperConfig.supportDarkMode()));
        getLatestFrameParams();
    }

    /**
     * 重新应用超级壁纸
     *
     * @param wallpaperConfig        WallpaperConfig
     * @param wallpaperMode          壁纸模式
     * @param isSuperPaperInFullScreenAod 是否处于全面屏Aod
     */
    public void reapplyWallpaper(WallpaperConfig wallpaperConfig, int wallpaperMode,
                                 boolean isSuperPaperInFullScreenAod) {
        // Swaps the extractor source without stopping playback or restarting the codec; the config
        // must be a SuperWallpaperConfig.
        this.wallpaperConfig = wallpaperConfig;
        LogUtil.i(TAG, "reapplyWallpaper " + ((SuperWallpaperConfig) wallpaperConfig).toString());
        mediaCodecWrapper.reInitMediaExtractor(wallpaperMode,
                WallpaperConfigurationUtils.getSuperPaperVideoPathFromThemesDir(wallpaperMode,
                        this.wallpaperConfig.supportDarkMode(),
                        ((SuperWallpaperConfig) wallpaperConfig).isSupportFullScreenAod(),
                        verifyIsInFullScreenAod(isSuperPaperInFullScreenAod)));
        getLatestFrameParams();
    }

    /**
     * Full-screen AOD applies only when both the caller's flag and the system AOD mode are true.
     */
    private boolean verifyIsInFullScreenAod(boolean isSuperPaperInFullScreenAod) {
        return isSuperPaperInFullScreenAod && AodConfigurationUtils.isInFullScreenAodMode();
    }

    /**
     * Does nothing when no config was stored, which is the case after the videoPath constructor or
     * initPlayer.
     */
    public void onUiModeChanged(int wallpaperMode) {
        if (wallpaperConfig != null) {
            LogUtil.i(TAG, "onUiModeChanged: " + wallpaperConfig.toString());
            stopAnimation();
            mediaCodecWrapper.reInitMediaExtractor(wallpaperMode,
                    WallpaperConfigurationUtils.getVideoPathFromThemesDir(wallpaperMode,
                            wallpaperConfig.supportDarkMode()));
            getLatestFrameParams();
        }
    }

    /**
     * A null config is logged and ignored; any other config must be a SuperWallpaperConfig.
     */
    public void onUiModeChanged(WallpaperConfig config, boolean isSuperPaperInFullScreenAod,
                                int wallpaperMode) {
        if (config == null) {
            LogUtil.e(TAG, "config is null");
            return;
        }
        LogUtil.i(TAG, "onUiModeChanged: isInFullScreenAod: " + isSuperPaperInFullScreenAod + ", "
                + ((SuperWallpaperConfig) config).toString());
        stopAnimation();
        reInitMediaExtractor(isSuperPaperInFullScreenAod, wallpaperMode, (SuperWallpaperConfig) config);
    }

    public void onAodModeChanged(WallpaperConfig config, boolean isSuperPaperInFullScreenAod,
                                 int wallpaperMode) {
        if (config == null) {
            LogUtil.e(TAG, "config is null");
            return;
        }
        LogUtil.i(TAG, "onAodModeChanged: isInFullScreenAod: " + isSuperPaperInFullScreenAod + ", "
                + ((SuperWallpaperConfig) config).toString());
        stopAnimation();
        reInitMediaExtractor(isSuperPaperInFullScreenAod, wallpaperMode, (SuperWallpaperConfig) config);
    }

    /**
     * Dark mode is read from the stored wallpaperConfig field, while full-screen AOD support comes
     * from the config argument; the stored field must therefore be non-null.
     */
    private void reInitMediaExtractor(boolean isSuperPaperInFullScreenAod, int wallpaperMode,
                                      SuperWallpaperConfig config) {
        if (mediaCodecWrapper != null) {
            mediaCodecWrapper.reInitMediaExtractor(wallpaperMode,
                    WallpaperConfigurationUtils.getSuperPaperVideoPathFromThemesDir(wallpaperMode,
                            wallpaperConfig.supportDarkMode(),
                            config.isSupportFullScreenAod(), verifyIsInFullScreenAod(isSuperPaperInFullScreenAod)));
            getLatestFrameParams();
        }
    }

    /**
     * 获取最新的视频帧参数信息。
     */
    private void getLatestFrameParams() {
        // The wrapper supplies all five values; per-frame timings are re-read here so they follow
        // the current video.
        videoFrameRate = mediaCodecWrapper.getVideoFrameRate();
        videoDuration = mediaCodecWrapper.getVideoDuration();
        totalFrameCount = mediaCodecWrapper.getVideoTotalFrameCount();
        perFrameNs = mediaCodecWrapper.getPerFrameNsValue();
        perFrameMs = mediaCodecWrapper.getPerFrameMsValue();
        LogUtil.i(TAG, "videoDuration: %d, %d, %d, %d, %d", videoDuration, videoFrameRate, totalFrameCount, perFrameNs,
                perFrameMs);
    }

    /**
     * 播放器销毁事件，释放资源
     */
    public void destroy() {
        // Order matters: runnables are cancelled first so none touch the codec after destroy. Then
        // the listener is notified, fluency detection is cancelled, the wrapper is destroyed, and
        // finally false is passed to promoteThreadsPriority.
        LogUtil.i(TAG, "destroy");
        stopAnimation();
        onAnimationEnd();
        FluencyDetectorUtils.getInstance().cancelDetect();
        mediaCodecWrapper.destroy();
        CommonUtils.promoteThreadsPriority(false);
    }

    public abstract void driveToNextAnimation();

    /**
     * Clamps the target to totalFrameCount, so with 120 frames a request for 200 seeks to frame
     * 120. A negative target is stored as the current index but no seek is started.
     */
    public void seekToTargetFrame(int targetFrame) {
        LogUtil.i(TAG, "seek to TargetFrame = %d", targetFrame);
        if (targetFrame > totalFrameCount) {
            LogUtil.i(TAG, "target frame is bigger than totalFrame: %d", totalFrameCount);
            targetFrame = totalFrameCount;
        }
        mCurrentFrameIndex = targetFrame;
        if (mCurrentFrameIndex < 0) {
            return;
        }
        seekToFixedFrame(mCurrentFrameIndex);
    }

    /**
     * Resets all seek state before posting, so success or retry counts from an earlier seek cannot
     * end this one early. Removing pending callbacks before posting keeps at most one start-seek
     * run queued. Fluency detection is disabled for fixed-frame seeks.
     */
    private void seekToFixedFrame(final int targetFrame) {
        LogUtil.i(TAG, "seek to frame index = %d", targetFrame);
        hasSeekSuccess = false;
        needReversedPlay = false;
        staticCommandRetryTimes = INITIAL_ZERO_VALUE;
        seekTimesCount = 0;
        isFirstFrameIndex = true;
        targetFrameIndex = targetFrame;
        FluencyDetectorUtils.getInstance().isNeedDetect(false);
        if (mStartSeekRunnable == null) {
            // The lambda reads fields when it runs rather than capturing the argument, so a later
            // seek before it runs changes what it seeks to.
            mStartSeekRunnable = () -> {
                seekToFrameByPresentationTime();
                LogUtil.i(TAG, "seek to frame: %d", targetFrameIndex);
                startMediaCodecIfNeeded();
                startSeekToFrame();
            };
        }
        mContinueHandler.removeCallbacks(mStartSeekRunnable);
        mContinueHandler.post(mStartSeekRunnable);
    }

    private void startSeekToFrame() {
        if (mSeekToFrameRunnable == null) {
            // Unlike the play runnable, this one extracts a single sample and does not repost
            // itself; further progress depends on the codec callback. It reposts only while
            // waiting for an input buffer.
            mSeekToFrameRunnable = () -> {
                if (isOnPause) {
                    LogUtil.i(TAG, "startSeekToFrame onpaused");
                    return;
                }
                if (hasSeekSuccess) {
                    LogUtil.i(TAG, "seek to frame success");
                    seekTimesCount = 0;
                    onAnimationEnd();
                    return;
                }
                if (mediaCodecWrapper.getInputIndexQueue().isEmpty()) {
                    LogUtil.i(TAG, "seek to frame: queue is empty: %d", staticCommandRetryTimes);
                    // After 50 empty polls a retry cycle ends. The third exhausted cycle stops
                    // everything instead of restarting again, without notifying the listener.
                    if (isOnPause || staticCommandRetryTimes >= RETRY_NUM) {
                        mRetryCount++;
                        if (mRetryCount >= MAX_RETRY_COUNT) {
                            LogUtil.i(TAG, "force exit");
                            stopAnimation();
                            return;
                        }
                        seekToTargetFrameAfterReset();
                        staticCommandRetryTimes = INITIAL_ZERO_VALUE;
                        return;
                    }
                    staticCommandRetryTimes++;
                    mContinueHandler.postDelayed(mSeekToFrameRunnable, TWENTY_NUM);
                    return;
                }
                mRetryCount = 0;
                staticCommandRetryTimes = INITIAL_ZERO_VALUE;
                LogUtil.i(TAG, "seek to frame continue %d", targetFrameIndex);
                doExtract();
            };
        }
        // Clears the pause flag before posting, otherwise the runnable would exit on its first
        // check after a preceding stopAnimation.
        isOnPause = false;
        mContinueHandler.removeCallbacks(mSeekToFrameRunnable);
        mContinueHandler.post(mSeekToFrameRunnable);
    }

    /**
     * 开始播放动画
     *
     * @param startFrame  开始帧
     * @param targetFrame 目标帧
     */
    public void playAnimation(int startFrame, int targetFrame) {
        // Reversal is decided after clamping: start 90 and target 30 play backward, while start 30
        // and target 90 play forward. The codec is started before the first post so that input
        // indexes can arrive.
        hasSeekSuccess = false;
        isFirstFrameIndex = true;
        if (targetFrame > totalFrameCount) {
            LogUtil.i(TAG, "target frame is bigger than totalFrameCount: %d", totalFrameCount);
            targetFrame = totalFrameCount;
        }
        needReversedPlay = (startFrame - targetFrame) > 0;
        dynamicCommandRetryTimes = INITIAL_ZERO_VALUE;

        seekTimesCount = 0;
        mStartFrameIndex = startFrame;
        targetFrameIndex = targetFrame;
        mCurrentFrameIndex = startFrame;
        startMediaCodecIfNeeded();
        setFluencyDetect();
        startPlayAnimation();
    }

    /**
     * Equal start and target means a single fixed frame is shown, so fluency is not measured for
     * it.
     */
    private void setFluencyDetect() {
        // 如果需要动画播放到固定某一帧，此帧播放过程不需要检测流畅度
        if (targetFrameIndex == mCurrentFrameIndex) {
            LogUtil.i(TAG, "the fixed frame is played without fluency detection");
            FluencyDetectorUtils.getInstance().isNeedDetect(false);
        } else {
            FluencyDetectorUtils.getInstance().isNeedDetect(true);
        }
    }

    private void startPlayAnimation() {
        LogUtil.i(TAG, "isReverse = %b, curF = %d, toF = %d", needReversedPlay, mCurrentFrameIndex, targetFrameIndex);
        // Removes any pending run first, so repeated playAnimation calls never leave two play
        // loops on the Handler.
        mContinueHandler.removeCallbacks(mPlayAnimationRunnable);
        isOnPause = false;
        postPlayAnimationRunnable(0L);
        seekTimesCount++;
    }

    /**
     * 释放codec中OutputBuffer
     *
     * @param codec       codec
     * @param index       OutputBuffer对应的下标
     */
    public abstract void releaseOutputBuffer(MediaCodec codec, int index);

    /**
     * Update presentation time for codecType.
     *
     * @param needReversedPlay Whether playing animation backward
     */
    public abstract void updatePresentationTime(boolean needReversedPlay);

    /**
     * Handle current frame index for codecType.
     */
    public abstract void handleCurrentFrameIndex();

    /**
     * Release OutputBuffer.
     *
     * @param codec       codec
     * @param index       OutputBuffer index
     * @param renderTime render time
     */
    public final void releaseOutputBuffer(MediaCodec codec, int index, long renderTime) {
        // Once the target frame has been decoded, later buffers are released without rendering, so
        // the display stays on the target frame.
        if (hasSeekSuccess) {
            LogUtil.i(TAG, "releaseOutputBuffer: render false");
            mediaCodecWrapper.releaseOutputBuffer(codec, index, false);
        } else {
            mediaCodecWrapper.releaseOutputBuffer(codec, index, renderTime);
        }
    }

    public final void releaseOutputBuffer(final MediaCodec codec, final int index, final boolean render) {
        mediaCodecWrapper.releaseOutputBuffer(codec, index, render);
    }

    /**
     * Posts the shared play runnable; initPlayAnimationRunnable must have run first, or a null
     * runnable is posted.
     */
    public void postPlayAnimationRunnable(long delay) {
        mContinueHandler.postDelayed(mPlayAnimationRunnable, delay);
    }

    /**
     * Recovery when input buffers stop arriving: the codec is restarted and a fixed-frame seek to
     * the pending target follows. A negative target aborts the recovery.
     */
    private void seekToTargetFrameAfterReset() {
        int targetFrame = targetFrameIndex;
        LogUtil.i(TAG, "retry fail, need to reset, targetFrame = " + targetFrame);
        if (targetFrame < 0) {
            return;
        }
        mediaCodecWrapper.restart();
        mCurrentFrameIndex = targetFrame;
        LogUtil.i(TAG, "prepare to seek to targetFrame, mCurrentFrame = " + mCurrentFrameIndex);
        seekToFixedFrame(targetFrame);
    }

    private void doExtract() {
        // Checked again here because callers may reach this method without their own queue check.
        if (mediaCodecWrapper.getInputIndexQueue().isEmpty()) {
            return;
        }
        Trace.beginSection("doExtract");
        // The index is consumed even if the buffer is null or the stream has ended, so that input
        // buffer is never queued back to the codec.
        int index = mediaCodecWrapper.getInputIndexQueue().removeFirst();
        ByteBuffer buffer = mediaCodecWrapper.getInputBuffer(index);
        if (buffer != null) {
            int sampleCount = mediaCodecWrapper.readSampleData(buffer, 0);
            // A negative count means the extractor has no more samples. Nothing is queued, and the
            // index-update and time-update steps are skipped.
            if (sampleCount < 0) {
                // 表示文件末尾
                LogUtil.e(TAG, "doExtract: the video is end");
            } else {
                doExtractWithSampleAvailable(sampleCount, index);
            }
        }
        Trace.endSection();
    }

    /**
     * Queue first, then let the subclass update the frame index, then the presentation time, with
     * reverse playback passed through.
     */
    private void doExtractWithSampleAvailable(int sampleCount, int index) {
        queueInputBuffer(sampleCount, index);
        handleCurrentFrameIndex();
        updatePresentationTime(needReversedPlay);
    }

    private void queueInputBuffer(int sampleCount, int index) {
        Trace.beginSection("queueInputBuffer");
        mediaCodecWrapper.queueInputBuffer(sampleCount, index);
        Trace.endSection();
    }

    /**
     * Seeks to the given timestamp using the given seek mode.
     *
     * @param sampleTime present time.
     * @param mode       seek mode.
     */
    public void seekTo(long sampleTime, int mode) {
        mediaCodecWrapper.seekTo(sampleTime, mode);
    }

    public void seekToFrameByPresentationTime() {
        // SEEK_TO_CLOSEST_SYNC may land on a sync frame before or after the requested time. That
        // is why success is judged later from decoded timestamps rather than from this seek.
        long pts = getPresentationTime(mCurrentFrameIndex, getVideoFrameRate());
        LogUtil.i(TAG, "s curF = %d, pts = %d", mCurrentFrameIndex, pts);
        Trace.beginSection("seekToFrameByPresentationTime");
        seekTo(pts, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        Trace.endSection();
    }

    public void advance() {
        // The computed pts is used only for the log line; advance itself just steps the extractor.
        long pts = getPresentationTime(mCurrentFrameIndex, getVideoFrameRate());
        LogUtil.i(TAG, "a curF = %d, pts = %d", mCurrentFrameIndex, pts);
        Trace.beginSection("advance");
        boolean success = mediaCodecWrapper.advance();
        Trace.endSection();
        LogUtil.i(TAG, "advance success. " + success);
    }

    /**
     * Cancels all three runnables and sets isOnPause, so a run already executing stops at its next
     * pause check. It also clears needReversedPlay.
     */
    public void stopAnimation() {
        LogUtil.i(TAG, "stop anim");
        if (mPlayAnimationRunnable != null) {
            mContinueHandler.removeCallbacks(mPlayAnimationRunnable);
        }
        if (mSeekToFrameRunnable != null) {
            mContinueHandler.removeCallbacks(mSeekToFrameRunnable);
        }
        if (mStartSeekRunnable != null) {
            mContinueHandler.removeCallbacks(mStartSeekRunnable);
        }
        isOnPause = true;
        needReversedPlay = false;
    }

    /**
     * reset current frame index
     */
    public void resetCurFrameIndex() {
        LogUtil.i(TAG, "resetCurFrameIndex");
        // Only the extractor position and index are reset; the codec and the target frame are left
        // untouched.
        mCurrentFrameIndex = 0;
        int nextExtractPosition = 0;
        seekTo(nextExtractPosition, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
    }

    /**
     * 播放动画结束事件回调
     */
    public void onAnimationEnd() {
        // Each listener callback is skipped when no listener was supplied.
        if (onAnimationEndListener != null) {
            onAnimationEndListener.onAnimationEnd();
        }
    }

    /**
     * Animation playback failed.
     *
     * @param fileType file type.
     * @param filePath file path.
     */
    public void onAnimationFailed(String fileType, String filePath) {
        if (onAnimationEndListener != null) {
            onAnimationEndListener.onAnimationFailed(fileType + filePath);
        }
    }

    /**
     * Media first frame is ready.
     */
    public void onMediaFirsFrameReady() {
        if (onAnimationEndListener != null) {
            onAnimationEndListener.onMediaFirsFrameReady();
        }
    }

    /**
     * 获取当前播放的帧索引
     *
     * @return currentFrameIndex
     */
    public int getCurrentFrame() {
        return mCurrentFrameIndex;
    }

    public void setCurrentFrame(int currentFrame) {
        mCurrentFrameIndex = currentFrame;
    }

    public boolean hasSeekFrameSuccess() {
        return hasSeekSuccess;
    }

    public synchronized void setHasSeekSuccess(boolean isSeekSuccess) {
        LogUtil.i(TAG, "setSeekSuccess " + isSeekSuccess);
        hasSeekSuccess = isSeekSuccess;
    }

    /**
     * 横屏竖屏切换，修改mCurOrientation的值
     *
     * @param orientation 屏幕显示方向
     */
    public void onSurfaceChanged(int orientation) {
        // Resets or creates the codec around the orientation update so it restarts cleanly with
        // the new surface configuration. mPreOrientation is updated before the codec starts, so
        // isOrientationChanged compares against the orientation just applied.
        LogUtil.i(TAG, "onSurfaceChanged, curOrientation =  " + mCurOrientation + ", preOrientation = " + mPreOrientation);
        mCurOrientation = orientation;
        stopAnimation();
        if (mediaCodecWrapper.getMediaCodec() == null) {
            mediaCodecWrapper.createMediaCodec();
        } else {
            mediaCodecWrapper.reset();
        }
        mediaCodecWrapper.onSurfaceChanged(orientation);
        mPreOrientation = mCurOrientation;
        mediaCodecWrapper.startMediaCodec();
    }

    public boolean isOrientationChanged(int orientation) {
        LogUtil.i(TAG, "isOrientationChanged, mPreOrientation = %d, orientation  = %d ", mPreOrientation, orientation);
        return mPreOrientation != orientation;
    }

    /**
     * Releases the codec as soon as the target frame is reached and then tells the listener; the
     * listener must be non-null or this throws NullPointerException.
     */
    public synchronized void releaseOnSucceed() {
        LogUtil.i(TAG, "release codec resource.");
        mediaCodecWrapper.releaseMediaCodec();
        onAnimationEndListener.onMediaRelease();
    }

    public void startMediaCodecIfNeeded() {
        // With no codec, one is created and started, and the method returns without calling
        // onMediaReadyPrepare. Otherwise the wrapper's state code selects start, startMediaCodec,
        // re-creation or a restart. Any other code leaves the codec unchanged, and the listener is
        // notified in every such case.
        synchronized (lock) {
            if (mediaCodecWrapper.getMediaCodec() == null) {
                mediaCodecWrapper.createAndStartMediaCodec();
                return;
            }
            int state = mediaCodecWrapper.getCodecState();
            LogUtil.i(TAG, "startMediaCodecIfNeeded : %d", state);
            switch (state) {
                case 2:
                    mediaCodecWrapper.start();
                    break;
                case 0:
                    mediaCodecWrapper.startMediaCodec();
                    break;
                case 5:
                    mediaCodecWrapper.createAndStartMediaCodec();
                    break;
                case 6:
                    restart();
                    break;
                default:
                    break;
            }
            onAnimationEndListener.onMediaReadyPrepare();
        }
    }

    public void flushMediaCodec() {
        int state = mediaCodecWrapper.getCodecState();
        LogUtil.i(TAG, "flushMediaCodec : %d", state);
        // Flushes only when the wrapper reports state code 3; any other state is left alone.
        if (state == 3) {
            mediaCodecWrapper.flush();
        }
    }

    /**
     * Called from the codec callback with a free input-buffer index; the play and seek loops
     * consume these in order.
     */
    public void addIntoInputIndexQueue(int index) {
        if (mediaCodecWrapper != null) {
            mediaCodecWrapper.addIntoInputIndexQueue(index);
        }
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public int getTotalFrameCount() {
        return totalFrameCount;
    }

    /**
     * update seek frame status.
     *
     * @param bufferInfo buffer info.
     * @param outputBufferIndex output buffer index.
     */
    public void updateSeekFrameStatus(MediaCodec.BufferInfo bufferInfo, int outputBufferIndex) {
        // Returns early once success is set, so the codec is released only once per seek.
        if (hasSeekSuccess) {
            LogUtil.i(TAG, "updateSeekFrameStatus Successfully");
            return;
        }
        long pts = bufferInfo.presentationTimeUs;
        long toPts = getPresentationTime(targetFrameIndex, getVideoFrameRate());
        curPTS = pts;
        LogUtil.i(TAG, "opb: %d, pts = %d, to pts = %d", outputBufferIndex, pts, toPts);
        // Success needs both the frame index to have reached the target and the decoded pts to be
        // within 1000 us of the target pts. For example, at 30 fps target frame 60 gives 1999980
        // us, so a decoded pts of 2000000 (difference 20) succeeds.
        if (mCurrentFrameIndex == targetFrameIndex && !hasSeekSuccess) {
            if (absValueSmallerOne(pts, toPts)) {
                hasSeekSuccess = true;
                LogUtil.i(TAG, "opb: seek to success! curF = %d", mCurrentFrameIndex);
                releaseOnSucceed();
            } else {
                LogUtil.i(TAG, "opb: seek not success and continue! pts = %d", toPts);
            }
        }
    }

    public long getCurPTS() {
        return curPTS;
    }

    /**
     * Microseconds per frame use integer division, for example 1000000 / 30 = 33333, so frame 60
     * maps to 1999980 us. frameRate must be non-zero, or the division throws ArithmeticException.
     */
    private long getPresentationTime(int framIndex, int frameRate) {
        return framIndex * (1000_000L / frameRate); // us
    }

    /**
     * Inclusive comparison: a difference of exactly 1000 us still counts as the target frame.
     */
    private boolean absValueSmallerOne(long pts, long toPts) {
        return Math.abs(pts - toPts) <= FRAME_TIMESTAMP_THRESHOLD;
    }

    /**
     * get codec status.
     *
     * @return status
     */
    public int getCodecStatus() {
        return mediaCodecWrapper.getCodecState();
    }

    public HnMediaCodecWrapper getMediaCodecWrapper() {
        return mediaCodecWrapper;
    }
}
