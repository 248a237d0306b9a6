package com.hihonor.livewallpaper.host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's media: a video registered by path is a single track, frame k at k * 1e6 / fps
 * microseconds, whose sample data is k followed by the video's path, which the host's codec reads
 * back. Every frame is a key frame unless the video gives a key-frame spacing; seeks land on key
 * frames. It seeks, advances and ends after the last frame.
 */
@Implements(MediaExtractor.class)
public class HostMediaExtractor {
    private static final Map<String, MediaFormat> VIDEOS = new ConcurrentHashMap<>();

    private MediaFormat format;
    private byte[] path;
    private int frames;
    private int fps;
    private int keyFrames;
    private int sample = -1;

    /** Registers the video at this path, every frame a key frame. */
    public static void addVideo(String path, int frames, int fps, int width, int height) {
        addVideo(path, frames, fps, width, height, 1);
    }

    /** Registers the video at this path, frames 0, keyFrames, 2 * keyFrames, ... its key frames. */
    public static void addVideo(String path, int frames, int fps, int width, int height, int keyFrames) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setLong(MediaFormat.KEY_DURATION, frames * 1_000_000L / fps);
        format.setInteger("key-frames", keyFrames);
        VIDEOS.put(path, format);
    }

    @Resetter
    public static void reset() {
        VIDEOS.clear();
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        MediaFormat registered = VIDEOS.get(path);
        if (registered == null) {
            throw new IOException("not a video: " + path);
        }
        format = registered;
        this.path = path.getBytes(StandardCharsets.UTF_8);
        fps = registered.getInteger(MediaFormat.KEY_FRAME_RATE);
        keyFrames = registered.getInteger("key-frames");
        frames = (int) Math.round(registered.getLong(MediaFormat.KEY_DURATION) * fps / 1_000_000.0);
        sample = -1;
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(format);
    }

    @Implementation
    protected void selectTrack(int index) {
        sample = 0;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return hasSample() ? 0 : -1;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!hasSample()) {
            return -1;
        }
        buffer.putInt(offset, sample).put(offset + Integer.BYTES, path);
        return Integer.BYTES + path.length;
    }

    @Implementation
    protected long getSampleTime() {
        return hasSample() ? sample * 1_000_000L / fps : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return hasSample() && sample % keyFrames == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        if (sample < 0 || sample >= frames) {
            return false;
        }
        sample++;
        return hasSample();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (sample < 0) {
            return;
        }
        double exact = timeUs * (double) fps / 1_000_000L / keyFrames;
        long frame;
        if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
            frame = keyFrames * (long) Math.floor(exact + 1e-6);
        } else if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC) {
            frame = keyFrames * (long) Math.ceil(exact - 1e-6);
        } else {
            frame = keyFrames * Math.round(exact);
        }
        sample = (int) Math.max(0, Math.min(frames - 1, frame));
    }

    private boolean hasSample() {
        return sample >= 0 && sample < frames;
    }
}
