/*
 * Drives the vertical infold wallpaper video toward a target frame, one frame per step, forward or
 * in reverse. Play requests are posted as runnables and counted in the inherited seekTimesCount,
 * which is kept near CACHE_FRAMES so a few decodes stay in flight. Each decoded buffer is released
 * on a schedule anchored at the first frame. Each release posts the next request until playback
 * pauses.
 */
package com.hihonor.wallpaper.verticalinfold;

import android.media.MediaCodec;
import android.view.Surface;

import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.media.HnWallpaperPlayer;
import com.hihonor.wallpaper.utils.FluencyDetectorUtils;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

/**
 * Vertical infold wallpaper player
 *
 */
public class VerticalInFoldWallpaperPlayer extends HnWallpaperPlayer {
    private static final String TAG = "VIFWPlayer";

    /**
     * The number of animation cache frames
     */
    private static final int CACHE_FRAMES = 2;

    private static final int STEP_SIZE_ONE = 1;

    private int renderFrameCount = 0;

    private long startReleaseTimeNs = 0;

    private boolean needFrameSkip = false;

    public VerticalInFoldWallpaperPlayer(Surface surface, boolean playAnimationLoop,
                                         WallpaperConfig wallpaperConfig,
                                         IAnimationStateListener listener, int animationState) {
        super(surface, playAnimationLoop, wallpaperConfig, listener, animationState);
    }

    @Override
    public void driveToNextAnimation() {
        // Posts only while the count is 0, 1 or 2, so repeated calls queue up to three requests
        // and later calls do nothing.
        if (seekTimesCount <= CACHE_FRAMES) {
            LogUtil.i(TAG, "seekTimesCount " + seekTimesCount);
            postPlayAnimationRunnable(0);
            seekTimesCount++;
        }
    }

    @Override
    public void updatePresentationTime(boolean firstFrame) {
        int currentFrame = getCurrentFrame();
        int targetFrame = getTargetFrame();

        // A first frame behind the target jumps straight to it, and a negative current frame
        // restarts at frame 0 before seeking.
        if (firstFrame) {
            if (currentFrame < targetFrame) {
                LogUtil.i(TAG, "set currentFrame -> targetFrame");
                setCurrentFrame(targetFrame);
                seekToFrameByPresentationTime();
            } else {
                if (currentFrame >= 0) {
                    seekToFrameByPresentationTime();
                } else {
                    setCurrentFrame(0);
                    seekTo(0, 2);
                }
            }
        } else {
            seekToFrameByPresentationTime();
        }
    }

    @Override
    public void handleCurrentFrameIndex() {
        int currentFrame = getCurrentFrame();
        int targetFrame = getTargetFrame();
        boolean reverse = isNeedReversedPlay();
        LogUtil.i(TAG, "h curF %d", currentFrame);

        // nothing to advance once the target frame is reached
        if (currentFrame == targetFrame) {
            return;
        }

        // set currentFrame for next loop
        if (!reverse) {
            setCurrentFrame(currentFrame + 1);
        } else {
            setCurrentFrame(currentFrame - 1);
        }
    }

    @Override
    public void releaseOutputBuffer(MediaCodec mediaCodec, int index) {
        // The first buffer fixes the schedule origin one frame period from now and starts fluency
        // detection at that time; every later buffer is timed from this origin.
        if (isFirstFrameIndex) {
            isFirstFrameIndex = false;
            renderFrameCount = 1;
            startReleaseTimeNs = System.nanoTime() + perFrameNs;
            LogUtil.i(TAG, "start to release buffer immediately." + startReleaseTimeNs);
            FluencyDetectorUtils.getInstance().startFluencyDetectWithLayerName(
                    getVideoFrameRate(),
                    (int) startReleaseTimeNs);
            renderOutputBuffer(mediaCodec, index, startReleaseTimeNs, /* diffNs */ 0);
            return;
        }

        // Frame n is due n periods after the origin, whenever it was decoded. With a 16,666,666 ns
        // period, frame 3 is due 49,999,998 ns after the origin, and diff is how far ahead of now
        // that is.
        long timeNs = startReleaseTimeNs + perFrameNs * renderFrameCount;
        long diff = timeNs - System.nanoTime();
        LogUtil.i(TAG, renderFrameCount + ", diff = " + (diff / 1000000L));
        renderOutputBuffer(mediaCodec, index, timeNs, diff);
        renderFrameCount++;
    }

    private void renderOutputBuffer(MediaCodec mediaCodec, int index, long timeNs,
                                    long diff) {
        releaseOutputBuffer(mediaCodec, index, timeNs);
        // The count drops for the consumed request and is restored after the next one is posted.
        // On pause it stays lowered and nothing is posted, which ends the chain.
        seekTimesCount--;
        if (isOnPause) {
            LogUtil.i(TAG, "renderOutputBuffer stop");
            return;
        }
        // With fewer than two requests outstanding the next decode starts at once; otherwise it
        // waits until this frame is due, e.g. a diff of 12,000,000 ns gives a 12 ms delay.
        if (seekTimesCount < CACHE_FRAMES) {
            //drive next frame immediately
            postPlayAnimationRunnable(0);
        } else {
            postPlayAnimationRunnable(diff / 1000000L);
        }
        seekTimesCount++;
    }

    @Override
    public synchronized void releaseOnSucceed() {
        FluencyDetectorUtils.getInstance().endFluencyDetect();
        // Fluency detection ends on every call, but the base release runs only after a seek has
        // succeeded.
        if (!hasSeekFrameSuccess()) {
            return;
        }

        super.releaseOnSucceed();
    }

    /**
     * Resets the player to the target frame after the surface changed.
     *
     * @param targetFrame The target frame
     */
    public void onSurfaceChanged(int displayId, int targetFrame) {
        super.onSurfaceChanged(displayId);
        // After base surface handling, playback is repositioned to the given frame.
        seekToTargetFrame(targetFrame);
        LogUtil.i(TAG, "onSurfaceChanged, seekToTargetFrame: " + targetFrame);
    }

    public void isNeedFrameSkip(boolean needFrameSkip) {
        this.needFrameSkip = needFrameSkip;
    }
}
