/*
 * Owns one MediaCodec video decoder fed by an HnMediaExtractorWrapper and tracks its lifecycle in
 * codecState. The normal order is createMediaCodec, then configure, which attaches the callback
 * and the output surface, then start. restart releases the codec and repeats create, configure and
 * start with priority 1 applied through the extractor wrapper. Input slot indexes reported by the
 * callback sit in a deque that is cleared on every start, flush and release. Media queries and
 * sample reads delegate to the extractor wrapper. Only updateSurface, createAndStartMediaCodec and
 * getCodecState are synchronized.
 */
package com.hihonor.wallpaper.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Trace;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * MediaCodec Wrapper
 *
 */
public class HnMediaCodecWrapper {
    private static final String TAG = "HnMediaCodecWrapper";

    /**
     * Values written to codecState. start proceeds only from CONFIGURED or FLUSHED.
     */
    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_CONFIGURED = 1;
    private static final int STATE_FLUSHED = 2;
    private static final int STATE_STARTED = 3;
    private static final int STATE_RELEASED = 5;
    private static final int STATE_ERROR = 6;

    private final HnMediaExtractorWrapper mediaExtractorWrapper;
    /**
     * Slot indexes from onInputBufferAvailable, appended to the tail in arrival order. They are
     * cleared whenever the codec is flushed, stopped or rebuilt, because MediaCodec indexes from
     * an earlier session no longer apply.
     */
    private final Deque<Integer> mInputIndexQueue = new ArrayDeque<>();
    private final HnMediaCodecCallback hnMediaCodecCallback;

    private volatile Surface mSurface;
    private volatile SurfaceHolder mSurfaceHolder;
    /**
     * volatile so that readers on other threads see state changes made on callback threads.
     */
    private volatile int codecState = STATE_UNINITIALIZED;
    private MediaCodec mediaCodec;
    /**
     * True only while restart's createAndStartMediaCodec runs, so a start failure inside a restart
     * does not recurse into a further restart.
     */
    private boolean isRestarting = false;

    public HnMediaCodecWrapper(Surface surface, int animType, HnMediaCodecCallback hnMediaCodecCallback,
                               String dynamicLoopFlagFromRenderer) {
        // The initial surface may later be replaced by updateSurface, or by configure fetching it
        // again from the holder.
        this.mSurface = surface;
        this.hnMediaCodecCallback = hnMediaCodecCallback;
        mediaExtractorWrapper = new HnMediaExtractorWrapper(animType, dynamicLoopFlagFromRenderer);
    }

    /**
     * Used to update surface when status is changed
     */
    public synchronized void updateSurface(SurfaceHolder surfaceHolder) {
        // The holder is kept so configure can take a fresh surface when the current one is null or
        // invalid. A null holder throws here.
        this.mSurfaceHolder = surfaceHolder;
        this.mSurface = surfaceHolder.getSurface();
    }

    public void reInitMediaExtractor(int animType, String dynamicLoopFlag) {
        if (mediaExtractorWrapper != null) {
            mediaExtractorWrapper.reInitMediaExtractor(animType, dynamicLoopFlag);
        }
    }

    /**
     * create and start mediaCodec
     */
    public synchronized void createAndStartMediaCodec() {
        LogUtil.i(TAG, "createAndStartMediaCodec");
        // When the extractor has no MIME format, no codec is created and nothing is configured or
        // started.
        if (createMediaCodec()) {
            startMediaCodec();
        } else {
            LogUtil.i(TAG, "createMediaCodec fail");
        }
    }

    public void releaseMediaExtractor() {
        mediaExtractorWrapper.release();
    }

    public void seekTo(long seekTar, int seekMode) {
        mediaExtractorWrapper.seekTo(seekTar, seekMode);
    }

    public void onSurfaceChanged(final int orientation) {
        mediaExtractorWrapper.onSurfaceChanged(orientation);
    }

    /**
     * The Codec went into an error state and is not recoverable, so stop and restart the Codec.
     * Stopping the Codec will clear its queues.
     */
    public void restart() {
        LogUtil.i(TAG, "restart");
        if (mediaCodec != null) {
            // Release stops the codec, marks it RELEASED and drops the reference before it is
            // rebuilt.
            releaseMediaCodec();
        }
        // Priority 1 is applied before the rebuild so that configure uses the updated format. stop
        // sets it back to 0.
        setMediaFormatPriority(1);
        isRestarting = true;
        try {
            createAndStartMediaCodec();
        } finally {
            // The finally clears the flag even when creating or starting throws.
            isRestarting = false;
        }
    }

    /**
     * Release mediaCodec
     */
    public void releaseMediaCodec() {
        LogUtil.i(TAG, "releaseMediaCodec start");
        clearQueue();
        release();
        CommonUtils.promoteThreadsPriority(false);
    }

    /**
     * 解析的 mediaFormat 创建 MediaCodec
     *
     * @return 是否创建成功
     */
    public boolean createMediaCodec() {
        try {
            // 创建解码的mediaCodec
            if (mediaExtractorWrapper.getMimeMediaFormat() != null) {
                // The decoder is chosen from the extractor's MIME type. On IOException, mediaCodec
                // keeps its previous value and false is returned.
                mediaCodec = MediaCodec.createDecoderByType(mediaExtractorWrapper.getMimeMediaFormat());
                LogUtil.i(TAG, "createVideoDecoder hashCode: %d", mediaCodec.hashCode());
                // Codec thread priority is raised here and lowered again in release.
                CommonUtils.promoteMediaCodecThreadsPriority(mediaCodec, true);
                return true;
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "create_MediaCodec error: " + e.getMessage());
        }
        return false;
    }

    /**
     * 配置并启动 mediaCodec
     */
    public void startMediaCodec() {
        LogUtil.i(TAG, "start_MediaCodec");
        // Stale slot indexes are dropped before the new session's callbacks start arriving.
        clearQueue();
        if (configure()) {
            start();
        }
    }

    /**
     * clear Queue
     */
    public void clearQueue() {
        mInputIndexQueue.clear();
    }

    /**
     * Destroy
     */
    public void destroy() {
        clearQueue();
        releaseMediaExtractor();
        release();
    }

    /**
     * Configure
     */
    public boolean configure() {
        boolean success;
        if (mediaCodec == null) {
            LogUtil.w(TAG, "configure: mediaCodec is null");
            return false;
        }
        // MediaCodec needs the callback set before configure to run in asynchronous mode.
        mediaCodec.setCallback(hnMediaCodecCallback);
        // If the current surface is null or no longer valid, configure falls back to the surface
        // from the last holder passed to updateSurface.
        if (mSurface == null || !mSurface.isValid()) {
            if (mSurfaceHolder != null) {
                mSurface = mSurfaceHolder.getSurface();
                LogUtil.i(TAG, "get surface from holder,surfaceIsNull: %b", (mSurface == null));
            }
        }
        if (mSurface != null) {
            LogUtil.i(TAG, "configure, surfaceIsInvalid: %b", !mSurface.isValid());
        }
        try {
            // Flags 0 configures a decoder, and null means no crypto. On failure the state becomes
            // ERROR, and startMediaCodec then skips start.
            mediaCodec.configure(mediaExtractorWrapper.getMediaFormat(), mSurface, null, 0);
            codecState = STATE_CONFIGURED;
            success = true;
        } catch (IllegalStateException | IllegalArgumentException e) {
            success = false;
            codecState = STATE_ERROR;
            LogUtil.e(TAG, "configure error", e);
        }
        return success;
    }

    /**
     * 启动 mediaCodec
     */
    public void start() {
        LogUtil.i(TAG, "codecState : %d", codecState);
        // Any other state returns silently. After a failed configure, for example, the state is
        // ERROR and start does nothing.
        if (!((codecState == STATE_CONFIGURED) || (codecState == STATE_FLUSHED))) {
            return;
        }

        try {
            mediaCodec.start();
            codecState = STATE_STARTED;
            // The scaling mode is set once the codec is running; the callback sets it again on
            // output format changes.
            mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        } catch (MediaCodec.CodecException codecException) {
            // A start failure marks ERROR and rebuilds the codec through restart(), unless this
            // start is already part of a restart.
            codecState = STATE_ERROR;
            LogUtil.e(TAG, "start codec exception: ", codecException);
            // If a first start throws, the state becomes ERROR and restart rebuilds the codec with
            // isRestarting set. If that second start also fails, the state stays ERROR and no
            // further restart follows.
            if (!isRestarting) {
                restart();
            }
        } catch (IllegalStateException illegalStateException) {
            codecState = STATE_ERROR;
            LogUtil.e(TAG, "start illegal state exception: ", illegalStateException);
            if (!isRestarting) {
                restart();
            }
        }
    }

    /**
     * MediaCodec reset function, reset mediaCodec to uninitialize state
     */
    public void reset() {
        LogUtil.i(TAG, "reset");
        try {
            if (mediaCodec != null) {
                mediaCodec.reset();
                codecState = STATE_UNINITIALIZED;
            }
        } catch (MediaCodec.CodecException codecException) {
            // When reset fails with a CodecException, it falls back to stop, which sets the state
            // to UNINITIALIZED if it succeeds.
            stop();
            LogUtil.e(TAG, "reset codec exception: ", codecException);
        } catch (IllegalStateException illegalStateException) {
            codecState = STATE_ERROR;
            LogUtil.e(TAG, "reset illegal state exception: ", illegalStateException);
        }
    }

    public void flush() {
        LogUtil.i(TAG, "flush");
        clearQueue();
        try {
            // In asynchronous mode a flushed codec must be started again, which start allows from
            // FLUSHED. The queue is cleared first because a flush invalidates the slot indexes.
            mediaCodec.flush();
            codecState = STATE_FLUSHED;
        } catch (IllegalStateException illegalStateException) {
            codecState = STATE_ERROR;
            LogUtil.e(TAG, "flush illegal state exception: ", illegalStateException);
        }
    }

    /**
     * MediaCodec stop function, stop MediaCodec
     */
    public void stop() {
        LogUtil.i(TAG, "stop");
        try {
            if (mediaCodec != null) {
                mediaCodec.stop();
                // Priority goes back to 0 so that a later configure outside restart uses the
                // normal value.
                setMediaFormatPriority(0);
                codecState = STATE_UNINITIALIZED;
            }
        } catch (IllegalStateException illegalStateException) {
            codecState = STATE_ERROR;
            LogUtil.e(TAG, "stop illegal state exception: ", illegalStateException);
        }
    }

    /**
     * Release Media Codec
     */
    public void release() {
        LogUtil.i(TAG, "releaseMediaCodec");
        if (mediaCodec == null) {
            LogUtil.i(TAG, "mediaCodec already released.");
            return;
        }
        // The codec is stopped before it is released. Setting the field to null afterwards makes a
        // second release return early.
        stop();
        if (mediaCodec != null) {
            mediaCodec.release();
            CommonUtils.promoteMediaCodecThreadsPriority(mediaCodec, false);
            codecState = STATE_RELEASED;
            mediaCodec = null;
        }
    }

    /**
     * Get MediaCodec state
     */
    public synchronized int getCodecState() {
        return codecState;
    }

    /**
     * Get MediaCodec
     */
    public MediaCodec getMediaCodec() {
        // Null before createMediaCodec succeeds and after release.
        return mediaCodec;
    }

    public MediaFormat getMediaFormat() {
        return mediaExtractorWrapper.getMediaFormat();
    }

    private void setMediaFormatPriority(int priority) {
        if (mediaExtractorWrapper != null) {
            mediaExtractorWrapper.setMediaFormatPriority(priority);

            if (getMediaFormat() != null) {
                LogUtil.i(TAG, "set mediaCodec priority to " + getMediaFormat().getInteger("priority"));
            }
        } else {
            LogUtil.w(TAG, "mediaExtractorWrapper is null, failed to set mediaCodec priority to %d", priority);
        }
    }

    public ByteBuffer getInputBuffer(int index) {
        try {
            // Returns null on IllegalStateException, so callers must handle a null buffer.
            return mediaCodec.getInputBuffer(index);
        } catch (IllegalStateException illegalStateException) {
            LogUtil.e(TAG, "getInputBuffer error ", illegalStateException);
        }
        return null;
    }

    public void queueInputBuffer(int sampleSize, int index) {
        if (mediaCodec == null) {
            LogUtil.i(TAG, "queueInputBuffer mediaCodec is null");
            return;
        }

        try {
            // The offset is 0, and the presentation time and flags come from the extractor's
            // current sample. This must run before advance moves the extractor on. Failures are
            // only logged.
            mediaCodec.queueInputBuffer(
                    index, 0,
                    sampleSize, getSampleTime(),
                    getSampleFlags());
        } catch (MediaCodec.CodecException | MediaCodec.CryptoException codecException) {
            LogUtil.e(TAG, "queueInputBuffer codecException: ", codecException);
        } catch (IllegalStateException | IllegalArgumentException e) {
            LogUtil.e(TAG, "queueInputBuffer exception: ", e);
        }
    }

    public int getVideoTotalFrameCount() {
        long videoDuration = getVideoDuration();
        long videoFrameRate = getVideoFrameRate();
        // Taking S as SECOND_TO_MICROSECOND, the count is rate×(duration − S/rate)/S, which is one
        // frame less than rate×duration/S. If S is 1,000,000, a 30 fps video of 10,000,000 µs
        // gives 33,333 µs per frame and (30×9,966,667)/1,000,000 = 299. A frame rate of 0 throws
        // ArithmeticException.
        int lastFrameTimeInUs = (int) (HnWallpaperPlayer.SECOND_TO_MICROSECOND / videoFrameRate);
        return (int) (videoFrameRate * (videoDuration - lastFrameTimeInUs) / HnWallpaperPlayer.SECOND_TO_MICROSECOND);
    }

    public int readSampleData(ByteBuffer inputBuffer, int offset) {
        return mediaExtractorWrapper.readSampleData(inputBuffer, offset);
    }

    public void releaseOutputBuffer(MediaCodec mediaCodec, int bufferIndex, long renderTimestampNs) {
        try {
            Trace.beginSection("releaseOutputBuffer");
            // Renders the buffer at the given nanosecond timestamp. The Trace section marks the
            // call for system tracing.
            mediaCodec.releaseOutputBuffer(bufferIndex, renderTimestampNs);
            Trace.endSection();
        } catch (IllegalStateException illegalStateException) {
            LogUtil.e(TAG, "opb: releaseOutputBuffer exception", illegalStateException);
        }
    }

    public final void releaseOutputBuffer(MediaCodec mediaCodec, int bufferIndex, boolean render) {
        try {
            Trace.beginSection("releaseOutputBuffer");
            // true renders the buffer to the configured surface, and false discards it.
            mediaCodec.releaseOutputBuffer(bufferIndex, render);
            Trace.endSection();
        } catch (IllegalStateException illegalStateException) {
            LogUtil.e(TAG, "opb: releaseOutputBuffer exception", illegalStateException);
        }
    }

    public void addIntoInputIndexQueue(int index) {
        mInputIndexQueue.add(index);
    }

    public long getPerFrameNsValue() {
        return mediaExtractorWrapper.getPerFrameNsValue();
    }

    public long getPerFrameMsValue() {
        return mediaExtractorWrapper.getPerFrameMsValue();
    }

    public int getVideoFrameRate() {
        return mediaExtractorWrapper.getVideoFrameRate();
    }

    public long getVideoDuration() {
        return mediaExtractorWrapper.getVideoDuration();
    }

    public Deque<Integer> getInputIndexQueue() {
        // Returns the live deque, not a copy, so changes the caller makes affect the wrapper's
        // queue.
        return mInputIndexQueue;
    }

    private int getSampleFlags() {
        return mediaExtractorWrapper.getSampleFlags();
    }

    private long getSampleTime() {
        return mediaExtractorWrapper.getSampleTime();
    }

    public boolean advance() {
        return mediaExtractorWrapper.advance();
    }

    public int getVideoWidth() {
        // Returns 0 when there is no extractor wrapper.
        return mediaExtractorWrapper != null ? mediaExtractorWrapper.getVideoWidth() : 0;
    }

    public int getVideoHeight() {
        return mediaExtractorWrapper != null ? mediaExtractorWrapper.getVideoHeight() : 0;
    }
}
