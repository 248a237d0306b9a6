/*
 * Drives a MediaCodec video decoder that is fed from a MediaExtractorWrapper and renders onto a
 * Surface. In async mode the codec callback fills the input-index and output-buffer queues. In
 * sync mode, updateBuffers polls the codec with a zero timeout, and writeSample and popSample call
 * it before they use the queues. The int mState records the lifecycle and decides what prepare
 * does. The extractor wrapper and surface must be set before prepare, and prepare must succeed
 * before samples are written or popped. After release, the next prepare builds a new decoder.
 */
package com.hihonor.wallpaper.outfold.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.hihonor.wallpaper.utils.LogUtil;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class MediaCodecWrapper {
    private static final String TAG = "MCW";

    /**
     * Caps each polling loop in updateBuffers so that one call cannot spin without end.
     */
    public static final int MAX_NUMBER_GET_BUFFERS = 100;
    public static final int NULL = -2;
    public static final int ERROR = -1;
    public static final int UNINITIALIZED = 0;
    public static final int CONFIGURED = 1;
    public static final int FLUSHED = 2;
    public static final int RUNNING = 3;
    public static final int END_OF_STREAM = 4;
    public static final int RELEASED = 5;

    /**
     * NULL means no decoder has been created yet, and prepare treats it like RELEASED.
     */
    private int mState = NULL;

    private boolean mAsync = false;

    private MediaCodec mDecoder;
    private MediaExtractorWrapper mExtractorWrapper;
    private Surface mSurface;

    /**
     * Stays -1 until a sample is queued, and release resets it to 0 rather than -1.
     */
    private long mCurrentInputSampleTime = -1;
    private int mRotation = 0;
    /**
     * Makes onFirstFrameReady fire at most once per decoder lifetime, and release clears it.
     */
    private AtomicBoolean mFirstFrameReady = new AtomicBoolean(false);

    private Queue<Integer> mAvailableInputBuffers = new ArrayDeque<>();
    private Queue<OutputBuffer> mAvailableOutputBuffers = new ArrayDeque<>();

    private Listener mListener;
    private OutputBuffer mOutputBuffer;

    public interface Listener {
        default void onFirstFrameReady() {}
        default void onError(MediaCodec.CodecException e) {}
        default void onInputBufferAvailable(int index) {}
        default void onOutputBufferAvailable(OutputBuffer buffer) {}
        default void onOutputFormatChanged(MediaFormat format) {}
        default void onLastFrameReady() {}
    }

    public MediaCodecWrapper() {
        mAsync = false;
    }

    /**
     * The callback is built here because prepare hands mCallback to setCallback when it creates
     * the decoder; in sync mode mCallback stays null.
     */
    public MediaCodecWrapper(boolean async) {
        mAsync = async;
        if (async) {
            initCallBack();
        }
    }

    private void initCallBack() {
        mCallback = new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                LogUtil.i(TAG, "mAvailableInputBuffers ", index);
                // Queued indices are used in order by writeSample.
                mAvailableInputBuffers.add(index);
                if (mListener != null) {
                    mListener.onInputBufferAvailable(index);
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
                // Only this async path records rotation; the sync path in updateBuffers
                // leaves it at 0.
                OutputBuffer buffer = new OutputBuffer(bufferInfo.presentationTimeUs, index, mRotation, bufferInfo.flags);
                mAvailableOutputBuffers.add(buffer);
                if (mListener != null) {
                    mListener.onOutputBufferAvailable(buffer);
                }
            }

            @Override
            public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                LogUtil.e(TAG, "onError", e);
                if (mListener != null) {
                    mListener.onError(e);
                }
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat mediaFormat) {
                LogUtil.i(TAG, "onOutputFormatChanged format : %s", mediaFormat);
                if (mListener != null) {
                    mListener.onOutputFormatChanged(mediaFormat);
                }
            }
        };
    }

    public void setMediaExtractorWrapper(MediaExtractorWrapper extractorWrapper) {
        mExtractorWrapper = extractorWrapper;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public Surface getSurface() {
        return mSurface;
    }

    /**
     * Returns false and sets ERROR on any exception, so the next call releases the decoder and
     * builds it again. From ERROR, release() sets RELEASED and a null decoder, and the null check
     * then creates a fresh decoder in state UNINITIALIZED. A fresh decoder is configured and
     * started, ending in RUNNING (async) or FLUSHED (sync). Any other state is flushed and its
     * queues are emptied, because those indices are void after a flush.
     */
    public boolean prepare() {
        try {
            LogUtil.i(TAG, "prepare start state : %d", mState);
            if (mState == ERROR) {
                release();
            }
            if (mDecoder == null) {
                mDecoder = MediaCodec.createDecoderByType(mExtractorWrapper.getVideoFormat().getString(MediaFormat.KEY_MIME));
                if (mAsync) {
                    mDecoder.setCallback(mCallback);
                }
                mState = UNINITIALIZED;
            }

            if (mState == UNINITIALIZED) {
                mDecoder.configure(mExtractorWrapper.getVideoFormat(), mSurface, null, 0);
                mDecoder.start();
                // Rotation is read only on a fresh configure; the other branches keep the old
                // value.
                mRotation = mExtractorWrapper.getRotation();
                mState = mAsync ? RUNNING : FLUSHED;
            } else if (mState == CONFIGURED) {
                mDecoder.start();
                mState = mAsync ? RUNNING : FLUSHED;
            } else {
                if (mState == FLUSHED && mAsync) {
                    mDecoder.start();
                    mState = RUNNING;
                }
                mDecoder.flush();
                mAvailableInputBuffers.clear();
                mAvailableOutputBuffers.clear();
                // In async mode the codec must be started again after flush before callbacks
                // resume.
                if (mAsync) {
                    mDecoder.start();
                    mState = RUNNING;
                } else {
                    mState = FLUSHED;
                }
            }
            LogUtil.i(TAG, "prepare end");
            return true;
        } catch (Exception e) {
            mState = ERROR;
            LogUtil.e(TAG, "prepare error", e);
            return false;
        }
    }

    /**
     * Only acts in FLUSHED or RUNNING. Each loop dequeues with a zero timeout until
     * INFO_TRY_AGAIN_LATER. An exception is logged and still counts toward the cap, so hitting
     * MAX_NUMBER_GET_BUFFERS means the loop never saw INFO_TRY_AGAIN_LATER.
     */
    public void updateBuffers() {
        LogUtil.i(TAG, "updateBuffers start state : %d", mState);
        if (mState != FLUSHED && mState != RUNNING) {
            return;
        }

        int i = 0;
        while (i < MAX_NUMBER_GET_BUFFERS) {
            try {
                int index = mDecoder.dequeueInputBuffer(0);
                LogUtil.i(TAG, "updateBuffers input index : %d, count : %d", index, i);
                if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    mAvailableInputBuffers.add(index);
                    // Getting any input buffer moves a sync decoder from FLUSHED to RUNNING.
                    mState = RUNNING;
                } else {
                    break;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "dequeueInputBuffer error", e);
            }
            i++;
        }
        if (i == MAX_NUMBER_GET_BUFFERS) {
            LogUtil.e(TAG, "updateBuffers dequeueInputBuffer error");
        }

        // Reused for every dequeue; each OutputBuffer copies its fields, so reuse is harmless.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        i = 0;
        while (i < MAX_NUMBER_GET_BUFFERS) {
            try {
                int index = mDecoder.dequeueOutputBuffer(bufferInfo, 0);
                LogUtil.i(TAG, "updateBuffers output index : %d, count : %d", index, i);
                if (index != MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Negative non-try-again codes, such as a format change, are skipped and
                    // polling goes on.
                    if (index >= 0) {
                        mAvailableOutputBuffers.add(new OutputBuffer(bufferInfo.presentationTimeUs, index, 0, bufferInfo.flags));
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "dequeueOutputBuffer error", e);
            }
            i++;
        }
        if (i == MAX_NUMBER_GET_BUFFERS) {
            LogUtil.e(TAG, "updateBuffers dequeueOutputBuffer error");
        }

        LogUtil.i(TAG, "updateBuffers end");
    }

    public boolean writeSample() {
        return writeSample(0);
    }

    /**
     * forceFlag is OR-ed into the extractor's flags; for example, extractor flag 1 with forceFlag
     * 4 gives 5. The extractor is not advanced here, so the same sample is read again unless the
     * caller moves it on. Returns true only when real sample data was queued.
     */
    public boolean writeSample(int forceFlag) {
        if (!mAsync) {
            updateBuffers();
        }
        if (!mAvailableInputBuffers.isEmpty()) {
            try {
                MediaExtractor extractor = mExtractorWrapper.getMediaExtractor();
                long sampleTime = extractor.getSampleTime();
                int extractorFlag = extractor.getSampleFlags();
                int flag = forceFlag > 0 ? (extractorFlag | forceFlag) : extractorFlag;
                int sampleSize = (int)extractor.getSampleSize();
                int index = mAvailableInputBuffers.element();
                LogUtil.i(TAG, "st : %d, f : %d, s : %d, i : %d", sampleTime, flag, sampleSize, index);
                // The index is consumed before the end-of-stream check, so an end-of-stream buffer
                // or a failed read still uses it up.
                mAvailableInputBuffers.remove();

                // A negative sample time means the extractor has run out, so an empty buffer
                // carrying the end-of-stream flag is queued.
                if (sampleTime < 0) {
                    mDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    return false;
                } else {
                    ByteBuffer inputBuffer = mDecoder.getInputBuffer(index);
                    if (inputBuffer != null) {
                        sampleSize = extractor.readSampleData(inputBuffer, 0);
                        mCurrentInputSampleTime = sampleTime;
                        mDecoder.queueInputBuffer(index, 0, sampleSize, sampleTime, flag);
                        return true;
                    }  else {
                        LogUtil.e(TAG, "inputBuffer == null");
                        return false;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "writeSample error", e);
                return false;
            }
        } else {
            LogUtil.i(TAG, "IB is empty s : %d", mState);
            return false;
        }
    }

    /**
     * releaseOutputBuffer with true renders the frame to the surface. The popped buffer is then
     * kept as the last rendered frame. It is removed from the queue before rendering, so an
     * exception drops it and returns null.
     */
    public OutputBuffer popSample() {
        if (!mAsync) {
            updateBuffers();
        }

        if (!mAvailableOutputBuffers.isEmpty()) {
            OutputBuffer op = mAvailableOutputBuffers.remove();
            try {
                mDecoder.releaseOutputBuffer(op.index, true);
                mOutputBuffer = op;
                if (mListener != null) {
                    // If no listener is set, the flag stays false and the first-frame event fires
                    // on a later pop instead.
                    if (mFirstFrameReady.compareAndSet(false, true)) {
                        mListener.onFirstFrameReady();
                    }
                }
                if (mListener != null) {
                    // The last-frame event fires when the buffer's flags equal
                    // BUFFER_FLAG_END_OF_STREAM.
                    if (op.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        mListener.onLastFrameReady();
                    }
                }
                return op;
            } catch (Exception e) {
                return null;
            }
        } else {
            LogUtil.i(TAG, "OB is empty s : %d", mState);
            return null;
        }
    }

    public MediaCodec getDecoder() {
        return mDecoder;
    }

    public int getState() {
        return mState;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public long getCurrentInputSampleTime() {
        return mCurrentInputSampleTime;
    }

    public void setCurrentInputSampleTime(long time) {
        mCurrentInputSampleTime = time;
        LogUtil.i(TAG, "setCurrentInputSampleTime " + mCurrentInputSampleTime);
    }

    public OutputBuffer getOutputBuffer() {
        return mOutputBuffer;
    }

    private MediaCodec.Callback mCallback;

    /**
     * Release errors are logged only. The decoder reference is cleared anyway, so prepare will
     * build a new one.
     */
    public void release() {
        LogUtil.i(TAG, "release start");
        if (mDecoder != null) {
            try {
                LogUtil.i(TAG, "release codec : %s", mDecoder);
                mDecoder.release();
            } catch (Exception e) {
                LogUtil.e(TAG, "release error", e);
            }
            mDecoder = null;
        }
        mState = RELEASED;
        mAvailableInputBuffers.clear();
        mAvailableOutputBuffers.clear();
        mFirstFrameReady.compareAndSet(true, false);
        mCurrentInputSampleTime = 0;
        mOutputBuffer = null;
        LogUtil.i(TAG, "release end");
    }

    /**
     * On success, queued indices are dropped and the state becomes FLUSHED, after which sync
     * writes work at once and async use needs prepare to restart the codec. On an exception the
     * state is left unchanged.
     */
    public void flush() {
        LogUtil.i(TAG, "flush");
        if (mDecoder != null) {
            try {
                mDecoder.flush();
                mAvailableInputBuffers.clear();
                mAvailableOutputBuffers.clear();
                mState = FLUSHED;
            } catch (Exception e) {
                LogUtil.e(TAG, "flush error", e);
            }
        }
    }
}
