/*
 * Decodes the video track of a file with MediaCodec in asynchronous mode and renders frames
 * straight to a surface, pacing their release on a fixed frame interval. Setup runs in this order:
 * setMediaSource, getVideoTrack, createVideoDecoder, configure, start. The codec callback,
 * delivered on the UI handler, queues free input indexes and paired output index/info entries.
 * seekToFrame consumes one input index to feed the nearest sync sample, and releaseOutputBuffer
 * consumes one output pair to render it. The int state follows the codec lifecycle; failures in
 * reset, flush or input queueing set it to the error value, which stops seekToFrame from feeding.
 */
package com.hihonor.wallpaper.fold;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Trace;
import android.view.Surface;

import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCodecWrapper {
    private static final String TAG = "MCW";
    private OnMediaCodecListener listener;
    private FoldableWallpaperConfig mConfig;
    private volatile MediaCodec mediaCodec;
    private volatile MediaExtractor mediaExtractor;
    private MediaFormat mediaFormat;
    /**
     * Only stored and returned; nothing in this class advances it.
     */
    private int mCurrentFrame = 0;
    private IAnimationStateListener onAnimationEndListener;
    /**
     * 解码器状态：0 初始/重置，1 已配置，2 已刷新，3 已启动，4 播放结束，5 已释放，6 出错
     */
    private volatile int state = 0;
    /**
     * Time base for paced release: the next frame is due at this value plus one frame interval
     * times renderFrameCount.
     */
    private volatile long startReleaseTimeNs = 0L;
    /**
     * Frames rendered since startReleaseTimeNs was last set; reset to 1 whenever the base is
     * reset.
     */
    private volatile AtomicInteger renderFrameCount = new AtomicInteger(0);
    /**
     * While true, the next released output frame renders immediately and re-bases the pacing;
     * setIsFirstFrame(true) restarts that behaviour.
     */
    private volatile boolean isFirstFrame = true;

    /**
     * Input indexes wait here until seekToFrame uses one; an index whose read yields no sample
     * goes back to the tail.
     */
    private final Queue<Integer> mAvailableInputBufferIndexes = new ArrayDeque<>();
    /**
     * Filled in step with mAvailableOutputBufferInfo by the output callback, so the heads of both
     * queues describe the same buffer.
     */
    private final Queue<Integer> mAvailableOutputBufferIndexes = new ArrayDeque<>();
    private final Queue<MediaCodec.BufferInfo> mAvailableOutputBufferInfo = new ArrayDeque<>();

    private final Handler mHandler = GlobalContext.getUIHandler();

    public interface OnMediaCodecListener {
        void onError(MediaCodec.CodecException e);

        void onInputBufferAvailable();

        void onOutputBufferAvailable(MediaCodec codec, MediaCodec.BufferInfo info);
    }

    public MediaCodecWrapper(WallpaperConfig config, IAnimationStateListener listener) {
        mConfig = (FoldableWallpaperConfig) config;
        onAnimationEndListener = listener;
    }

    public int getState() {
        return state;
    }

    public MediaCodec getMediaCodec() {
        return mediaCodec;
    }

    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public MediaExtractor getMediaExtractor() {
        return mediaExtractor;
    }

    public int getCurrentFrame() {
        return mCurrentFrame;
    }

    public void setCurrentFrame(int currentFrame) {
        mCurrentFrame = currentFrame;
    }

    /**
     * Releases any previous extractor first, so calling this again switches sources; if
     * setDataSource throws, the new extractor without a source stays in the field.
     */
    public void setMediaSource(String source) throws IOException {
        LogUtil.i(TAG, "setSource :" + source);
        if (mediaExtractor != null) { // release before set
            LogUtil.i(TAG, "mediaExtractor release");
            mediaExtractor.release();
            mediaExtractor = null;
        }
        mediaExtractor = new MediaExtractor();
        mediaExtractor.setDataSource(source);
    }

    /**
     * Must follow setMediaSource. Every track whose MIME contains video/ is selected and its
     * format stored, so with several video tracks mediaFormat ends as the last one's; with none,
     * mediaFormat keeps its previous value.
     */
    public void getVideoTrack() {
        int trackCount = mediaExtractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.contains("video/")) {
                mediaExtractor.selectTrack(i);
                mediaFormat = mediaExtractor.getTrackFormat(i);
            }
        }
    }

    /**
     * Does nothing when getVideoTrack stored no format, and creation errors are only logged, so
     * mediaCodec can be left unchanged.
     */
    public void createVideoDecoder() {
        LogUtil.i(TAG, "createVideoDecoder");
        // 解码器
        try {
            if (mediaFormat != null) {
                mediaCodec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
                CommonUtils.promoteMediaCodecThreadsPriority(mediaCodec, true);
            }
        } catch (IOException | IllegalArgumentException e) {
            LogUtil.e(TAG, "createVideoDecoder: ", e);
        }
    }


    public void configure(Surface surface) {
        LogUtil.i(TAG, "configure");
        // The callback is set before configure, as asynchronous MediaCodec requires, and its
        // events arrive on the UI handler.
        mediaCodec.setCallback(new MediaCodecBufferCallback(), mHandler);
        // 解码输出直接渲染到 surface
        mediaCodec.configure(mediaFormat, surface, null, 0);
        state = 1;
    }

    public void start() {
        LogUtil.i(TAG, "start state : %d", state);
        // Starts only from configured (1) or flushed (2). Stale buffer indexes are cleared first
        // because start hands out fresh ones. The ready callback below fires in every state, even
        // when nothing was started.
        if (state == 1
                || state == 2) {
            clear();
            mediaCodec.start();
            state = 3;
            mediaCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
        onAnimationEndListener.onMediaReadyPrepare();
    }

    public void reset() {
        LogUtil.i(TAG, "reset");
        try {
            // On success the codec returns to its uninitialized state and must be configured again
            // before start; a failed reset sets the error value 6 instead.
            mediaCodec.reset();
            clear();
            state = 0;
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "reset error: ", e);
            state = 6;
        }
    }

    public void flush() {
        LogUtil.i(TAG, "flush");
        // Queues are cleared before flushing because flush invalidates every index handed out so
        // far; after a flush, start() resumes from state 2.
        clear();
        try {
            mediaCodec.flush();
            state = 2;
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "flush error: ", e);
            state = 6;
        }
    }

    public void release() {
        LogUtil.i(TAG, "releaseMediaCodec");
        if (mediaCodec != null) {
            // stop can throw when the codec never started or has already failed; the exception is
            // logged so that release still runs.
            try {
                mediaCodec.stop();
            } catch (IllegalStateException e) {
                LogUtil.e(TAG, "stop exception ", e);
            }
            mediaCodec.release();
            CommonUtils.promoteMediaCodecThreadsPriority(mediaCodec, false);
            mediaCodec = null;
        }
        clear();
        // State 5 and the release callback are set even when there was no codec.
        state = 5;
        onAnimationEndListener.onMediaRelease();
    }

    public void releaseExtractor() {
        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }
        if (mHandler != null) {
            mHandler.getLooper().quitSafely();
        }
    }

    public void setOnMediaCodecListener(OnMediaCodecListener listener) {
        this.listener = listener;
    }

    private class MediaCodecBufferCallback extends MediaCodec.Callback {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            // 记录可用的输入缓冲区下标，送帧时使用
            mAvailableInputBufferIndexes.add(index);
            if (listener != null) {
                listener.onInputBufferAvailable();
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index,
                                            MediaCodec.BufferInfo info) {
            // Index and info are added together so the two queues stay aligned.
            mAvailableOutputBufferIndexes.add(index);
            mAvailableOutputBufferInfo.add(info);
            if (listener != null) {
                listener.onOutputBufferAvailable(mediaCodec, info);
            }
        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            LogUtil.e(TAG, "call back error : " + e.getLocalizedMessage());
            if (listener != null) {
                listener.onError(e);
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec,
                                       MediaFormat mediaFormat) {
            LogUtil.i(TAG, "onOutputFormatChanged");
        }
    }

    public void setIsFirstFrame(boolean isFirstFrame) {
        this.isFirstFrame = isFirstFrame;
    }

    /**
     * time is in microseconds, as MediaExtractor.seekTo expects. Returns true only when the codec
     * is started (state 3), the seek succeeds and a sample is queued. A false return because no
     * input buffer is free leaves the state unchanged.
     */
    public boolean seekToFrame(long time) {
        if (mediaExtractor == null || mediaCodec == null) {
            LogUtil.e(TAG, "sendFrame, but media is null");
            return false;
        }
        if (state != 3) {
            LogUtil.w(TAG, "sendFrame, but state = %d", state);
            return false;
        }

        try {
            Trace.beginSection("seekTo");
            // 根据时间 找到最近的关键帧
            mediaExtractor.seekTo(time, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            Trace.endSection();
        } catch (IllegalStateException e) {
            LogUtil.e(TAG, "seekToFrame not in running", e);
            return false;
        }
        return queueInputBuffer();
    }

    private void clear() {
        mAvailableInputBufferIndexes.clear();
        mAvailableOutputBufferIndexes.clear();
        mAvailableOutputBufferInfo.clear();
    }

    private boolean queueInputBuffer() {
        LogUtil.i(TAG, "qb: ");
        if (mAvailableInputBufferIndexes.isEmpty()) {
            LogUtil.w(TAG, "input buffer is empty");
            return false;
        }

        ByteBuffer inputBuffer = null;
        int sampleSize = 0;
        long sampleTime = 0;
        int flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
        int inputBufferIndex = -1;
        try {
            inputBufferIndex = mAvailableInputBufferIndexes.remove();

            if (mediaCodec != null) {
                inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
            }
            if (inputBuffer == null) {
                LogUtil.i(TAG, "inputBuffer is null");
                return false;
            }
            // 读取当前采样数据到 inputBuffer 并且返回大小
            sampleSize = mediaExtractor.readSampleData(inputBuffer, 0);
            sampleTime = mediaExtractor.getSampleTime();
            flags = mediaExtractor.getSampleFlags();
            // A negative sample time means the extractor has no current sample, for example past
            // the end of the stream; the index goes back to the queue so a later call can use it.
            if (sampleTime < 0) {
                LogUtil.w(TAG, "sampleTime is invalid: %d", sampleTime);
                mAvailableInputBufferIndexes.add(inputBufferIndex);
                return false;
            }
        } catch (IllegalStateException | NoSuchElementException
                | IllegalArgumentException throwable) {
            LogUtil.e(TAG, "queueInputBuffer getSampleFlags: ", throwable);
            state = 6;
            return false;
        }
        // Passes the extractor's own sample flags, so sync and end-of-stream markers reach the
        // codec as read.
        return queueInputBuffer(inputBufferIndex, sampleSize, sampleTime, flags);
    }

    private boolean queueInputBuffer(int inputBufferIndex, int sampleSize, long sampleTime, int flags) {
        try {
            Trace.beginSection("queueInputBuffer");
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, sampleTime, flags);
            Trace.endSection();
        } catch (IllegalStateException | IllegalArgumentException exception) {
            LogUtil.e(TAG, "queueInputBuffer: ", exception);
            state = 6;
            return false;
        }
        return true;
    }

    public boolean releaseOutputBuffer(MediaCodec mediaCodec) {
        // Both queues must hold an entry. The info is removed after the frame is released, or
        // together with its index when the release fails.
        if (mAvailableOutputBufferIndexes.isEmpty() || mAvailableOutputBufferInfo.isEmpty()) {
            // Returns false without touching the codec when no decoded frame is waiting.
            return false;
        }
        try {
            releaseOutputBufferWithPTS(mediaCodec);
        } catch (IllegalStateException | NoSuchElementException exception) {
            LogUtil.e(TAG, "releaseOutputBuffer ", exception);
            mAvailableOutputBufferInfo.poll();
            BigDataReporter.reportOnCommandFailed(
                    "releaseOutputBuffer", "FoldableWallpaper",
                    exception.getLocalizedMessage(), mConfig);
            return false;
        }

        // 渲染到屏幕上了
        MediaCodec.BufferInfo bufferInfo = null;
        if (!mAvailableOutputBufferInfo.isEmpty()) {
            bufferInfo = mAvailableOutputBufferInfo.remove();
        }
        // BUFFER_FLAG_END_OF_STREAM is 4, so this test holds exactly when the released frame
        // carried that flag; state 4 then marks playback as finished.
        if (bufferInfo != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 4) {
            LogUtil.i(TAG, "releaseOutputBuffer BUFFER_FLAG_END_OF_STREAM");
            state = 4;
        }
        return true;
    }

    /**
     * Pacing with the 11 ms interval: the first frame, at time T, renders now and sets the base to
     * T+11ms with count 1. The next frame targets base + 11ms x 1 = T+22ms. If it arrives at
     * T+5ms, diff is 17 ms, the codec is told to render at T+22ms, and the count becomes 2, so the
     * following frame targets T+33ms. A frame arriving after its target renders at once and
     * re-bases to now with count 1.
     */
    public void releaseOutputBufferWithPTS(MediaCodec mediaCodec) {
        if (isFirstFrame) {
            isFirstFrame = false;
            // 第一帧立即渲染，后续帧以此时刻加一帧时长为基准
            long pts = getPerFrameNsValue();
            startReleaseTimeNs = System.nanoTime() + pts;
            LogUtil.i(TAG, "release immediately. %d", startReleaseTimeNs);
            mediaCodec.releaseOutputBuffer(mAvailableOutputBufferIndexes.remove(), true);
            onMediaFirsFrameReady();
            renderFrameCount.set(1);
            return;
        } else {
            // 离释放的时间还有多久
            long releaseTimeNs = startReleaseTimeNs + getPerFrameNsValue() * renderFrameCount.get();
            long diff = releaseTimeNs - System.nanoTime();
            LogUtil.i(TAG, ", diff %d %d", (diff / 1000000), releaseTimeNs);
            if (diff < 0) {
                mediaCodec.releaseOutputBuffer(mAvailableOutputBufferIndexes.remove(), true);
                renderFrameCount.set(1);
                // Re-basing after a late frame drops the accumulated schedule instead of hurrying
                // later frames to catch up.
                startReleaseTimeNs = System.nanoTime();
            } else {
                // 只有当下次释放的时刻还没到，才按指定时间戳释放
                mediaCodec.releaseOutputBuffer(mAvailableOutputBufferIndexes.remove(), releaseTimeNs);
                renderFrameCount.getAndIncrement();
            }
        }
        LogUtil.i(TAG, "rfc: " + renderFrameCount.get());
    }

    public void onMediaFirsFrameReady() {
        if (onAnimationEndListener != null) {
            onAnimationEndListener.onMediaFirsFrameReady();
        }
    }

    /**
     * Fixed interval of 11,000,000 ns, that is 11 ms per frame or about 91 frames per second; it
     * is not read from mediaFormat.
     */
    public long getPerFrameNsValue() {
        return 11000000L;
    }
}
