/*
 * Decodes a video wallpaper into a Surface and shows single frames on request instead of playing
 * it through. The constructor loads the source and reads frame rate and duration from its format.
 * Frame indexes are turned into microsecond presentation times and sent to the wrapped codec as
 * seeks. seekToFixedFrame starts a retry loop on a background Handler that resends the target
 * frame every 20 ms until the codec listener reports a matching output buffer, then schedules a
 * delayed release. updateMediaState and release share one lock so codec setup and teardown cannot
 * interleave.
 */
package com.hihonor.wallpaper.fold;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;
import android.view.Surface;

import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.io.IOException;

public class FoldableWallpaperPlayer {

    /**
     * Delay in milliseconds before either release message is handled, used both after a successful
     * seek and for the vertical inward fold release.
     */
    protected static final int MEDIA_RELEASE_DELAY_TIME = 2000;

    private static final int MEDIA_ERROR = 1101;

    /**
     * Milliseconds between seek retries in mSeekToFrameRunnable, not a count of tries.
     */
    private static final int DELAY_RETRY_TIMES = 20;

    private static final int MESSAGE_RELEASE_MEDIA_CODEC = 1;

    private static final int MESSAGE_RELEASE_VERTICALINFOLD_MEDIA_CODEC = 2; // 向内垂直折叠

    protected static final String TAG = "FWPlayer";

    private static final int SECOND_TO_MICROSECOND = 1000 * 1000; // 转变单位 秒 -> us

    protected volatile MediaCodecWrapper mCodecWrapper;

    private Surface mSurface;

    private long videoDuration;

    private int videoFrameRate;

    private int totalFrameCount;

    /**
     * 目标帧位置
     */
    protected volatile int mTargetFrameIndex;

    private MediaFormat mMediaFormat;

    /**
     * Presentation time in microseconds of the last output buffer released, written by the
     * listener and read through getCurPTS.
     */
    private volatile long curPTS;

    private Handler mHandler;

    /**
     * Set by the listener when the target frame is rendered and cleared by each seekToFixedFrame;
     * the retry loop, sendFrame and the vertical fold release all check it.
     */
    private volatile boolean hasSeekTargetFrameSucceed = false;

    /**
     * Resends left for the current seek, counted down to zero by mSeekToFrameRunnable.
     */
    private int mRetryTimes;

    /**
     * After a seek, the codec is freed only when the target lies past the last frame index minus
     * this many frames.
     */
    private static final int MEDIACODEC_RELEASE_THRESHOLD = 10;

    /**
     * Guards release and updateMediaState so a delayed release on the background thread cannot run
     * while the codec is being rebuilt.
     */
    private final Object lock = new Object();

    public boolean isFirstFrameIndex = true;

    private final MediaCodecWrapper.OnMediaCodecListener onMediaCodecListener = new MediaCodecWrapper.OnMediaCodecListener() {
        @Override
        public void onError(MediaCodec.CodecException e) {
            // Only this error code is acted on: the process ends itself by running kill -9 on its
            // own pid and waiting for it; other codec errors are received here with no action.
            if (e.getErrorCode() == MEDIA_ERROR) {
                LogUtil.e(TAG, "onError : receive error from framework");
                int pid = android.os.Process.myPid();
                String cmd = "kill -9 " + pid;
                LogUtil.i(TAG, "pid : " + pid);
                Process exec = null;
                try {
                    exec = Runtime.getRuntime().exec(cmd);
                    exec.waitFor();
                } catch (IOException | InterruptedException ioException) {
                    LogUtil.e(TAG, "onError: " + ioException);
                } finally {
                    if (exec != null) {
                        exec.destroy();
                    }
                }
            }
        }

        @Override
        public void onInputBufferAvailable() {
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, MediaCodec.BufferInfo info) {
            // The expected time is computed from mTargetFrameIndex when the buffer arrives, so a
            // target changed mid-seek is matched against the new index.
            final long expectPTS = convertFrameToPresentationTime(mTargetFrameIndex);
            LogUtil.i(TAG, "opb: %d, %d", expectPTS, info.presentationTimeUs);
            Trace.beginSection("releaseOutputBuffer");
            curPTS = info.presentationTimeUs;
            boolean isSuccess = mCodecWrapper.releaseOutputBuffer(codec);
            Trace.endSection();
            if (isSuccess) {
                // A buffer counts as the target only if it was released and its time is within 1
                // µs of the expected one.
                if (absValueSmallerOne(expectPTS, info.presentationTimeUs)) {
                    hasSeekTargetFrameSucceed = true;
                    LogUtil.i(TAG, "oba success");
                }
            }
        }
    };

    private final Runnable mSeekToFrameRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.i(TAG, "ePTS: %d", Integer.valueOf(mRetryTimes));
            // Once the frame has shown, the loop stops and any pending release is pushed back to a
            // fresh 2000 ms delay.
            if (hasSeekTargetFrameSucceed) {
                LogUtil.i(TAG, "seek success.");
                mHandler.removeMessages(MESSAGE_RELEASE_MEDIA_CODEC);
                mHandler.sendEmptyMessageDelayed(MESSAGE_RELEASE_MEDIA_CODEC, MEDIA_RELEASE_DELAY_TIME);
                return;
            }
            // With retries left the frame is resent and the check reposted 20 ms later; at zero
            // the loop ends with no release scheduled. For example, retryTime 5 gives at most five
            // resends over about 100 ms.
            if (mRetryTimes > 0) {
                mRetryTimes--;
                LogUtil.i(TAG, "targetF: %d", Integer.valueOf(mTargetFrameIndex));
                sendFrame(mTargetFrameIndex);
                mHandler.postDelayed(mSeekToFrameRunnable, DELAY_RETRY_TIMES);
            }
        }
    };

    /**
     * If the source fails to open, the format fields stay zero and sendFrame returns false because
     * videoFrameRate is 0.
     */
    public FoldableWallpaperPlayer(String path, WallpaperConfig config, IAnimationStateListener listener, Surface surface) {
        mCodecWrapper = new MediaCodecWrapper(config, listener);
        mSurface = surface;
        initMediaCodec(path);
        initHandler();
    }

    public void cancelRelease() {
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_RELEASE_MEDIA_CODEC);
        }
    }

    public void cancelReleaseVerticalInwardFoldMediaCodec() {
        if (mHandler != null) {
            mHandler.removeMessages(MESSAGE_RELEASE_VERTICALINFOLD_MEDIA_CODEC);
        }
    }

    public long getCurPTS() {
        return curPTS;
    }

    private void initMediaCodec(String path) {
        Log.i(TAG, "initMediaCodec: " + path);
        try {
            // On failure nothing below runs, so the listener is not attached and mMediaFormat
            // stays null.
            mCodecWrapper.setMediaSource(path);
        } catch (IOException e) {
            LogUtil.e(TAG, "setMediaSource by videoPath err: " + e.getLocalizedMessage());
            return;
        }
        mCodecWrapper.setOnMediaCodecListener(onMediaCodecListener);
        mCodecWrapper.getVideoTrack();
        mMediaFormat = mCodecWrapper.getMediaFormat();
        // Must follow getMediaFormat, since frame rate and duration are read from the format just
        // fetched.
        getLatestFrameParams();
    }

    private void getLatestFrameParams() {
        videoFrameRate = mMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        videoDuration = mMediaFormat.getLong(MediaFormat.KEY_DURATION);
        totalFrameCount = getVideoTotalFrameCount();
        LogUtil.i(TAG, "videoDuration: %d, videoFrameRate:%d, totalFrameCount: %d", videoDuration,
                videoFrameRate, totalFrameCount);
    }

    private int getVideoTotalFrameCount() {
        // Integer division: 30 fps gives 33333 µs. Subtracting one frame before scaling yields the
        // last frame index, so a 2,000,000 µs clip at 30 fps gives (1,966,667 × 30) / 1,000,000 =
        // 59 after truncation.
        final int micro_sec_per_frame = SECOND_TO_MICROSECOND / videoFrameRate;
        return (int) ((videoDuration - micro_sec_per_frame) * videoFrameRate / SECOND_TO_MICROSECOND);
    }

    public int getVideoFrameRate() {
        return this.videoFrameRate;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public int getTotalFrameCount() {
        return this.totalFrameCount;
    }

    public MediaCodec getMediaCodec() {
        return mCodecWrapper.getMediaCodec();
    }

    public void setTargetFrameIndex(int targetFrameIndex) {
        mTargetFrameIndex = targetFrameIndex;
    }

    private void initHandler() {
        // Messages run on the shared background looper, the same thread that runs the seek retry
        // loop.
        mHandler = new Handler(
                GlobalContext.getBackgroundHandler().getLooper(),
                msg -> {
                    if (msg.what == MESSAGE_RELEASE_MEDIA_CODEC) {
                        // For example, with totalFrameCount 59 the threshold is 49: a target of 55
                        // frees the codec, while a target of 30 keeps it for the next seek.
                        int thresholdFrame = getTotalFrameCount() - MEDIACODEC_RELEASE_THRESHOLD;

                        LogUtil.i(TAG, "MESSAGE_RELEASE_MEDIA_CODEC:  %d, %d",
                                mTargetFrameIndex, thresholdFrame);
                        if (mTargetFrameIndex > thresholdFrame) {
                            release();
                        }
                        CommonUtils.promoteThreadsPriority(false);
                    } else if (msg.what == MESSAGE_RELEASE_VERTICALINFOLD_MEDIA_CODEC) {
                        LogUtil.i(TAG, "MESSAGE_RELEASE_VERTICALINFOLD_MEDIA_CODEC");
                        if (hasSeekTargetFrameSucceed) {
                            release();
                        }
                        CommonUtils.promoteThreadsPriority(false);
                    }
                    return true;
                }
        );
    }

    public void seekToFixedFrame(int targetFrameIndex, int retryTime) {
        LogUtil.i(TAG, "seekToFixedFrame");
        // Cancelling the pending release first keeps the codec alive while the new seek runs.
        this.cancelRelease();
        mTargetFrameIndex = targetFrameIndex;
        mRetryTimes = retryTime;
        hasSeekTargetFrameSucceed = false;
        setIsFirstFrame(true);
        if (mHandler != null) {
            // Removing any queued run keeps a single retry loop going, for the newest target only.
            mHandler.removeCallbacks(mSeekToFrameRunnable);
            mHandler.post(mSeekToFrameRunnable);
        }
    }

    public void stopPlay() {
        if (mHandler != null) {
            LogUtil.i(TAG, "stopPLay");
            mHandler.removeCallbacks(mSeekToFrameRunnable);
        }
    }

    public boolean sendFrame(int frameIndex) {
        if (mCodecWrapper == null) {
            return false;
        }
        // Skips a redundant seek when this exact target has already been shown.
        if (frameIndex == mTargetFrameIndex && hasSeekTargetFrameSucceed) {
            LogUtil.i(TAG, "sendFrame hasSucceed %d", frameIndex);
            return true;
        }
        // A zero frame rate means no format was read; returning here avoids dividing by it in
        // convertFrameToPresentationTime.
        if (videoFrameRate == 0) {
            return false;
        }
        long seekToFrameTime = convertFrameToPresentationTime(frameIndex);
        mCodecWrapper.setCurrentFrame(frameIndex);
        LogUtil.i(TAG, "sendF %d", frameIndex);
        return mCodecWrapper.seekToFrame(seekToFrameTime);
    }

    public void reapplyWallpaper(String newPath) {
        // Stops the retry loop first so it does not resend frames against the old source.
        this.stopPlay();
        if (mCodecWrapper != null) {
            Log.i(TAG, "reapplyWallpaper: " + newPath);
            try {
                mCodecWrapper.setMediaSource(newPath);
            } catch (IOException e) {
                LogUtil.e(TAG, "setMediaSource: ", e);
                return;
            }
            mCodecWrapper.getVideoTrack();
            mMediaFormat = mCodecWrapper.getMediaFormat();
            getLatestFrameParams();
            // Rebuilds or restarts the codec for the new source on the current surface.
            updateMediaState();
            Log.d(TAG, "reapplyWallpaper end");
        }
    }

    public void release() {
        LogUtil.i(TAG, "release before");
        synchronized (lock) {
            // Only the codec is released; the wrapper is kept, so updateMediaState can later
            // create a decoder through it.
            if (mCodecWrapper != null) {
                mCodecWrapper.release();
            }
        }
    }

    public void start() {
        if (mCodecWrapper != null) {
            try {
                // If start throws IllegalStateException, the codec is reset, configured on
                // mSurface and started once more; a second failure propagates to the caller.
                mCodecWrapper.start();
            } catch (IllegalStateException e) {
                LogUtil.e(TAG, "start exception : ", e);
                mCodecWrapper.reset();
                configure();
                mCodecWrapper.start();
            }
        }
    }

    public void reStart() {
        LogUtil.i(TAG, "reStart");
        // The codec is rebuilt only from state values 5 or 0; any other state leaves it as it is.
        if (mCodecWrapper.getState() == 5 ||
                mCodecWrapper.getState() == 0) {
            updateMediaState();
        }
        LogUtil.i(TAG, "visible init end.");
    }

    public void updateSurface(Surface newSurface) {
        Log.i(TAG, "updateSurface" + (newSurface == null));
        // Only stored; the new surface takes effect at the next configure call, made by
        // updateMediaState or the start fallback.
        this.mSurface = newSurface;
    }

    public void reConfigSurface() {
        try {
            // An IllegalStateException from the rebuild is logged and dropped here, unlike a
            // direct updateMediaState call.
            updateMediaState();
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "reConfigSurface:", e);
        }
    }

    public void updateMediaState() {
        synchronized (lock) {
            LogUtil.i(TAG, "updateMediaState %s", mCodecWrapper.getState());
            // Without a decoder one is created and configured. Otherwise the state value picks the
            // step: 4 flushes, 0 configures, 6 resets then configures, 3 returns without starting,
            // and any other value goes straight to start.
            if (mCodecWrapper.getMediaCodec() == null) {
                mCodecWrapper.createVideoDecoder();
                configure();
            } else {
                if (mCodecWrapper.getState() == 4) {
                    mCodecWrapper.flush();
                } else if (mCodecWrapper.getState() == 0) {
                    configure();
                } else if (mCodecWrapper.getState() == 6) {
                    mCodecWrapper.reset();
                    configure();
                } else if (mCodecWrapper.getState() == 3) {
                    return;
                }
            }
            start();
        }
    }

    public void setIsFirstFrame(boolean flag) {
        mCodecWrapper.setIsFirstFrame(flag);
    }

    private void configure() {
        try {
            LogUtil.i(TAG, "configure surface is null : %b  ", (mSurface == null));
            // Errors are only logged, so a failed configure leaves the codec unconfigured and the
            // following start falls into its reset path.
            mCodecWrapper.configure(mSurface);
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogUtil.e(TAG, "configure err  ", e);
        }
    }

    public long convertFrameToPresentationTime(int frameIndex) {
        // The cast to long comes before the multiply so large indexes cannot overflow int; frame
        // 45 at 30 fps gives 45 × 1,000,000 / 30 = 1,500,000 µs.
        return (long) frameIndex * SECOND_TO_MICROSECOND / this.videoFrameRate;
    }

    public static boolean absValueSmallerOne(long expectPTS, long currentPTS) {
        // A 1 µs tolerance absorbs rounding between the computed time and the stream's own
        // timestamps.
        return Math.abs(expectPTS - currentPTS) <= 1;
    }

    public void sendMessageReleaseVerticalInwardFoldMediaCodec() {
        // Handled after 2000 ms unless cancelReleaseVerticalInwardFoldMediaCodec removes it first.
        mHandler.sendEmptyMessageDelayed(MESSAGE_RELEASE_VERTICALINFOLD_MEDIA_CODEC, MEDIA_RELEASE_DELAY_TIME);
    }

}
