/*
 * Wraps one Android MediaExtractor for a single wallpaper video file and the format of its first
 * video track. The constructor checks that the file exists and then calls reInitMediaExtractor,
 * which releases any earlier extractor, sets the new data source and picks the first track whose
 * MIME type starts with "video/". From that track it caches the size, duration and frame rate, and
 * it tunes the same MediaFormat in place for priority, rotation and low latency. Playback code
 * then drives seekTo, readSampleData, getSampleTime, getSampleFlags and advance, which synchronize
 * on this object along with release and reinit. Of these, only seekTo checks mediaExtractorState.
 */
package com.hihonor.wallpaper.media;

import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class HnMediaExtractorWrapper {
    /**
     * Value written to KEY_ROTATION when configMediaFormatRotation receives surface rotation 2.
     */
    public static final int DEGREE_NINETY = -90;
    /**
     * Kept until configVideoFrameRate reads the track's frame rate, and used as the divisor in
     * getPerFrameNsValue and getPerFrameMsValue.
     */
    private static final int DEFAULT_VIDEO_FRAME_RATE = 60;
    private static final int INVALID_NUM = -1;
    private static final int INITIALIZED = 1;
    /**
     * RELEASED is both the starting state and the state after a failed setDataSource or a release
     * call.
     */
    private static final int RELEASED = 0;
    private static final String PREFIX_VIDEO = "video/";
    private static final String TAG = "HnMediaExtractorWrapper";

    /**
     * Null before the first createMediaExtractor call and again after release, so each
     * reInitMediaExtractor builds a fresh instance.
     */
    private volatile MediaExtractor mediaExtractor;
    /**
     * Becomes INITIALIZED only after setDataSource succeeds, and seekTo refuses to run while this
     * is RELEASED.
     */
    private volatile int mediaExtractorState = RELEASED;
    /**
     * If no track is video, these keep the MIME type and format of the last track examined.
     */
    private String mediaFormatMime;
    private MediaFormat mediaFormat;

    /**
     * Stays -1 until configVideoDuration reads KEY_DURATION, which MediaFormat gives in
     * microseconds.
     */
    private long videoDuration = -1;
    private int videoFrameRate = DEFAULT_VIDEO_FRAME_RATE;
    private int videoWidth = 0;
    private int videoHeight = 0;

    public HnMediaExtractorWrapper(int wallpaperUiMode, String videoPath) {
        // When the file is missing, the extractor is never created and all fields keep their
        // defaults.
        if (new File(videoPath).exists()) {
            reInitMediaExtractor(wallpaperUiMode, videoPath);
        } else {
            LogUtil.i(TAG, "file not exists and kill process");
            CommonUtils.killProcess();
        }
    }

    /**
     * wallpaperUiMode is only logged. The track scan must finish before the config calls, because
     * each of them reads the selected mediaFormat.
     */
    private synchronized void initMediaExtractor(int wallpaperUiMode, String videoPath) {
        LogUtil.i(TAG, "initMediaExtractor: " + videoPath + ", wallpaperUiMode = " + wallpaperUiMode);
        boolean hasVideo = false;
        createMediaExtractor(videoPath);
        // track count
        int trackCount = mediaExtractor.getTrackCount();
        LogUtil.i(TAG, "Track count: " + trackCount);
        for (int index = 0; index < trackCount; index++) {
            mediaFormat = mediaExtractor.getTrackFormat(index);
            // Priority 0 is written on every track format examined, not only on the selected one.
            // setMediaFormatPriority can change it later.
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
            //  video format
            mediaFormatMime = mediaFormat.getString(MediaFormat.KEY_MIME);
            // The first video track wins, and the break keeps later tracks from overwriting
            // mediaFormat, width and height.
            if (mediaFormatMime.startsWith(PREFIX_VIDEO)) {
                videoWidth = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
                videoHeight = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                LogUtil.i(TAG, "video, width = %d, height = %d", videoWidth, videoHeight);
                // Selecting only this track makes readSampleData, getSampleTime and advance return
                // samples from the video track alone.
                mediaExtractor.selectTrack(index);
                hasVideo = true;
                break;
            }
        }
        // Returning here skips every config step, so the duration stays at -1 and the frame rate
        // stays at 60.
        if (!hasVideo) {
            LogUtil.i(TAG, "video is not exist");
            CommonUtils.killProcess();
            return;
        }
        configVideoDuration();
        // Surface rotation 1 is the starting assumption, so KEY_ROTATION begins at 0 until
        // onSurfaceChanged reports another rotation.
        configMediaFormatRotation(1);
        configVideoFrameRate();
        setFeatureEnabled();
    }

    private synchronized void createMediaExtractor(String videoPath) {
        LogUtil.i(TAG, "createMediaExtractor: " + videoPath);
        // An existing extractor is reused. When called through reInitMediaExtractor, release has
        // already set it to null, so a new one is built.
        if (mediaExtractor == null) {
            mediaExtractor = new MediaExtractor();
            LogUtil.i(TAG, "createMediaExtractor hashCode: %d", mediaExtractor.hashCode());
        }
        try {
            mediaExtractor.setDataSource(videoPath);
            mediaExtractorState = INITIALIZED;
        } catch (IOException exceptionMsg) {
            LogUtil.e(TAG, "createMediaExtractor: " + exceptionMsg.getMessage());
            mediaExtractorState = RELEASED;
        }
    }

    public synchronized boolean advance() {
        return mediaExtractor.advance();
    }

    /**
     * Configure video format rotation
     * @param surfaceRotation current surface rotation
     */
    public void configMediaFormatRotation(int surfaceRotation) {
        if (mediaFormat == null) {
            LogUtil.i(TAG, "mediaFormat is null ");
            return;
        }
        // Only values 1 and 2 are mapped. Any other rotation leaves KEY_ROTATION as it was.
        if (surfaceRotation == 1) {
            mediaFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
        } else if (surfaceRotation == 2) {
            mediaFormat.setInteger(MediaFormat.KEY_ROTATION, DEGREE_NINETY);
        }
    }

    public void onSurfaceChanged(int surfaceRotation) {
        configMediaFormatRotation(surfaceRotation);
    }

    /**
     * Enables low-latency decoding on the selected video format.
     */
    public void setFeatureEnabled() {
        // This changes the cached format that getMediaFormat hands out, so it must run after
        // mediaFormat has been assigned.
        mediaFormat.setFeatureEnabled(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency, true);
    }

    public synchronized int getVideoWidth() {
        return videoWidth;
    }

    public synchronized int getVideoHeight() {
        return videoHeight;
    }

    /**
     * reInitMediaExtractor
     * @param wallpaperUiMode wallpaperUiMode
     * @param videoPath wallpaper video path
     */
    public synchronized void reInitMediaExtractor(int wallpaperUiMode, String videoPath) {
        release();
        initMediaExtractor(wallpaperUiMode, videoPath);
    }

    /**
     * mediaExtractor seekTo
     *
     * @param timeUs timeUs
     * @param mode mode
     */
    public synchronized void seekTo(long timeUs, int mode) {
        // Both guards log and return without seeking. One covers a released extractor and the
        // other a failed data source.
        if (mediaExtractor == null) {
            LogUtil.i(TAG, "mediaExtractor is null");
            return;
        }
        if (mediaExtractorState == RELEASED) {
            LogUtil.e(TAG, "mediaExtractor has not been initialized yet");
            return;
        }
        mediaExtractor.seekTo(timeUs, mode);
    }

    /**
     * MediaExtractor returns the number of bytes written at offset, or -1 once no samples remain.
     */
    public synchronized int readSampleData(ByteBuffer byteBuffer, int offset) {
        return mediaExtractor.readSampleData(byteBuffer, offset);
    }

    public synchronized int getSampleFlags() {
        return mediaExtractor.getSampleFlags();
    }

    public synchronized long getSampleTime() {
        return mediaExtractor.getSampleTime();
    }

    /**
     * Releases the extractor if one exists.
     */
    public synchronized void release() {
        // Repeated calls do nothing once the extractor is null.
        if (mediaExtractor != null) {
            LogUtil.i(TAG, "release MediaExtractor %d", mediaExtractor.hashCode());
            mediaExtractor.release();
            mediaExtractor = null;
            mediaExtractorState = RELEASED;
        }
    }

    /**
     * The same instance is returned on every call, so holders see later rotation and priority
     * changes.
     */
    public MediaFormat getMediaFormat() {
        return mediaFormat;
    }

    public void setMediaFormatPriority(int priority) {
        if (mediaFormat != null) {
            mediaFormat.setInteger(MediaFormat.KEY_PRIORITY, priority);
        } else {
            LogUtil.w(TAG, "mediaFormat is null, failed to set priority to %d", priority);
        }
    }

    /**
     * Returns -1 if no video track was configured.
     */
    public long getVideoDuration() {
        return videoDuration;
    }

    public synchronized String getMimeMediaFormat() {
        return mediaFormatMime;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    /**
     * getPerFrameNsValue
     * @return perFrameDuration Nano Seconds
     */
    public long getPerFrameNsValue() {
        // Scaling happens before division. At 60 fps this gives 16,666,666 ns. A frame rate of 0
        // throws ArithmeticException.
        return (HnWallpaperPlayer.SECOND_TO_NANOSECOND / videoFrameRate);
    }

    /**
     * getPerFrameMsValue
     * @return perFrameDuration MILLISECONDS
     */
    public long getPerFrameMsValue() {
        // Truncated to whole milliseconds: 60 fps gives 16 ms and 24 fps gives 41 ms.
        return (HnWallpaperPlayer.SECOND_TO_MILLISECOND / videoFrameRate);
    }

    private void configVideoDuration() {
        // KEY_DURATION is in microseconds. A 5-second clip gives 5,000,000.
        videoDuration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        LogUtil.i(TAG, "configVideoDuration: %d", videoDuration);
    }

    private void configVideoFrameRate() {
        // This overwrites the default of 60, so a 30 fps clip gives getPerFrameMsValue 33.
        videoFrameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        LogUtil.i(TAG, "configVideoFrameRate: %d", videoFrameRate);
    }
}
