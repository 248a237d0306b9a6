/*
 * Adapts MediaCodec's asynchronous callbacks to HnWallpaperPlayer. Free input slots go into the
 * player's input index queue. Each decoded output buffer goes back to the player for release and
 * then for seek-frame tracking. Errors either restart the decoder through the player or, for error
 * code 1101, report the failure and end the process. Format changes reapply crop scaling.
 */
package com.hihonor.wallpaper.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.hihonor.wallpaper.utils.LogUtil;

import java.io.IOException;

/**
 * MediaCodec callback
 */
public class HnMediaCodecCallback extends MediaCodec.Callback {
    private static final String TAG = "HnMC";
    private static final String KILL_COMMAND = "kill -9 ";

    private final HnWallpaperPlayer wallpaperPlayer;

    /**
     * HnMediaCodecCallback
     */
    public HnMediaCodecCallback(HnWallpaperPlayer wallpaperPlayer) {
        this.wallpaperPlayer = wallpaperPlayer;
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        LogUtil.i(TAG, "ipb: %d", index);
        // Only the slot index is queued; filling and queueing the buffer happens wherever the
        // player drains that queue.
        wallpaperPlayer.addIntoInputIndexQueue(index);
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index,
                                        MediaCodec.BufferInfo info) {
        // End of stream is only logged. That buffer still goes through the same release and seek
        // update as any other.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
            LogUtil.i(TAG, "opb: MediaCodec.BUFFER_FLAG_END_OF_STREAM");
        }
        // The buffer is returned to the codec before updateSeekFrameStatus runs, so that step gets
        // only the info and the index.
        wallpaperPlayer.releaseOutputBuffer(codec, index);
        wallpaperPlayer.updateSeekFrameStatus(info, index);
    }

    @Override
    public void onError(MediaCodec codec,
                        MediaCodec.CodecException mediaCodecException) {
        LogUtil.i(TAG, "enter onError");
        if (mediaCodecException.getErrorCode() == 1101) {
            LogUtil.e(TAG, "onError : receive error from framework 1101");
            wallpaperPlayer.onAnimationFailed("MediaCodec Exception",  ", " + mediaCodecException.getMessage());
            Process kill = null;
            try {
                // Runs "kill -9" on this process's own id. The failure is reported first so it
                // happens before the process ends, and waitFor blocks this callback thread
                // meanwhile. If exec or the wait fails, the failure is reported a second time with
                // that exception's message.
                kill = Runtime.getRuntime().exec(KILL_COMMAND + android.os.Process.myPid());
                kill.waitFor();
            } catch (IOException | InterruptedException ioException) {
                wallpaperPlayer.onAnimationFailed("MediaCodec Exception",  ", " + ioException.getMessage());
                LogUtil.e(TAG, "onError: " + ioException);
            } finally {
              if (kill != null) {
                  kill.destroy();
              }
            }
        } else {
            // The Codec went into an error state and is not recoverable,
            // so stop and restart the Codec. Stopping the Codec will clear its queues.
            wallpaperPlayer.restart();
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        LogUtil.i(TAG, "MediaCodecCallBack onOutputFormatChanged");
        try {
            if (codec != null) {
                // Reapplies the same crop-to-fill scaling mode that the wrapper's start sets. An
                // argument or state failure is logged and ignored.
                codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            LogUtil.e(TAG, "onOutputFormatChanged err: ", e);
        }
    }
}
