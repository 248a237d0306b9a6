/*
 * Plays a foldable wallpaper as a video through a FoldableWallpaperPlayer and moves it to target
 * frames as the animation asks. initPlayer must be called first: it stores the UI mode, context
 * and config, builds the player from the themes-directory video chosen by UI mode and dark-mode
 * support, reads the frame count and runs the base animation setup. mTargetFrameIndex holds the
 * last frame the player accepted, and redraw, UI-mode change and reapply all seek back to it once
 * the video or surface is reset.
 */
package com.hihonor.wallpaper.fold;

import android.content.Context;
import android.view.Surface;

import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

public class FoldableMediaAnimationController extends FoldableAnimationController {
    protected static final String TAG = "FMACtrl";
    private FoldableWallpaperPlayer foldableWallpaperPlayer;

    @Override
    public void initPlayer(WallpaperConfig config, Context context, int wallpaperUiMode,
            Surface surface) {
        LogUtil.i(TAG, "initPlayer %d", wallpaperUiMode);
        this.mWallpaperUiMode = wallpaperUiMode;
        this.mContext = context;
        this.mConfig = (FoldableWallpaperConfig) config;
        isVerticalInwardFoldDevice = CommonUtils.isVerticalInwardFoldDevice();
        // setVideoFrameCount reads from the new player, so it must follow this assignment.
        foldableWallpaperPlayer = new FoldableWallpaperPlayer(
                WallpaperConfigurationUtils.getVideoPathFromThemesDir(this.mWallpaperUiMode,
                        mConfig.supportDarkMode()), config, this, surface);
        setVideoFrameCount();
        initAnimation(mConfig);
    }

    @Override
    public void setIsFirstFrame(boolean isFirstFrame) {
        foldableWallpaperPlayer.setIsFirstFrame(isFirstFrame);
    }

    @Override
    public boolean existPlayer() {
        return foldableWallpaperPlayer != null;
    }

    @Override
    public void onSimpleModeChanged(boolean currentSimpleModeChanged) {
    }

    @Override
    public void redrawSurface() {
        if (foldableWallpaperPlayer != null) {
            foldableWallpaperPlayer.reConfigSurface();
            // The surface is reconfigured first, so the seek redraws the last target frame on the
            // new surface.
            foldableWallpaperPlayer.seekToFixedFrame(mTargetFrameIndex, PUT_FRAME_COUNT);
        }
    }

    @Override
    public void reStart() {
        if (foldableWallpaperPlayer != null) {
            foldableWallpaperPlayer.reStart();
        }
    }

    @Override
    public void reConfig() {
        if (foldableWallpaperPlayer != null) {
            foldableWallpaperPlayer.reConfigSurface();
        }
    }

    @Override
    public void release() {
        if (foldableWallpaperPlayer != null) {
            foldableWallpaperPlayer.release();
        }
    }

    @Override
    public void stopPlayer() {
        if (foldableWallpaperPlayer != null) {
            foldableWallpaperPlayer.stopPlay();
        }
    }

    @Override
    public void startVideoPlayerWhenNeeded() {
        LogUtil.i(TAG, "SVPWNeed");
        foldableWallpaperPlayer.updateMediaState();
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        if (foldableWallpaperPlayer != null) {
            // The mode is recorded only when a player exists; the video for the new mode is
            // loaded, the frame count is reread from it, and the old target frame index is
            // restored.
            this.mWallpaperUiMode = uiMode;
            foldableWallpaperPlayer.reapplyWallpaper(
                    WallpaperConfigurationUtils.getVideoPathFromThemesDir(this.mWallpaperUiMode,
                            mConfig.supportDarkMode()));
            setVideoFrameCount();
            foldableWallpaperPlayer.seekToFixedFrame(mTargetFrameIndex, PUT_FRAME_COUNT);
        }
    }

    @Override
    public void onAodModeChanged(WallpaperConfig config, boolean isAodMode, int currentWallpaperUiMode) {
        LogUtil.i(TAG, "onAodModeChanged");
    }

    @Override
    public void updateSurface(Surface surface) {
        if (foldableWallpaperPlayer != null) {
            foldableWallpaperPlayer.updateSurface(surface);
        }
    }

    @Override
    protected void reApply(WallpaperConfig config) {
        // Unlike onUiModeChanged, this keeps the stored UI mode and swaps only the config, whose
        // dark-mode support picks the video path.
        mConfig = (FoldableWallpaperConfig) config;
        foldableWallpaperPlayer.reapplyWallpaper(
                WallpaperConfigurationUtils.getVideoPathFromThemesDir(this.mWallpaperUiMode,
                        mConfig.supportDarkMode()));
        setVideoFrameCount();
        foldableWallpaperPlayer.seekToFixedFrame(mTargetFrameIndex, PUT_FRAME_COUNT);
    }

    /**
     * Must run after every video change, because showFixedLauncherState derives its frames from
     * this count.
     */
    private void setVideoFrameCount() {
        mVideoFrameCount = foldableWallpaperPlayer.getTotalFrameCount();
        LogUtil.i(TAG, "mVideoFrameCount: %d", mVideoFrameCount);
    }

    @Override
    public void seekTo(int targetFrameIndex, int retryTimes) {
        // The seek is skipped when FoldableWallpaperPlayer.absValueSmallerOne returns true for the
        // target's presentation time and the player's current one; forceSeekTo below never skips.
        if (ifNeededSeekTo(targetFrameIndex)) {
            seekToFixedFrame(targetFrameIndex, retryTimes);
        }
    }

    @Override
    public void forceSeekTo(int targetFrameIndex, int retryTimes) {
        seekToFixedFrame(targetFrameIndex, retryTimes);
    }

    private boolean ifNeededSeekTo(int targetFrameIndex) {
        long targetTimePts = 0;
        long curTimePts = 0;
        if (foldableWallpaperPlayer != null) {
            targetTimePts =
                    foldableWallpaperPlayer.convertFrameToPresentationTime(targetFrameIndex);
            curTimePts = foldableWallpaperPlayer.getCurPTS();
        }
        LogUtil.i(TAG, "valid seekTo: %d, %d", targetTimePts, curTimePts);
        return !FoldableWallpaperPlayer.absValueSmallerOne(targetTimePts, curTimePts);
    }

    private void seekToFixedFrame(int targetFrameIndex, int retryTimes) {
        if (foldableWallpaperPlayer != null) {
            startVideoPlayerWhenNeeded();
            foldableWallpaperPlayer.seekToFixedFrame(targetFrameIndex, retryTimes);
        }
    }

    @Override
    public void updateTargetFrame(int frameNum) {
        // The target index moves only when the player accepts the frame, so a failed send keeps
        // the previous target for later redraws; clearRunnable runs in both cases.
        if (foldableWallpaperPlayer.sendFrame(frameNum)) {
            mTargetFrameIndex = frameNum;
            foldableWallpaperPlayer.setTargetFrameIndex(mTargetFrameIndex);
        } else {
            LogUtil.e(TAG, "onAnimationUpdate sendFrame fail");
        }
        clearRunnable();
    }

    @Override
    public void showFixedLauncherState(boolean isShowDesktop) {
        // With 120 video frames, the desktop case targets index 120 and the other case 119; the
        // seek then uses PUT_FRAME_COUNT_TO_OUT retries and may be skipped if the player is
        // already at that time.
        if (isShowDesktop) {
            mTargetFrameIndex = mVideoFrameCount; // desktop
        } else {
            mTargetFrameIndex = mVideoFrameCount - 1; // launcher
        }
        LogUtil.i(TAG, "FixedLauncher show %d", mTargetFrameIndex);
        seekTo(mTargetFrameIndex, PUT_FRAME_COUNT_TO_OUT);
    }

    @Override
    public void cancelRelease() {
        if (foldableWallpaperPlayer != null) {
            LogUtil.i(TAG, "cancelRelease: ");
            foldableWallpaperPlayer.cancelRelease();
        }
    }

    @Override
    public void cancelReleaseVerticalInwardFoldMediaCodec() {
        if (foldableWallpaperPlayer != null) {
            LogUtil.i(TAG, "cancelReleaseVerticalInwardFoldMediaCodec: ");
            foldableWallpaperPlayer.cancelReleaseVerticalInwardFoldMediaCodec();
        }
    }

    @Override
    public void sendMessageReleaseVerticalInwardFoldMediaCodec() {
        if (foldableWallpaperPlayer != null) {
            foldableWallpaperPlayer.sendMessageReleaseVerticalInwardFoldMediaCodec();
        }
    }
}
