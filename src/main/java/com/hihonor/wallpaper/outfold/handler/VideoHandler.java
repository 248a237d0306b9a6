/*
 * Drives a video wallpaper by turning a fold angle into a target frame timestamp and decoding
 * toward it one frame at a time on a Handler. onSensorChanged maps the degree to mTargetPts and
 * posts MESSAGE_DEGREE_UPDATED, which posts MESSAGE_PLAY_MEDIA. Each play message decodes one
 * sample, updates mCurrentPts, then advances or seeks backward and reposts itself until the
 * current frame is within one frame interval of the target. Visibility, surface, configuration and
 * frozen-screen callbacks pause, resume or release the decoder. onCreate must run first, because
 * it creates the wrappers and the Handler that every other path posts to.
 */
package com.hihonor.wallpaper.outfold.handler;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.outfold.media.MediaCodecWrapper;
import com.hihonor.wallpaper.outfold.media.MediaExtractorWrapper;
import com.hihonor.wallpaper.outfold.media.OutputBuffer;
import com.hihonor.wallpaper.outfold.view.VideoView;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class VideoHandler extends BaseHandler {

    /**
     * The usable angle runs from START_DEGREE to START_DEGREE + DURING_DEGREE, which is 6 + 168 =
     * 174, the same value as END_DEGREE.
     */
    public static final float START_DEGREE = 6.0F;
    public static final float DURING_DEGREE = 168.0F;
    protected final String mWallpaperName;
    protected final Context mContext;
    protected String TAG = "VideoHandler";
    protected Handler mHandler;
    protected MediaExtractorWrapper mExtractorWrapper;
    protected MediaCodecWrapper mCodecWrapper;
    protected volatile int mSurfaceHeight = 0;
    /**
     * A value of -1 means no degree has been set yet; tryInitCurrDegree only fills it in while it
     * is still negative.
     */
    protected float mCurrDegree = -1.0F;
    /**
     * Microseconds; -1 means no frame has been shown, and the play and prepare paths replace it
     * with 0.
     */
    protected volatile long mCurrentPts = -1L;
    /**
     * Degrees covered by one video frame, recomputed as DURING_DEGREE / frame count; with 100
     * frames that is 1.68.
     */
    protected float mDegreeSpan = 0.01f;
    /**
     * Microseconds: 1000 / 50 * 1000 = 20000, so the play loop, which divides by 1000, reposts
     * about every 20 ms.
     */
    protected long mFrameRenderInterval = 1000 / 50 * 1000;
    protected String mVideoName;
    protected VideoView.MediaStateChangeListener mMediaStateChangeListener;
    protected final Lock mLock = new ReentrantLock();
    protected volatile boolean mParamsInit = false;
    protected volatile boolean mReleaseMedia = false;
    /**
     * Microseconds; -1 means no target, and the play loop then only moves forward.
     */
    protected volatile long mTargetPts = -1L;
    protected int mTotalFrameCount = DEFAULT_TOTAL_FRAME;
    protected long mVideoDuration = 2 * 1000 * 1000L;
    /**
     * Defaults to 20000 µs (50 fps) until setVideoConfig reads the real value from the extractor.
     */
    protected long mVideoFrameInterval = 1000 * 1000L / 50;
    /**
     * Last usable timestamp, one frame before the end: 2,000,000 - 20,000 = 1,980,000 µs with the
     * defaults.
     */
    protected long mEndPts = mVideoDuration - mVideoFrameInterval;
    protected volatile boolean mVisible = false;
    protected volatile boolean mWaitSurface = false;
    protected volatile int width = 0;
    private static final long CLOSE_VISIBLE_PTS = 0L;
    private static final int DEFALUT_FRAME_STEP = 1;
    private static final int DEFALUT_LAST_TWO_FRAME = 2;
    private static final int MESSAGE_FROZEN_START = 5;
    private static final int MESSAGE_FROZEN_STOP = 6;
    protected volatile boolean mForcePauseVideo = false;
    private static final int RELEASE_MEDIA_DELAY_MILLIS = 1000;
    private static final int DELAY_TIME_2 = 2000;
    private static final float END_DEGREE = 174.0f;
    private static final float DEGREE_THRESHOLD = 2.0f;
    private long frozenTime = 0L;
    private boolean mIsRecording = false;
    private float preDegree = 0.0f;
    /**
     * Within this many frames of the target, getInterval falls back to single-frame steps; 0
     * changes the rule to "closer than frameStep".
     */
    private int lastFixedFrame = 10;
    /**
     * Frames skipped per backward seek while far from the target.
     */
    private int frameStep = DEFALUT_FRAME_STEP;

    /**
     * Divides by the default frame count now; setVideoConfig replaces mDegreeSpan once the video's
     * own frame count is known.
     */
    public VideoHandler(Context context, String wallpaperName) {
        TAG = TAG + "_" + wallpaperName;
        mContext = context;
        mWallpaperName = wallpaperName;
        mDegreeSpan = DURING_DEGREE / mTotalFrameCount;
        LogUtil.i(TAG, "mDegreeSpan = " + mDegreeSpan);
    }

    /**
     * Chooses how many frames a backward seek jumps. Example with frameStep 3 and lastFixedFrame
     * 10: a gap of 20 frames gives 3, a gap of 5 gives 1; with lastFixedFrame 0, a gap of 2 is
     * below 3 and gives 1.
     */
    private int getInterval(int currentFrame, int targetFrame) {
        int frameInterval = frameStep;
        int  dFrame = Math.abs(currentFrame - targetFrame);
        if (lastFixedFrame == 0 && dFrame < frameInterval) {
            frameInterval = DEFALUT_FRAME_STEP;
        }
        if (lastFixedFrame != 0 && dFrame <= lastFixedFrame) {
            frameInterval = DEFALUT_FRAME_STEP;
        }
        LogUtil.i(TAG, "getInterval: %d %d %d", frameInterval, dFrame, lastFixedFrame);
        return frameInterval;
    }

    /**
     * The codec wrappers are created before the Handler, so any message the Handler handles
     * already finds them set.
     */
    @Override
    public void onCreate(Context context) {
        initMediaCodec();
        initHandler();
    }

    /**
     * call when screen frozen
     */
    @Override
    public void onFrozenStart() {
        LogUtil.w(TAG, "onFrozenStart, pauseVideo");
        sendMessage(MESSAGE_FROZEN_START);
    }

    /**
     * start and resume video
     */
    @Override
    public void onFrozenStop() {
        LogUtil.w(TAG, "onFrozenStop resumeVideo");
        sendMessage(MESSAGE_FROZEN_STOP);
    }

    /**
     * Removing queued copies first leaves at most one pending message of this kind from this
     * helper, so repeated calls collapse into one.
     */
    public void sendMessage(int msg) {
        if (mHandler != null) {
            mHandler.removeMessages(msg);
            mHandler.sendEmptyMessage(msg);
        }
    }

    public void sendMessageDelay(int msg, long delayTime) {
        if (mHandler != null) {
            mHandler.removeMessages(msg);
            mHandler.sendEmptyMessageDelayed(msg, delayTime);
        }
    }

    /**
     * All playback, release and frozen-state work runs in this single callback, so the decoder is
     * only touched on one thread.
     */
    private void initHandler() {
        // Messages run on the looper of the thread that called onCreate, so that thread needs a
        // Looper.
        mHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // A repeat onFrozenStart removes and re-sends this message, and the new
                    // delayed stop replaces the pending one, so the pause lasts 500 ms after the
                    // last call.
                    case MESSAGE_FROZEN_START: {
                        frozenTime = System.currentTimeMillis();
                        mForcePauseVideo = true;
                        if (mHandler != null) {
                            mHandler.removeMessages(MESSAGE_PLAY_MEDIA);
                        }
                        LogUtil.i(TAG, "send onFrozen end delay 1500");
                        sendMessageDelay(MESSAGE_FROZEN_STOP, 500);
                        break;
                    }
                    // Clears the pause and restarts the play loop at once, whether it was posted
                    // by onFrozenStop or by the 500 ms timer.
                    case MESSAGE_FROZEN_STOP: {
                        long time = System.currentTimeMillis();
                        LogUtil.w(TAG, "Screen onFrozen for Wallpaper : time = " + (time - frozenTime));
                        mForcePauseVideo = false;
                        sendMessageDelay(MESSAGE_PLAY_MEDIA, 0);
                        break;
                    }
                    // Any pending delayed release is cancelled so a new angle keeps the decoder
                    // alive instead of tearing it down mid-move.
                    case MESSAGE_DEGREE_UPDATED:
                        if (mCodecWrapper != null) {
                            if (mForcePauseVideo) {
                                LogUtil.i(TAG, "MESSAGE_DEGREE_UPDATED: mForcePauseVideo so break");
                                break;
                            }
                            LogUtil.i(TAG, "sendMessage MESSAGE_PLAY_MEDIA");
                            if (mHandler != null) {
                                mHandler.removeMessages(MESSAGE_RELEASE_MEDIA);
                            }
                            sendMessage(MESSAGE_PLAY_MEDIA);
                        }
                        break;
                    case MESSAGE_RELEASE_MEDIA:
                        releaseMedia();
                        break;
                    // One pass of the play loop: decode one sample, record its timestamp, then
                    // either stop near the target or step and repost.
                    case MESSAGE_PLAY_MEDIA:
                        if (mCodecWrapper == null) {
                            LogUtil.i(TAG, "mCodecWrapper == null");
                            break;
                        } else if (mExtractorWrapper == null) {
                            LogUtil.i(TAG, "mExtractorWrapper == null");
                            break;
                        } else if (mForcePauseVideo) {
                            LogUtil.i(TAG, "MESSAGE_PLAY_MEDIA: mForcePauseVideo so break");
                            break;
                        }

                        LogUtil.i(TAG, "getMessage MESSAGE_PLAY_MEDIA");
                        mHandler.removeMessages(MESSAGE_RELEASE_MEDIA);
                        // The decoder is missing after a release, so the first play message after
                        // one rebuilds it before writing samples.
                        if (mCodecWrapper.getDecoder() == null) {
                            LogUtil.i(TAG, "prepareMedia MESSAGE_PLAY_MEDIA");
                            prepareMedia(false);
                        }

                        // moreSamples gates the advance or seek below; when it is false the loop
                        // still reposts but does not move the extractor.
                        boolean moreSamples = mCodecWrapper.writeSample();
                        LogUtil.i(TAG, "startpopSample");
                        OutputBuffer outputBuffer = mCodecWrapper.popSample();
                        long startRenderTime = SystemClock.elapsedRealtime();

                        if (mCodecWrapper.getDecoder() != null) {
                            if (outputBuffer != null) {
                                setCurrentPts(outputBuffer.presentationTimeUs);
                                LogUtil.i(TAG, "outputBuffer.presentationTimeUs = " + mCurrentPts);
                            } else if (mCurrentPts < 0L) {
                                setCurrentPts(0L);
                                LogUtil.i(TAG, "setCurrentPts(0) when play");
                            } else {
                                LogUtil.i(TAG, "other");
                            }

                            // target frame reached, check again later
                            if ((mTargetPts >= 0L) && Math.abs(mCurrentPts - mTargetPts) < mVideoFrameInterval) {
                                // Polls again in 2 s while parked on the target. A new degree
                                // posts MESSAGE_PLAY_MEDIA, which replaces this delayed copy.
                                sendMessageDelay(MESSAGE_PLAY_MEDIA, 2 * 1000L);

                                LogUtil.i(TAG, "dPts < mFrameInterval , so break. mCurrentPts = " + mCurrentPts + " mTargetPts = " + mTargetPts);
                                break;
                            }

                            // The step direction depends on where the current frame sits relative
                            // to the target, so this runs only after the stop check above.
                            if (moreSamples) {

                                // A -1 sample time is treated as 0, so a backward seek then clamps
                                // at the start of the video.
                                long sampleTime = mExtractorWrapper.getMediaExtractor().getSampleTime();
                                if (sampleTime == -1) {
                                    sampleTime = 0;
                                }
                                // Timestamps are turned into frame numbers by dividing by the
                                // frame interval, e.g. 960,000 / 20,000 = frame 48.
                                int interval = getInterval((int)(mCurrentPts/mVideoFrameInterval), (int)(mTargetPts/mVideoFrameInterval));
                                // Forward playback is just the next sample; only going backward
                                // needs a seek. Example: sampleTime 1,000,000, interval 20,000 and
                                // step 3 seek to 940,000.
                                if (mTargetPts < 0L || mCurrentPts < mTargetPts) {
                                    mExtractorWrapper.getMediaExtractor().advance();
                                } else {
                                    //when change degree, only seek frame by frame.
                                    long seekPts = Math.max(0L, sampleTime - mVideoFrameInterval * interval);
                                    mExtractorWrapper.seekTo(seekPts);
                                    setCurrentPts(seekPts);
                                    LogUtil.i(TAG, "-seekPts = " + seekPts + " sampleTime:" + sampleTime);
                                }
                            }
                            // Keeps the loop near the render interval: 20 ms minus the time this
                            // pass took, so a pass of 25 ms reposts with no delay.
                            sendMessageDelay(MESSAGE_PLAY_MEDIA, Math.max(mFrameRenderInterval / 1000 - (SystemClock.elapsedRealtime() - startRenderTime), 0));
                        }
                        break;
                    default:
                        LogUtil.i(TAG, "null");
                        break;
                }
                return true;
            }
        });

        LogUtil.i(TAG, "initHandler end");
    }

    /**
     * The extractor wrapper must be attached to the codec wrapper before any prepare, because
     * prepareMedia reads samples through it.
     */
    private void initMediaCodec() {
        mExtractorWrapper = new MediaExtractorWrapper(mContext);
        mCodecWrapper = new MediaCodecWrapper(true);
        mCodecWrapper.setMediaExtractorWrapper(mExtractorWrapper);
        mCodecWrapper.setListener(new MediaCodecWrapper.Listener() {
            @Override
            public void onFirstFrameReady() {
                LogUtil.i(TAG, "onFirstFrameReady");
                if (mMediaStateChangeListener != null) {
                    mMediaStateChangeListener.onMediaFirstReady();
                }
            }

            // The decoder is released at the last frame; if the angle moved more than one frame
            // away meanwhile, a new play message rebuilds it and continues.
            @Override
            public void onLastFrameReady() {
                LogUtil.i(TAG, "onLastFrameReady, mTargetPts = " + mTargetPts);
                releaseMedia();
                if (Math.abs(mCurrentPts - mTargetPts) > mVideoFrameInterval) {
                    LogUtil.i(TAG, "mTargetPts has Change to : " + mTargetPts
                            + " when onLastFrameReady");
                    sendMessage(MESSAGE_PLAY_MEDIA);
                }
            }

            // Only ERROR_RECLAIMED is acted on: it runs a shell kill -9 on this process's own pid;
            // every other error code is only received and ignored.
            @Override
            public void onError(MediaCodec.CodecException e) {
                if (e.getErrorCode() == MediaCodec.CodecException.ERROR_RECLAIMED) {
                    LogUtil.i(TAG, "onError : receive error from framework");
                    int pid = android.os.Process.myPid();
                    String command = "kill -9 " + pid;
                    LogUtil.i(TAG, "pid : " + pid);
                    Process process = null;
                    try {
                        process = Runtime.getRuntime().exec(command);
                        process.waitFor();
                    } catch (IOException | InterruptedException ioException) {
                        LogUtil.e(TAG, "IOException : " + ioException);
                    } finally {
                        if (process != null) {
                            process.destroy();
                        }
                    }
                }
            }
        });

        LogUtil.i(TAG, "initMediaCodec end");
    }

    /**
     * Any angle below START_DEGREE maps to the first frame interval rather than 0.
     */
    public long getTargetPtsByDegree(float currDegree) {
        if (currDegree < START_DEGREE) {
            return mVideoFrameInterval;
        }

        //degree start at 6, every frame degree add mDegreeSpan(Degree). we use 0.001 for greater robustness
        int targetFrame = Math.min((int) Math.floor((currDegree - START_DEGREE) / mDegreeSpan + 0.001F), mTotalFrameCount);
        // The result is clamped to [mVideoFrameInterval, mEndPts]; frame 50 at 20,000 µs gives
        // 1,000,000, and 174 degrees with 100 frames gives 2,000,000, clamped to 1,980,000.
        return Math.max(Math.min((long) (mVideoFrameInterval * targetFrame + 0.5f), mEndPts), mVideoFrameInterval);
    }

    /**
     * The surface is handed to the codec wrapper first, since prepareMedia refuses to build the
     * decoder while the surface is missing.
     */
    @Override
    public void onSurfaceCreated(Surface surface) {
        mCodecWrapper.setSurface(surface);
        LogUtil.i(TAG, "mCodecWrapper setSurface");

        // Playback is resumed only if an earlier prepare stopped because there was no surface, and
        // only if no release happened since then.
        if (mWaitSurface && !mReleaseMedia) {
            LogUtil.i(TAG, "surface create, start play");
            if (mHandler != null) {
                mHandler.removeMessages(MESSAGE_RELEASE_MEDIA);
            }
            sendMessage(MESSAGE_PLAY_MEDIA);
        }
        mWaitSurface = false;
    }

    /**
     * While recording, configuration changes do not restart the play loop.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        LogUtil.i(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(configuration);
        if (mIsRecording) {
            LogUtil.i(TAG, "isRecording");
            return;
        }
        if (mVisible && mHandler != null) {
            LogUtil.e(TAG, "onConfigurationChanged degree = " + mCurrDegree + " currentPts = " + mCurrentPts + " mTargetPts = " + mTargetPts);
            mHandler.removeMessages(MESSAGE_PLAY_MEDIA);
            mHandler.removeMessages(MESSAGE_RELEASE_MEDIA);
            // When media was already released, it is released again before replaying, so the play
            // message starts from a fresh prepare.
            if (mReleaseMedia) {
                LogUtil.e(TAG, "force release media, make sure the seek actions when prepare");
                releaseMedia();
            }
            mHandler.sendEmptyMessage(MESSAGE_PLAY_MEDIA);
        }
    }

    /**
     * The first surface size triggers a reset prepare, which can derive the start angle from the
     * size; stop clears mParamsInit so this repeats after a teardown.
     */
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged");
        this.width = width;
        this.mSurfaceHeight = height;
        if (!mParamsInit) {
            prepareMedia(true);
        }
    }

    /**
     * Example: 1080 x 2400 gives 0.45, so collapsed; 2200 x 2400 gives about 0.92, so not
     * collapsed.
     */
    public boolean isCollapsed(int width, int height) {
        return (float) Math.min(width, height) / (float) Math.max(width, height) <= 0.5f;
    }

    /**
     * Acts only on a real change of visibility, so repeated calls with the same value do nothing.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        LogUtil.i(TAG, "onVisibilityChanged" + visible + "mCurrentPts:" + mCurrentPts + " mTargetPts:" + mTargetPts + " mVideoFrameInterval:" + mVideoFrameInterval);
        if (mVisible != visible && null != mHandler) {
            mVisible = visible;
            if (!visible) {
                mHandler.removeMessages(MESSAGE_PLAY_MEDIA);
                // Release waits 1 s. Becoming visible again within that time removes
                // MESSAGE_RELEASE_MEDIA and keeps the decoder.
                sendMessageDelay(MESSAGE_RELEASE_MEDIA, RELEASE_MEDIA_DELAY_MILLIS);
            } else {
                LogUtil.i(TAG, "onVisibilityChanged true, continue play");
                mHandler.removeMessages(MESSAGE_RELEASE_MEDIA);
                sendMessage(MESSAGE_PLAY_MEDIA);
            }
        }
    }

    public abstract String getStartImageResourceName();

    /**
     * With no extractor, width and height fall back to the same fixed constant.
     */
    @Override
    public int getVideoWidth() {
        if (mExtractorWrapper != null) {
            return mExtractorWrapper.getVideoWidth();
        } else {
            return 2348;
        }
    }

    @Override
    public int getVideoHeight() {
        if (mExtractorWrapper != null) {
            return mExtractorWrapper.getVideoHeight();
        } else {
            return 2348;
        }
    }

    /**
     * Surface loss stops playback fully, the same as onDestroy.
     */
    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        super.onSurfaceDestroyed(holder);
        stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stop();
    }

    /**
     * Filters sensor input twice: the angle must move more than one frame span from the current
     * degree, and at least 2 degrees from the last accepted reading.
     */
    public void onSensorChanged(float degree) {
        LogUtil.i(TAG, "onSensorChanged:" + degree);
        boolean ok = Math.abs(degree - getCurrDegree()) > getDegreeSpan();

        // always apply the boundary degrees unless already there
        if (degree != getCurrDegree() && (degree == START_DEGREE || degree == END_DEGREE)) {
            ok = true;
        }

        // preDegree is updated only after this check passes. Example: with preDegree 90, a reading
        // of 91.5 returns and keeps 90, and a later 92.5 passes.
        boolean changeOut = absValueSmallerThreshold(degree, preDegree);
        if (changeOut && degree != START_DEGREE && degree != END_DEGREE) {
            LogUtil.i(TAG, "onSensorChanged<2,return");
            return;
        }
        // Boundary angles skip the 2-degree filter above, so a fold that ends exactly at 6 or 174
        // always reaches the first or last frame.
        preDegree = degree;
        if (ok) {
            setCurrDegree(degree);
            long targetPts = getTargetPtsByDegree(degree);
            setTargetPts(targetPts);
            sendMessage(MESSAGE_DEGREE_UPDATED);
        }
    }

    /**
     * Strict less-than, so a move of exactly 2.0 degrees passes the filter.
     */
    private boolean absValueSmallerThreshold(float value, float recordValue) {
        return Math.abs(value - recordValue) < DEGREE_THRESHOLD;
    }

    /**
     * Opens the source if needed, sets the start and target timestamps, seeks, then builds the
     * decoder; without a surface it sets mWaitSurface and returns early.
     */
    private void prepareMedia(boolean needReset) {
        LogUtil.i(TAG, "prepareMedia");
        mReleaseMedia = false;
        if (null != mHandler) {
            mHandler.removeMessages(MESSAGE_RELEASE_MEDIA);
        }

        // Type 1 is used when the video already sits on its target, is hidden or is being
        // recorded, and 0 otherwise; setDataSource decides what each value does.
        int type = 0;
        if (mCurrentPts == mTargetPts || !mVisible || mIsRecording) {
            LogUtil.i(TAG,"set not real-time");
            type = 1;
        }
        // Source setup, frame config and the seek run only when the extractor has no media open,
        // so a prepare that only rebuilds the decoder keeps the position.
        if (mExtractorWrapper.getMediaExtractor() == null) {
            LogUtil.i(TAG, "mVideoName:" + mVideoName);
            mExtractorWrapper.setDataSource(mVideoName, type);
            setVideoConfig();
            if (mCurrentPts < 0) {
                setCurrentPts(0L);
                LogUtil.i(TAG, "setCurrentPts(0) when prepare");
            }
            LogUtil.i(TAG, "isNeedReset:" + needReset + " mCurrDegree:" + mCurrDegree);
            // A reset places the current frame just before the target so the first play messages
            // decode forward onto it rather than landing on it blind.
            if (needReset) {
                tryInitCurrDegree();

                if (mCurrDegree == START_DEGREE) {
                    setCurrentPts(0L);
                    setTargetPts(mVideoFrameInterval);
                } else if (mCurrDegree == END_DEGREE) {
                    setCurrentPts(mVideoFrameInterval * (mTotalFrameCount - 2));
                    setTargetPts(mVideoFrameInterval * mTotalFrameCount);
                } else {
                    LogUtil.i(TAG, "other degree");
                    long targetPts = getTargetPtsByDegree(mCurrDegree);
                    // Example: a target of 1,000,000 with 20,000 µs frames starts at 960,000, two
                    // frames before; targets near the start clamp to 0.
                    setCurrentPts(Math.max(0L, targetPts - 2 * mVideoFrameInterval));
                    setTargetPts(targetPts);
                }
                mParamsInit = true;
            }

            LogUtil.i(TAG, "prepareMedia seek to " + mCurrentPts);
            mExtractorWrapper.seekTo(mCurrentPts);
        }
        // The listener hears onMediaReadyPrepare only when the decoder will really be built, not
        // when prepare stops to wait for a surface.
        if (mCodecWrapper.getDecoder() == null) {
            if (mCodecWrapper.getSurface() == null) {
                mWaitSurface = true;
                return;
            }
            if (mMediaStateChangeListener != null) {
                mMediaStateChangeListener.onMediaReadyPrepare();
            }
            mCodecWrapper.prepare();
        }

        LogUtil.i(TAG, "prepareMedia mTargetPts = " + mTargetPts);
    }

    /**
     * Sets mReleaseMedia first, so onSurfaceCreated does not restart play, and clears every queued
     * message, including pending play and release.
     */
    private void releaseMedia() {
        mReleaseMedia = true;
        CommonUtils.promoteThreadsPriority(false);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        LogUtil.i(TAG, "removeCallbacksAndMessages when releaseMedia");

        if (mCodecWrapper != null) {
            mCodecWrapper.release();
        }
        if (mExtractorWrapper != null) {
            mExtractorWrapper.release();
        }

        if (mMediaStateChangeListener != null) {
            mMediaStateChangeListener.onMediaRelease();
        }
    }

    public boolean isReleaseMedia() {
        return mReleaseMedia;
    }

    /**
     * mEndPts and mDegreeSpan are derived here, so every angle-to-timestamp mapping after this
     * uses the video's own timing.
     */
    public void setVideoConfig() {
        if (mExtractorWrapper == null) {
            LogUtil.i(TAG, "mExtractorWrapper init error");
            return;
        }
        mVideoDuration = mExtractorWrapper.getDuration();
        mTotalFrameCount = mExtractorWrapper.getFrameCount();
        mVideoFrameInterval = mExtractorWrapper.getFrameInterval();
        mEndPts = mVideoDuration - mVideoFrameInterval;
        // A frame count of 0 or less keeps the previous span instead of dividing by zero.
        if (mTotalFrameCount > 0) {
            mDegreeSpan = DURING_DEGREE / mTotalFrameCount;
        }

        LogUtil.i(TAG, "mVideoDuration = " + mVideoDuration + " mFrameCount = "
                + mTotalFrameCount + " mVideoFrameInterval = " + mVideoFrameInterval + " mEndPts = " + mEndPts
                + " mDegreeSpan = " + mDegreeSpan);
    }

    /**
     * The listener is dropped after releaseMedia so it still receives onMediaRelease.
     */
    private void stop() {
        LogUtil.i(TAG, "stop");
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        releaseMedia();
        if (mMediaStateChangeListener != null) {
            mMediaStateChangeListener = null;
        }
        mParamsInit = false;
    }

    /**
     * Only fills in an unset degree, and only once both surface dimensions are known.
     */
    private void tryInitCurrDegree() {
        if (mCurrDegree < 0 && width != 0 && mSurfaceHeight != 0) {
            if (isCollapsed(width, mSurfaceHeight)) {
                setCurrDegree(START_DEGREE);
            } else {
                setCurrDegree(END_DEGREE);
            }
            LogUtil.i(TAG, "tryInitCurrDegree = " + mCurrDegree);
        }
    }

    /**
     * Writes to degree and timestamps go through mLock, while readers use the volatile fields
     * without locking.
     */
    private void setCurrDegree(float degree) {
        mLock.lock();
        mCurrDegree = degree;
        LogUtil.i(TAG, "set mCurrDegree " + mCurrDegree);
        mLock.unlock();
    }

    private void setTargetPts(long pts) {
        mLock.lock();
        mTargetPts = pts;
        LogUtil.d(TAG, "set mTargetPts " + mTargetPts);
        mLock.unlock();
    }

    private void setCurrentPts(long pts) {
        mLock.lock();
        mCurrentPts = pts;
        LogUtil.d(TAG, "set mCurrentPts " + mCurrentPts);
        mLock.unlock();
    }

    public void setMediaStateListener(VideoView.MediaStateChangeListener mediaStateListener) {
        mMediaStateChangeListener = mediaStateListener;
    }

    public void setVideoName(String videoName) {
        mVideoName = videoName;
    }

    public String getVideoName() {
        return mVideoName;
    }

    private float getCurrDegree() {
        return mCurrDegree;
    }

    private float getDegreeSpan() {
        return mDegreeSpan;
    }

    /**
     * The old extractor is released before a new one replaces it, and the reset prepare recomputes
     * both timestamps from the current degree.
     */
    public void refreshTheme() {
        if (mExtractorWrapper != null) {
            mExtractorWrapper.release();
        }

        mExtractorWrapper = new MediaExtractorWrapper(mContext);

        if (mCodecWrapper != null) {
            mCodecWrapper.setMediaExtractorWrapper(mExtractorWrapper);
            LogUtil.i(TAG, "refreshtheme");
            prepareMedia(true);
        }
    }

    public void setIsRecording(boolean isRecording) {
        this.mIsRecording = isRecording;
    }

    /**
     * Changes only how far backward seeks jump; forward playback always advances one sample.
     */
    public void setFrameStep(int step) {
        LogUtil.i(TAG, "setFrameStep " + step);
        this.frameStep = step;
    }

    /**
     * Passing 0 switches getInterval to comparing the gap against frameStep.
     */
    public void setLastFixedFrame(int frameNum) {
        LogUtil.i(TAG, "setLastFixedFrame " + frameNum);
        this.lastFixedFrame = frameNum;
    }
}
