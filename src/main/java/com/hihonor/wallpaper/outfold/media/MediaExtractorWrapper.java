package com.hihonor.wallpaper.outfold.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.hihonor.wallpaper.utils.LogUtil;

import java.io.IOException;

/**
 * Wraps one MediaExtractor on the first video track of a file, for VideoHandler and
 * MediaCodecWrapper. Until a file is loaded the sizes and timing hold the handler's defaults:
 * 2348 x 2348, 2 s at 50 frames per second.
 */
public class MediaExtractorWrapper {
    private static final String TAG = "MEW";

    private static final String PREFIX_VIDEO = "video/";

    private static final int DEFAULT_SIZE = 2348;

    private static final int DEFAULT_FRAME_RATE = 50;

    private static final long DEFAULT_DURATION = 2_000_000L;

    private MediaExtractor mMediaExtractor;

    private MediaFormat mVideoFormat;

    private int mVideoWidth = DEFAULT_SIZE;

    private int mVideoHeight = DEFAULT_SIZE;

    private int mRotation = 0;

    private int mFrameRate = DEFAULT_FRAME_RATE;

    private long mDuration = DEFAULT_DURATION;

    public MediaExtractorWrapper(Context context) {
    }

    /**
     * Opens the file and selects its first video track. The type is the decoder priority set on
     * the track format: 0 real time, 1 not real time. A file that cannot be read leaves no
     * extractor.
     */
    public void setDataSource(String path, int type) {
        release();
        mVideoFormat = null;
        mVideoWidth = DEFAULT_SIZE;
        mVideoHeight = DEFAULT_SIZE;
        mRotation = 0;
        mFrameRate = DEFAULT_FRAME_RATE;
        mDuration = DEFAULT_DURATION;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
        } catch (IOException e) {
            LogUtil.e(TAG, "setDataSource " + path + " : " + e.getMessage());
            extractor.release();
            return;
        }
        for (int index = 0; index < extractor.getTrackCount(); index++) {
            MediaFormat format = extractor.getTrackFormat(index);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(PREFIX_VIDEO)) {
                extractor.selectTrack(index);
                format.setInteger(MediaFormat.KEY_PRIORITY, type);
                mVideoFormat = format;
                mVideoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                mVideoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                mRotation = format.containsKey(MediaFormat.KEY_ROTATION)
                        ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
                mFrameRate = format.containsKey(MediaFormat.KEY_FRAME_RATE)
                        ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : DEFAULT_FRAME_RATE;
                mDuration = format.getLong(MediaFormat.KEY_DURATION);
                mMediaExtractor = extractor;
                LogUtil.i(TAG, "setDataSource %s : %dx%d, %d us, %d fps, type %d", path, mVideoWidth,
                        mVideoHeight, mDuration, mFrameRate, type);
                return;
            }
        }
        LogUtil.e(TAG, "no video track in " + path);
        extractor.release();
    }

    /**
     * @return the extractor, or null before a file is loaded and after release
     */
    public MediaExtractor getMediaExtractor() {
        return mMediaExtractor;
    }

    public MediaFormat getVideoFormat() {
        return mVideoFormat;
    }

    public int getRotation() {
        return mRotation;
    }

    /**
     * Seeks to the last sync frame at or before the time. Where every frame is a sync frame, a
     * seek one frame interval back lands on the previous frame.
     */
    public void seekTo(long timeUs) {
        if (mMediaExtractor != null) {
            mMediaExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
    }

    public void release() {
        if (mMediaExtractor != null) {
            mMediaExtractor.release();
            mMediaExtractor = null;
        }
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * @return the duration in µs
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * @return the number of frames: the duration over the frame interval, e.g. 2 s at 30 fps is 60
     */
    public int getFrameCount() {
        return (int) Math.round(mDuration * mFrameRate / 1_000_000.0);
    }

    /**
     * @return the time between two frames in µs, e.g. 33333 at 30 fps
     */
    public long getFrameInterval() {
        return 1_000_000L / mFrameRate;
    }
}
