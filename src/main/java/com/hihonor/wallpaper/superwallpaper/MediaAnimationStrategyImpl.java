/*
 * Implements AnimationStrategy by delegating to one lazily created SuperWallpaperPlayer and
 * turning screen states and AOD stages into frame indices. The SuperWallpaperConfig cast from the
 * incoming config is kept in a field that init, AOD-mode and reapply calls refresh, and the seek
 * methods read it to choose a frame. seekToState picks a frame by the supported AOD mode (local
 * only, global only, or both) and the requested ScreenState, then calls seekToTargetFrame.
 * initWallpaperPlayer must run first: some methods return early on a null player, but reapply,
 * startMediaCodecIfNeeded, getCurrentFrame, stopAnimation and onSurfaceChanged use it directly.
 */
package com.hihonor.wallpaper.superwallpaper;

import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.AnimationStrategy;
import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

/**
 * Animation strategy that plays the super wallpaper through a SuperWallpaperPlayer.
 */
public class MediaAnimationStrategyImpl implements AnimationStrategy {
    private static final String TAG = "MASImpl";

    /**
     * Stage numbers accepted by onAodPosChanged; any value outside 1 to 5 falls to the default
     * stage frame.
     */
    private static final int STAGEONE = 1;

    private static final int STAGETWO = 2;

    private static final int STAGETHREE = 3;

    private static final int STAGEFOUR = 4;

    private static final int STAGEFIVE = 5;

    /**
     * Created by the first initWallpaperPlayer call and cleared by onDestroy, so it is null before
     * init and after destroy.
     */
    private SuperWallpaperPlayer wallpaperPlayer;

    /**
     * Read by every frame-selection method; the seek paths return early while it is null.
     */
    private SuperWallpaperConfig superWallpaperConfig;


    @Override
    public void initWallpaperPlayer(SurfaceHolder surfaceHolder, WallpaperConfig config,
        IAnimationStateListener animationStateListener, int displayState, boolean isNeedFrameSkip) {
        LogUtil.i(TAG, "initMediaCodec");
        // The config is replaced on every call, but an existing player is kept, so a repeated init
        // does not rebuild it with the new surface, listener or flags.
        superWallpaperConfig = (SuperWallpaperConfig)config;
        if (wallpaperPlayer == null) {
            wallpaperPlayer = new SuperWallpaperPlayer(surfaceHolder.getSurface(), config, animationStateListener,
                displayState, isNeedFrameSkip);
        }
    }

    @Override
    public void onUiModeChanged(WallpaperConfig config, boolean isInLockMode, int displayState) {
        if (wallpaperPlayer == null) {
            LogUtil.e(TAG, "wallpaperPlayer not initialized yet");
            return;
        }
        wallpaperPlayer.onUiModeChanged(config, isInLockMode, displayState);
    }

    @Override
    public void onAodModeChanged(WallpaperConfig config, boolean isFullScreenAod, int displayState) {
        // Stored before the null-player check so later seeks use the newest config even when the
        // player is not built yet.
        superWallpaperConfig = (SuperWallpaperConfig) config;
        if (wallpaperPlayer == null) {
            LogUtil.e(TAG, "wallpaperPlayer not initialized yet");
            return;
        }
        LogUtil.i(TAG, "onAodModeChanged, isFullScreenAod: " + isFullScreenAod);
        wallpaperPlayer.onAodModeChanged(superWallpaperConfig, isFullScreenAod, displayState);
    }

    @Override
    public void onAodPosChanged(int aodStage) {
        if (wallpaperPlayer == null) {
            LogUtil.e(TAG, "wallpaperPlayer not initialized yet");
            return;
        }
        if (superWallpaperConfig == null) {
            LogUtil.e(TAG, "superWallpaperConfig is null");
            return;
        }
        // Example: aodStage 3 gives stageThreeAodToLockFirstFrame, while 0 or 6 give
        // defaultStageFirstFrame.
        int targetFrame = getFirstFrameOfAodStage(aodStage);

        wallpaperPlayer.seekToTargetFrame(targetFrame);
        LogUtil.i(TAG, "onAodPosChanged, seekToTargetFrame: " + targetFrame + ", aod stage: " + aodStage);
    }

    /**
     * Maps a stage number to that stage's first frame from the config. The caller must have
     * checked that superWallpaperConfig is non-null.
     */
    private int getFirstFrameOfAodStage(int aodStage) {
        int targetFrame;
        switch (aodStage) {
            case STAGEONE:
                targetFrame = superWallpaperConfig.stageOneAodToLockFirstFrame();
                break;
            case STAGETWO:
                targetFrame = superWallpaperConfig.stageTwoAodToLockFirstFrame();
                break;
            case STAGETHREE:
                targetFrame = superWallpaperConfig.stageThreeAodToLockFirstFrame();
                break;
            case STAGEFOUR:
                targetFrame = superWallpaperConfig.stageFourAodToLockFirstFrame();
                break;
            case STAGEFIVE:
                targetFrame = superWallpaperConfig.stageFiveAodToLockFirstFrame();
                break;
            default:
                targetFrame = superWallpaperConfig.defaultStageFirstFrame();
                break;
        }
        return targetFrame;
    }

    @Override
    public void reapplyWallpaperService(WallpaperConfig config, int displayState, boolean isNeedFrameSkip) {
        // Requires a prior initWallpaperPlayer, since the player is not null-checked here.
        superWallpaperConfig = (SuperWallpaperConfig) config;
        wallpaperPlayer.reapplyWallpaper(config, displayState, isNeedFrameSkip);
    }

    @Override
    public void startMediaCodecIfNeeded() {
        wallpaperPlayer.startMediaCodecIfNeeded();
    }

    @Override
    public void playAnimation(int startIndex, int endIndex, boolean isNeedFrameSkip) {
        LogUtil.i(TAG, "playAnimation startFrameIndex = "
                + startIndex + ", endFrameIndex = " + endIndex + ", isNeedFrameSkip = " + isNeedFrameSkip);
        if (wallpaperPlayer != null) {
            // Clears the seek-success flag, applies the frame-skip setting and stops any running
            // animation before the new frame range is played.
            wallpaperPlayer.setHasSeekSuccess(false);
            wallpaperPlayer.isNeedFrameSkip(isNeedFrameSkip);
            wallpaperPlayer.stopAnimation();
            wallpaperPlayer.playAnimation(startIndex, endIndex);
        }
    }

    /**
     * Seek to target frame
     *
     * @param state entity of transition status
     * @param isInFullScreenAod judge current aod is full or not
     * @param aodModeSupported current supported aod mode
     */
    public void seekToState(int state, boolean isInFullScreenAod, String aodModeSupported) {
        if (superWallpaperConfig == null) {
            LogUtil.e(TAG, "superWallpaperConfig is null");
            return;
        }
        if (wallpaperPlayer == null) {
            LogUtil.e(TAG, "wallpaperPlayer is null");
            return;
        }

        LogUtil.i(TAG, "seek to state = " + state
                + ", isInFullScreenAod = " + isInFullScreenAod
                + ", supportFullScreenAod = " + superWallpaperConfig.isSupportFullScreenAod()
                + ", aodModeSupported = " + aodModeSupported);
        // Fallback for any aodModeSupported value that is not local_only or global_only and does
        // not contain global_and_local.
        int targetFrame = superWallpaperConfig.lockToHomeLastFrame();

        // Null counts as local-only. The last test uses contains, so any string that includes
        // global_and_local selects the combined mode.
        if (aodModeSupported == null || aodModeSupported.equals("local_only")) {
            targetFrame = getTargetFrameWhenLocalAodSupportedOnly(state);
        } else if (aodModeSupported.equals("global_only")) {
            targetFrame = getTargetFrameWhenGlobalAodSupportedOnly(state);
        } else if (aodModeSupported.contains("global_and_local")) {
            targetFrame = getTargetFrameWhenBothAodSupported(state, isInFullScreenAod);
        }
        wallpaperPlayer.seekToTargetFrame(targetFrame);
    }

    /**
     * With both AOD modes available, full-screen frames are used only when the screen is in
     * full-screen AOD and the config supports it; otherwise the local frames are used. Example:
     * STATE_LOCK with isInFullScreenAod false gives defaultStageLastFrame. Other states, such as
     * STATE_INVALID, keep lockToHomeLastFrameForFullAod.
     */
    private int getTargetFrameWhenBothAodSupported(int state, boolean isInFullScreenAod) {
        if (superWallpaperConfig == null) {
            LogUtil.e(TAG, "superWallpaperConfig is null");
            // Frame 0 is returned when no config is set; seekToState has already checked this
            // before calling.
            return 0;
        }
        int targetFrame = superWallpaperConfig.lockToHomeLastFrameForFullAod();
        if (state == ScreenState.STATE_AOD) {
            targetFrame = (isInFullScreenAod && superWallpaperConfig.isSupportFullScreenAod())
                    ? superWallpaperConfig.aodToLockFirstFrameForFullAod()
                    : superWallpaperConfig.defaultStageFirstFrame();
        } else if (state == ScreenState.STATE_LOCK) {
            targetFrame = (isInFullScreenAod && superWallpaperConfig.isSupportFullScreenAod())
                    ? superWallpaperConfig.aodToLockLastFrameForFullAod()
                    : superWallpaperConfig.defaultStageLastFrame();
        } else if (state == ScreenState.STATE_HOME) {
            targetFrame = isInFullScreenAod && superWallpaperConfig.isSupportFullScreenAod()
                    ? superWallpaperConfig.lockToHomeLastFrameForFullAod()
                    : superWallpaperConfig.lockToHomeLastFrame();
        }
        return targetFrame;
    }

    /**
     * Global-only mode takes every frame from the full-screen AOD set, and unmatched states such
     * as STATE_INVALID get lockToHomeLastFrameForFullAod.
     */
    private int getTargetFrameWhenGlobalAodSupportedOnly(int state) {
        if (superWallpaperConfig == null) {
            LogUtil.e(TAG, "superWallpaperConfig is null");
            return 0;
        }
        int targetFrame = superWallpaperConfig.lockToHomeLastFrameForFullAod();
        if (state == ScreenState.STATE_AOD) {
            targetFrame = superWallpaperConfig.aodToLockFirstFrameForFullAod();
        } else if (state == ScreenState.STATE_LOCK) {
            targetFrame = superWallpaperConfig.aodToLockLastFrameForFullAod();
        } else if (state == ScreenState.STATE_HOME) {
            targetFrame = superWallpaperConfig.lockToHomeLastFrameForFullAod();
        }
        return targetFrame;
    }

    /**
     * Local-only mode uses the default stage frames for AOD and lock, and lockToHomeLastFrame for
     * home and for any other state.
     */
    private int getTargetFrameWhenLocalAodSupportedOnly(int state) {
        if (superWallpaperConfig == null) {
            LogUtil.e(TAG, "superWallpaperConfig is null");
            return 0;
        }
        int targetFrame = superWallpaperConfig.lockToHomeLastFrame();
        if (state == ScreenState.STATE_AOD) {
            targetFrame = superWallpaperConfig.defaultStageFirstFrame();
        } else if (state == ScreenState.STATE_LOCK) {
            targetFrame = superWallpaperConfig.defaultStageLastFrame();
        } else if (state == ScreenState.STATE_HOME) {
            targetFrame = superWallpaperConfig.lockToHomeLastFrame();
        }
        return targetFrame;
    }

    @Override
    public int getCurrentFrame() {
        // Requires an initialized player, as do stopAnimation and onSurfaceChanged below.
        return wallpaperPlayer.getCurrentFrame();
    }

    @Override
    public void stopAnimation() {
        wallpaperPlayer.stopAnimation();
    }

    @Override
    public void onSurfaceChanged(int state) {
        wallpaperPlayer.onSurfaceChanged(state);
    }

    @Override
    public void onDestroy() {
        // The null check makes repeated destroy calls harmless, and clearing the field lets a
        // later initWallpaperPlayer build a fresh player.
        if (wallpaperPlayer != null) {
            wallpaperPlayer.destroy();
            wallpaperPlayer = null;
        }
    }
}
