package com.hihonor.livewallpaper.host;

import android.media.MediaCodec;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric's pass-through codec, which also records the frame number and video of each output
 * buffer that the app renders to its surface, as the host's extractor marked its sample. Once
 * released it calls back no more.
 */
@Implements(MediaCodec.class)
public class HostMediaCodec extends ShadowMediaCodec {
    private static final List<Integer> PRESENTED = Collections.synchronizedList(new ArrayList<>());

    /** The videos whose frames were presented, a video presented again in a row listed once. */
    private static final List<String> CLIPS = Collections.synchronizedList(new ArrayList<>());

    /** MediaCodec's message for a callback to the app. */
    private static final int EVENT_CALLBACK = 1;

    @RealObject
    private MediaCodec codec;

    /** The frames presented since the last call, in order. */
    public static List<Integer> takePresented() {
        synchronized (PRESENTED) {
            List<Integer> frames = new ArrayList<>(PRESENTED);
            PRESENTED.clear();
            return frames;
        }
    }

    /** The videos whose frames were presented since the last call, in order. */
    public static List<String> takeClips() {
        synchronized (CLIPS) {
            List<String> clips = new ArrayList<>(CLIPS);
            CLIPS.clear();
            return clips;
        }
    }

    @Resetter
    public static void resetPresented() {
        PRESENTED.clear();
        CLIPS.clear();
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (render) {
            present(index);
        }
        super.releaseOutputBuffer(index, render);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        present(index);
        super.releaseOutputBuffer(index, renderTimestampNs);
    }

    /** Drops the callbacks posted and not yet delivered, e.g. an input buffer offered again. */
    @Implementation
    protected void native_release() {
        Handler callbacks = ReflectionHelpers.getField(codec, "mCallbackHandler");
        if (callbacks != null) {
            callbacks.removeMessages(EVENT_CALLBACK);
        }
    }

    /** Records the frame number and video path that the host's extractor put in the sample. */
    private void present(int index) {
        MediaCodec.BufferInfo info =
                ReflectionHelpers.<MediaCodec.BufferInfo[]>getField(this, "outputBufferInfos")[index];
        if (info != null && info.size > 0) {
            ByteBuffer sample = ReflectionHelpers.<ByteBuffer[]>getField(this, "outputBuffers")[index];
            PRESENTED.add(sample.getInt(0));
            byte[] bytes = new byte[info.size - Integer.BYTES];
            sample.get(Integer.BYTES, bytes);
            String path = new String(bytes, StandardCharsets.UTF_8);
            synchronized (CLIPS) {
                if (CLIPS.isEmpty() || !CLIPS.get(CLIPS.size() - 1).equals(path)) {
                    CLIPS.add(path);
                }
            }
        }
    }
}
