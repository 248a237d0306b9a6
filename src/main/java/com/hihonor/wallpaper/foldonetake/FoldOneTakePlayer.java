/*
 * HnWallpaperPlayer subclass that steps frames toward a target for fold and unfold animations and
 * paces hardware-decoded output buffers by timestamp. Codec release is deferred: releaseOnSucceed
 * posts a message 2000 ms ahead on the UI looper, cancelRelease removes it, and when it fires the
 * base release runs only if a seek succeeded and the screen is not off. Frame pacing uses the base
 * per-frame interval unless setPlayFrameRate supplied rates for both small and big screens.
 */
package com.hihonor.wallpaper.foldonetake;

import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.media.HnWallpaperPlayer;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

public class FoldOneTakePlayer extends HnWallpaperPlayer {

    private static final String TAG = "FoldOneTakePlayer";

    private static final int INITAL_ZERO_VALUE = 0;

    protected static final int MEDIA_RELEASE_DELAY_TIME = 2000;
    private static final int MESSAGE_RELEASE_MEDIA_CODEC = 1;

    /**
     * Volatile so the handler on the UI looper sees the latest value from setScreenOff.
     */
    private volatile boolean isScreenOff = false;

    private boolean supportFourSeagmentAnimation = false;

    /**
     * Count of frames rendered since the first frame; multiplied by the frame period to get each
     * buffer's render time.
     */
    private int renderFrameCount = 0;
    /**
     * Render time of the first frame in System.nanoTime units; every later fire time is offset
     * from it.
     */
    private long startReleaseTimeNs = 0L;

    private int lastFixedFrame = INITAL_ZERO_VALUE;
    private Handler mHandler;
    private static final int FPS_INVALID = -1;

    // 默认值设为-1，即“使用全局设置”，不为-1则给出具体值
    private int smallPlayFrameRate = FPS_INVALID;
    private int bigPlayFrameRate = FPS_INVALID;

    public FoldOneTakePlayer(Surface surface, WallpaperConfig config,
                     IAnimationStateListener listener, int type) {
        super(surface, config, listener, type );
        initHandler();
    }

    public long convertFrameToPresentationTime(int frameIndex) {
        // Result is in microseconds; e.g. frame 30 at 30 fps gives 1,000,000. The long literal
        // keeps the product from overflowing int.
        return frameIndex * 1000000L / videoFrameRate;
    }

    private static final int ONE_NUM = 1;

    private void initHandler() {
        mHandler = new Handler(GlobalContext.getUIHandler().getLooper(), msg -> {
            boolean seekFrameSuccessfully = hasSeekFrameSuccess();
            LogUtil.i(TAG, "release mediaCodec msg: %b, %b", seekFrameSuccessfully, isScreenOff);
            if (msg.what == MESSAGE_RELEASE_MEDIA_CODEC && seekFrameSuccessfully && !isScreenOff) {
                // Calls the base release directly; calling the override here would only repost the
                // message.
                super.releaseOnSucceed();
                CommonUtils.promoteThreadsPriority(false);
            }
            return true;
        });
    }

    public void cancelRelease() {
        LogUtil.i(TAG, "cancelRelease:");
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_RELEASE_MEDIA_CODEC);
        }
    }

    @Override
    public synchronized void releaseOnSucceed() {
        LogUtil.i(TAG, "releaseOnSucceed send MSG after " + MEDIA_RELEASE_DELAY_TIME + "ms execute ");
        // Removing first means repeated calls restart the 2000 ms delay and leave at most one
        // pending message.
        mHandler.removeMessages(MESSAGE_RELEASE_MEDIA_CODEC);
        mHandler.sendEmptyMessageDelayed(MESSAGE_RELEASE_MEDIA_CODEC, MEDIA_RELEASE_DELAY_TIME);
    }

    @Override
    public void driveToNextAnimation() {
        // Posts only while the count is at most 1; starting from 0, two calls post and a third
        // does nothing until the count drops.
        if (seekTimesCount <= ONE_NUM) {
            LogUtil.i(TAG, "seekTimesCount " + seekTimesCount);
            postPlayAnimationRunnable(0L);
            seekTimesCount ++;
        }
    }

    @Override
    public void handleCurrentFrameIndex() {
        int currentFrame = getCurrentFrame();
        int targetFrame = getTargetFrame();
        boolean isReversePlay = isNeedReversedPlay();
        LogUtil.i(TAG, "handleCurrentFrameIndex %d %d %b", currentFrame, targetFrame, isReversePlay);
        // Already on target, so the frame index stays put.
        if (currentFrame == targetFrame) {
            return;
        }
        int interval = getInterval(currentFrame, targetFrame);
        if (isReversePlay) {
            // Direction comes from isNeedReversedPlay, not from the sign of the gap; e.g. current
            // 20, target 40, step 4 forward gives 24.
            setCurrentFrame(currentFrame - interval);
        }else {
            setCurrentFrame(currentFrame + interval);
        }
    }

    private  int getInterval(int currentFrame, int targetFrame) {
        int defaultInterval = getFrameStep();
        int interval = Math.abs(currentFrame - targetFrame);
        // Read from the config on each call, so a config change takes effect on the next step.
        lastFixedFrame = getFoldWallpaperConfig().getLastFixedFrame();
        // The step drops to 1 once the gap is smaller than the frame step, so the target is not
        // overshot, and also once the gap is at most a nonzero lastFixedFrame. Example: step 4,
        // lastFixedFrame 10: a gap of 8 gives 1, a gap of 12 gives 4.
        if (interval < defaultInterval || (lastFixedFrame != INITAL_ZERO_VALUE && interval <= lastFixedFrame)) {
            defaultInterval = 1;
        }
        LogUtil.i(TAG, "getInterval: %d %d %d", defaultInterval, interval, lastFixedFrame);
        return defaultInterval;
    }

    private FoldOneTakeConfig getFoldWallpaperConfig() {
        return (FoldOneTakeConfig) getWallpaperConfig();
    }

    public void setSupportFourSeagmentAnimation(boolean supportFourSeagmentAnimation) {
        this.supportFourSeagmentAnimation = supportFourSeagmentAnimation;
    }

    public synchronized void setPlayFrameRate(int smallFps, int bigFps) {
        this.smallPlayFrameRate = smallFps;
        this.bigPlayFrameRate = bigFps;
        LogUtil.i(TAG, "setPlayFrameRate: %d %d", smallFps, bigFps);
    }

    @Override
    public void updatePresentationTime(boolean isUnFold) {
        int currentFrameIndex = getCurrentFrame();
        if (isUnFold) {
            // 展开动画
            if (currentFrameIndex >= 0) {
                // Unfolding with a valid frame index seeks to that frame's presentation time.
                seekToFrameByPresentationTime();
            } else {
                // A negative index restarts the animation from frame 0 at time 0.
                setCurrentFrame(0);
                seekTo(0L, 2);
            }
        } else {
            // 折叠动画
            boolean isSmallScreen = CommonUtils.isSmallScreen();
            // Folding onto the small screen with four-segment support steps ahead with advance
            // instead of seeking.
            if (isSmallScreen && supportFourSeagmentAnimation) {
                advance();
            } else {
                seekToFrameByPresentationTime();
            }
        }
    }

    //  硬解时使用
    @Override
    public synchronized void releaseOutputBuffer(MediaCodec codec, int index) {

        //   第一帧 & 完成seekTo之前 硬解时使用
        if (hasSeekFrameSuccess() || isOnPause) {
            // After a successful seek, or while paused, buffers go to the three-argument release
            // with false instead of the timed render path.
            LogUtil.i(TAG, "releaseOutputBuffer Successfully");
            releaseOutputBuffer(codec, index, false);
        } else {

            //  首次判断是否为第一帧：  硬解时使用
            if (isFirstFrameIndex) {
                // The first frame resets the pacing base: the count becomes 1 and the frame is
                // scheduled one base frame period from now, with zero delay passed on.
                isFirstFrameIndex = false;
                renderFrameCount = 1;
                startReleaseTimeNs = System.nanoTime() + perFrameNs;
                LogUtil.i(TAG, "start to release buffer immediately." + startReleaseTimeNs);
                renderOutputBuffer(codec, index, startReleaseTimeNs, 0);
                onMediaFirsFrameReady();
                return;
            }

            long fireTime = 0L;
            // If either rate is still -1, pacing uses the base perFrameNs; otherwise the rate for
            // the current screen size applies. E.g. rate 60 gives 1e9/60 = 16,666,666 ns after
            // integer division, so frame 3 fires 49,999,998 ns after the start.
            if (smallPlayFrameRate == FPS_INVALID || bigPlayFrameRate == FPS_INVALID) {
                fireTime = startReleaseTimeNs + (perFrameNs * renderFrameCount);
            } else {
                fireTime = (CommonUtils.isSmallScreen())?
                        startReleaseTimeNs + (1000000000L / smallPlayFrameRate * renderFrameCount) :
                        startReleaseTimeNs + (1000000000L / bigPlayFrameRate * renderFrameCount);
            }

            // Nanoseconds until the fire time; negative when the buffer is already late.
            long diff = fireTime - System.nanoTime();

            LogUtil.i(TAG, renderFrameCount + ", diff = " + (diff / 1000000L));
            renderOutputBuffer(codec, index, fireTime, diff);
            // Incremented after rendering so the next buffer is scheduled one period later.
            renderFrameCount++;
        }
    }

    private void renderOutputBuffer(MediaCodec codec, int index, long fireTime, long diff) {
        releaseOutputBuffer(codec, index, fireTime);

        // The temporary decrement tests whether the count was at most 1. If so, the next step is
        // posted at once; otherwise it waits diff converted to milliseconds. E.g. count 2 waits,
        // count 1 does not. The count is restored afterwards.
        seekTimesCount--;
        if (seekTimesCount < 1) {
            postPlayAnimationRunnable(0);
        }else {
            postPlayAnimationRunnable(diff / 1000000);
        }
        seekTimesCount++;
    }

    public void setScreenOff(boolean screenOff) {
        // Read by the release handler, which skips the codec release while the screen is off.
        isScreenOff = screenOff;
    }
}
