/*
 * Specialises the base media player for fold-driven playback: the current frame index moves step
 * by step toward a target, and timed output buffers are scheduled on a fixed clock anchored at the
 * first rendered frame. A release request posts a handler message on the UI looper that fires 2 s
 * later. That message releases through the base class only if seeking succeeded, the screen is on
 * and the target lies in the clip's last 10 frames.
 */
package com.hihonor.wallpaper.folddynamic;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Handler;
import android.view.Surface;

import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.media.HnWallpaperPlayer;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

public class FoldableDynamicWallpaperPlayer extends HnWallpaperPlayer {

    private static final String TAG = "FoldDynamicPlayer";

    private static final int MESSAGE_RELEASE_MEDIA_CODEC = 1;
    private static final int MEDIACODEC_RELEASE_THRESHOLD = 10;
    protected static final int MEDIA_RELEASE_DELAY_TIME = 2000;
    private static final int INITAL_ZERO_VALUE = 0;
    private static final int ONE_NUM = 1;
    private Handler mHandler;
    /**
     * Written from callers and read in the handler callback on the UI looper, hence volatile.
     */
    private volatile boolean isScreenOff = false;

    private int renderFrameCount = INITAL_ZERO_VALUE;
    private long startReleaseTimeNs = 0;

    private int lastFixedFrame = INITAL_ZERO_VALUE;

    public FoldableDynamicWallpaperPlayer(Surface surface, WallpaperConfig wallpaperConfig,
            IAnimationStateListener animationStateListener, int mediaType) {
        super(surface, wallpaperConfig, animationStateListener, mediaType);
        initHandler();
    }

    public long convertFrameToPresentationTime(int frameIndex) {
        // The result is in microseconds, and the long literal keeps the product from overflowing
        // int. At 30 frames per second, frame 45 gives 45,000,000 / 30 = 1,500,000.
        return frameIndex * 1000000L / videoFrameRate;
    }

    private void initHandler() {
        mHandler = new Handler(GlobalContext.getUIHandler().getLooper(), msg -> {
            boolean seekSuc = hasSeekFrameSuccess();
            LogUtil.i(TAG, "release mediaCodec msg: %b, %b", seekSuc, isScreenOff);
            if (msg.what == MESSAGE_RELEASE_MEDIA_CODEC
                    && seekSuc && !isScreenOff) {
                // With 120 frames the limit is 110, so a target of 115 releases the codec while
                // 100 keeps it.
                int totalFrame = getTotalFrameCount() - MEDIACODEC_RELEASE_THRESHOLD;
                if (getTargetFrame() > totalFrame) {
                    super.releaseOnSucceed();
                    CommonUtils.promoteThreadsPriority(false);
                }

            }
            return true;
        });
    }

    /**
     * 取消释放
     */
    public void cancelRelease() {
        LogUtil.i(TAG, "cancelRelease:");
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_RELEASE_MEDIA_CODEC);
        }
    }

    @Override
    public synchronized void releaseOnSucceed() {
        LogUtil.i(TAG, "releaseOnSucceed send MSG after 2000ms execute ");
        // Removing first makes repeated calls restart the 2 s delay instead of queueing several
        // releases.
        mHandler.removeMessages(MESSAGE_RELEASE_MEDIA_CODEC);
        mHandler.sendEmptyMessageDelayed(MESSAGE_RELEASE_MEDIA_CODEC, MEDIA_RELEASE_DELAY_TIME);
    }

    @Override
    public void driveToNextAnimation() {
        // Queues a play runnable only while seekTimesCount is 1 or less and raises it each time,
        // so once it passes 1 later calls do nothing.
        if (seekTimesCount <= 1) {
            LogUtil.i(TAG, "seekTimesCount " + seekTimesCount);
            postPlayAnimationRunnable(0);
            seekTimesCount++;
        }
    }

    @Override
    public void updatePresentationTime(boolean fromStart) {
        int currentFrame = getCurrentFrame();
        if (fromStart) {
            // A non-negative index resumes at that frame's presentation time; a negative one
            // resets to frame 0 at the closest sync sample.
            if (currentFrame >= INITAL_ZERO_VALUE) { // from stop
                seekToFrameByPresentationTime();
            } else { // 仅仅当动画播放开始，并且之前一次动画播放结束的时候，才生效
                setCurrentFrame(INITAL_ZERO_VALUE);
                seekTo(INITAL_ZERO_VALUE, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
        } else {
            // presenttaiontime 使用当前的currentframe的显示时间
            seekToFrameByPresentationTime();
        }
    }

    @Override
    public void setFrameStep(int frameStep) {
        super.setFrameStep(frameStep);
    }

    @Override
    public void handleCurrentFrameIndex() {
        int currentFrame = getCurrentFrame();
        int targetFrame = getTargetFrame();
        boolean needReversedPlay = this.isNeedReversedPlay();
        LogUtil.i(TAG, "handleCurrentFrameIndex %d %d %b", currentFrame, targetFrame, needReversedPlay);
        if (currentFrame == targetFrame) {
            return;
        }

        int interval = getInterval(currentFrame, targetFrame);

        // Direction comes from needReversedPlay, not from the sign of the difference. Example:
        // current 10, target 20, step 3, lastFixedFrame 0 gives interval 3 and current 13.
        if (needReversedPlay) {
            setCurrentFrame(currentFrame - interval);
        } else {
            setCurrentFrame(currentFrame + interval);
        }
    }

    /**
     * Picks the frame step. With step 3 and distance 2, the step drops to 1 so the target is not
     * overshot. If lastFixedFrame is 5, any distance up to 5 moves by 1.
     */
    private int getInterval(int currentFrame, int targetFrame) {
        int frameStep = getFrameStep();
        int interval = Math.abs(currentFrame - targetFrame);
        int frame = getFoldWallpaperConfig().getLastFixedFrame();
        // Re-read from the config on every call, so a changed config takes effect on the next
        // step.
        lastFixedFrame = frame;
        if (interval < frameStep) {
            frameStep = ONE_NUM;
        }
        if (lastFixedFrame != INITAL_ZERO_VALUE && interval <= lastFixedFrame) {
            frameStep = ONE_NUM;
        }
        LogUtil.i(TAG, "getInterval: %d %d %d", frameStep, interval, lastFixedFrame);
        return frameStep;
    }

    @Override
    public void releaseOutputBuffer(MediaCodec codec, int index) {
        // Once seeking has succeeded, buffers go to the base overload with false instead of the
        // timed path.
        if (hasSeekFrameSuccess()) {
            LogUtil.i(TAG, "releaseOutputBuffer Successfully");
            super.releaseOutputBuffer(codec, index, false);
        } else {
            if (isFirstFrameIndex) {
                isFirstFrameIndex = false;
                renderFrameCount = 1;
                // The first frame is due one frame period from now and becomes the anchor;
                // rendering it also signals first-frame readiness.
                startReleaseTimeNs = System.nanoTime() + perFrameNs;
                LogUtil.i(TAG, "start to release buffer immediately." + startReleaseTimeNs);
                renderOutputBuffer(codec, index, startReleaseTimeNs, 0);
                onMediaFirsFrameReady();
            } else {
                // 其他帧的时间由发送第一帧的起始时间 +（frameCount ） * perFrameTime 决定
                long frameTime = startReleaseTimeNs + renderFrameCount * perFrameNs;
                long currentTime = System.nanoTime();
                // Example: with perFrameNs 33,333,333 and renderFrameCount 3, the frame is due 100
                // ms after the anchor; diff is the remaining time in ns, negative when late.
                long diff = frameTime - currentTime;
                LogUtil.i(TAG, renderFrameCount + ", diff = " + diff / 1000000L);
                renderOutputBuffer(codec, index, frameTime, diff);
                renderFrameCount++;
            }
        }
    }

    private void renderOutputBuffer(MediaCodec codec, int index, long frameTime, long diff) {
        super.releaseOutputBuffer(codec, index, frameTime);
        // 当前帧播放了
        seekTimesCount--;
        // The decrement and later increment leave seekTimesCount unchanged overall; below 1 the
        // next play runs at once, otherwise after diff converted from ns to ms.
        if (seekTimesCount < 1) {
            postPlayAnimationRunnable(0);
        } else {
            postPlayAnimationRunnable(diff / 1000000L);
        }

        seekTimesCount++;
    }

    private FoldableDynamicWallpaperConfig getFoldWallpaperConfig() {
        return (FoldableDynamicWallpaperConfig) getWallpaperConfig();
    }

    /**
     * notify screen on and off
     */
    public void setScreenOff(boolean isScreenOff) {
        this.isScreenOff = isScreenOff;
    }

    @Override
    public void onSurfaceChanged(int redraw) {
        super.onSurfaceChanged(redraw);
        // After the base handles the change, seeks with totalFrameCount as the target.
        seekToTargetFrame(totalFrameCount);
    }

}
