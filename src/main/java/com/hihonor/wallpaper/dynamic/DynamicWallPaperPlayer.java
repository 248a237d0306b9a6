/*
 * Paces frame rendering for a dynamic wallpaper video on top of the shared wallpaper player.
 * Frames step one at a time toward a target frame, forward or in reverse. Decoded buffers are
 * released on a fixed timeline anchored one frame period after the first rendered frame. A counter
 * of posted play runnables, shared with driveToNextAnimation, keeps only a small backlog: each
 * render consumes one and posts the next, at once while the backlog is low and otherwise delayed
 * to the frame's due time.
 */
package com.hihonor.wallpaper.dynamic;

import android.content.res.Configuration;
import android.media.MediaCodec;
import android.view.Surface;

import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.media.HnWallpaperPlayer;
import com.hihonor.wallpaper.utils.FluencyDetectorUtils;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

/**
 * 动态壁纸播放器
 *
 */
public class DynamicWallPaperPlayer extends HnWallpaperPlayer {
    private static final String TAG = "DWPlayer";

    // seek动作最大累计次数
    private static final int CACHE_FRAMES = 2;

    // 跳帧的帧数
    private static final int STEP_SIZE_ONE = 1;

    // 渲染帧数
    private int renderFrameCount = 0;

    //第一帧启动时间, 纳秒
    private long startReleaseTimeNs = 0L;

    // 横竖屏时不应该重复执行seek
    private boolean mIsShown = false;

    /**
     * 构造方法初始化
     *
     * @param surface Surface
     * @param config 壁纸配置
     * @param listener 壁纸客户端状态监听器
     * @param loopType 播放模式类型
     */
    public DynamicWallPaperPlayer(
            Surface surface,
            WallpaperConfig config,
            IAnimationStateListener listener,
            int loopType) {
        super(surface, config, listener, loopType);
    }

    /**
     * 驱动到下一个动画执行
     */
    @Override
    public void driveToNextAnimation() {
        // 限制累计Seek最大次数为CACHE_FRAMES
        if (seekTimesCount <= CACHE_FRAMES) {
            LogUtil.i(TAG, "seekTimesCount " + String.valueOf(seekTimesCount));
            // Posting happens only while seekTimesCount is at most CACHE_FRAMES (2): from 0 the
            // count goes 1, 2, 3, and at 3 further calls post nothing until a render consumes one.
            postPlayAnimationRunnable(0L);
            seekTimesCount++;
        }
    }

    /**
     * 根据播放状态更新当前帧
     *
     * @param isPutOff 是否延迟播放
     */
    @Override
    public void updatePresentationTime(boolean isPutOff) {
        if (isPutOff) {
            seekToFrameByPresentationTime();
        } else {
            // At the target frame a seek is done instead of advancing one frame.
            if (getCurrentFrame() == getTargetFrame()) {
                // 到播放目标帧后本帧跳转一次
                seekToFrameByPresentationTime();
            } else {
                advance();
            }
        }
    }

    /**
     * 处理当前帧定位
     */
    @Override
    public void handleCurrentFrameIndex() {
        int curF = getCurrentFrame();
        int targetF = getTargetFrame();
        boolean needReversedPlay = isNeedReversedPlay();

        LogUtil.i(TAG, "h curF %d", curF);

        // At the target no step is taken, so this method does not move past it.
        if (curF == targetF) {
            // 跳转到播放的终止帧后，直接返回
            return;
        }

        // Direction comes from isNeedReversedPlay: one frame up for forward play, one down for
        // reverse.
        if (!needReversedPlay) {
            setCurrentFrame(curF + STEP_SIZE_ONE);
        } else {
            setCurrentFrame(curF - STEP_SIZE_ONE);
        }
    }

    /**
     * 渲染缓冲区数据
     *
     * @param mediaCodec MediaCodec引用
     * @param index 索引
     */
    @Override
    public void releaseOutputBuffer(MediaCodec mediaCodec, int index) {

        if (isFirstFrameIndex) {
            isFirstFrameIndex = false;
            // The first frame is due one period from now and counting restarts at 1, so the next
            // frame falls at startReleaseTimeNs + perFrameNs.
            renderFrameCount = 1;
            //首帧启动时间设置一个缓冲时间
            startReleaseTimeNs = System.nanoTime() + perFrameNs;
            LogUtil.i(TAG, "start to release buffer immediately." + startReleaseTimeNs);

            FluencyDetectorUtils.getInstance()
                    .startFluencyDetectWithLayerName(getVideoFrameRate(), (int) startReleaseTimeNs);
            renderOutputBuffer(mediaCodec, index, startReleaseTimeNs, 0);
        } else {
            // 根据帧率计算，下一帧的播放的时间点
            long startMillis = startReleaseTimeNs + perFrameNs * renderFrameCount;
            // 下一帧距离当前帧还差多少纳秒
            long diffNs = startMillis - System.nanoTime();
            // Frame n is due at startReleaseTimeNs + perFrameNs × n, a nanosecond value despite
            // the name startMillis; e.g. perFrameNs 20,000,000 and count 3 puts it 60 ms after
            // start, and with 45 ms elapsed diffNs is 15,000,000, posted later as a 15 ms delay.
            LogUtil.i(TAG, renderFrameCount + ", diff = " + (diffNs / 1000000L));
            renderOutputBuffer(mediaCodec, index, startMillis, diffNs);
            renderFrameCount++;
        }
    }

    // 渲染缓冲区
    private void renderOutputBuffer(
            MediaCodec mediaCodec, int index, long startMillis, long diffNs) {
        // 设置输出帧，每次流动一帧
        releaseOutputBuffer(mediaCodec, index, startMillis);
        // One posted run is used up; the counter is restored only at the end, so on pause it stays
        // lowered and nothing new is posted.
        seekTimesCount--;
        if (isOnPause) {
            LogUtil.i(TAG, "renderOutputBuffer stop");
            return;
        }
        // Below CACHE_FRAMES the backlog is refilled at once; otherwise, e.g. 3 dropping to 2, the
        // next run waits diffNs converted to milliseconds.
        if (seekTimesCount < CACHE_FRAMES) {
            postPlayAnimationRunnable(0L);
        } else {
            // 转换为毫秒
            postPlayAnimationRunnable(diffNs / 1000000L);
        }
        seekTimesCount++;
    }

    /**
     * 播放终止帧之后的处理，释放release动画播放器
     */
    @Override
    public synchronized void releaseOnSucceed() {
        FluencyDetectorUtils.getInstance().endFluencyDetect();
        // Fluency detection stops on every call, but the base release runs only when the target is
        // the final frame.
        if (getTargetFrame() == totalFrameCount) {
            super.releaseOnSucceed();
        }
    }

     /**
     * surface 尺寸变更
     *
     * @param orientation 屏幕方向
     */
    @Override
    public void onSurfaceChanged(int orientation) {
        LogUtil.i(TAG, "onSurfaceChanged, seekToTargetFrame = " + totalFrameCount + ", mIsShown = " + mIsShown);
        // 横竖屏切换时刷新当前帧
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && mIsShown) {
            LogUtil.i(TAG, "orientation is landscape, ignore onSurfaceChanged");
            return;
        }
        // Landscape changes after the first show return above without reaching the base handler;
        // any other change refreshes, seeks to the last frame and marks the wallpaper shown.
        super.onSurfaceChanged(orientation);
        seekToTargetFrame(totalFrameCount);
        mIsShown = true;
    }

}
