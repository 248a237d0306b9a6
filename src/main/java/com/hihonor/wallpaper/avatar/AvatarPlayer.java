/*
 * Decoder-driven player for the avatar video that paces rendered frames against a fixed per-frame
 * interval. Decoded buffers arrive in releaseOutputBuffer. After a successful seek they are
 * released without display. Otherwise the first is scheduled one frame ahead of now and each later
 * one at a fixed offset from it, and the delay until that slot decides how soon the next play step
 * is posted.
 */
package com.hihonor.wallpaper.avatar;

import android.media.MediaCodec;
import android.view.Surface;

import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.media.HnWallpaperPlayer;
import com.hihonor.wallpaper.utils.LogUtil;

public class AvatarPlayer extends HnWallpaperPlayer {
    private static final String TAG = "AvatarPlayer";

    private long startReleaseTimeNs = 0L;

    private int renderFrameCount = 0;

    public AvatarPlayer(Surface surface, String path, IAnimationStateListener listener, int currentFrame) {
        super(surface, path, listener, currentFrame);
    }

    @Override
    public void driveToNextAnimation() {
        // Posts an immediate play step only while seekTimesCount is at most 1, counting each post.
        // Once the count passes 1, further calls post nothing.
        if (seekTimesCount <= 1) {
            LogUtil.i(TAG,
                "seekTimesCount " + seekTimesCount);
            postPlayAnimationRunnable(0L);
            seekTimesCount++;
        }
    }

    @Override
    public void handleCurrentFrameIndex() {
        int currentFrame = getCurrentFrame();
        int targetFrame = getTargetFrame();
        LogUtil.i(TAG, "handleCurrentFrameIndex %d %d ", currentFrame, targetFrame);
        // Stops at the target, so the index steps by one and never runs past it.
        if (currentFrame == targetFrame) {
            return;
        }
        setCurrentFrame(currentFrame + 1);
    }

    @Override
    public void updatePresentationTime(boolean isEos) {
        getCurrentFrame();
        advance();
    }

    @Override
    public void releaseOutputBuffer(MediaCodec mediaCodec, int bufferId) {
        // After a successful seek, the frame is released without rendering.
        if (hasSeekFrameSuccess()) {
            LogUtil.i(TAG, "releaseOutputBuffer Successfully");
            releaseOutputBuffer(mediaCodec, bufferId, false);
        } else {
            if (isFirstFrameIndex) {
                isFirstFrameIndex = false;
                renderFrameCount = 1;
                // For the first frame, display is scheduled one frame interval after now and the
                // counter starts at 1.
                startReleaseTimeNs = System.nanoTime() + perFrameNs;
                LogUtil.i(TAG, "start to release buffer immediately." + startReleaseTimeNs);
                renderOutputBuffer(mediaCodec, bufferId, startReleaseTimeNs, 0);
                onMediaFirsFrameReady();
            } else {
                // Frame n shows at start + n × perFrameNs. For example, with perFrameNs at 40 ms,
                // frame 2 is due 80 ms after start, and if 70 ms have passed the diff is 10 ms.
                long releaseTimeNs = startReleaseTimeNs + perFrameNs * (renderFrameCount);
                long currentTimeNs = System.nanoTime();
                long diffTimeNs = releaseTimeNs - currentTimeNs;
                LogUtil.i(TAG, renderFrameCount + ", diff = " + diffTimeNs / 1000000L);
                renderOutputBuffer(mediaCodec, bufferId, releaseTimeNs, diffTimeNs);
                renderFrameCount++;
            }
        }
    }

    private void renderOutputBuffer(MediaCodec mediaCodec, int bufferId, long value, long diffTimeNs) {
        releaseOutputBuffer(mediaCodec, bufferId, value);
        // The decrement and later increment leave seekTimesCount unchanged. If it is below 1 after
        // the decrement, the next step posts at once; otherwise it waits the diff converted from
        // nanoseconds to milliseconds (10,000,000 ns becomes 10 ms).
        seekTimesCount--;
        if (seekTimesCount < 1) {
            postPlayAnimationRunnable(0L);
        } else {
            postPlayAnimationRunnable(diffTimeNs / 1000000L);
        }
        seekTimesCount++;
    }
}
