/*
 * Drives an animated lock-screen wallpaper that alternates between two video players, each
 * decoding onto its own GL surface, and ties playback to screen power events. configGlSurface
 * loads the first video into player 1. On going to sleep, a handler task fetches the next video
 * and prepares the idle player, keeping the current one as the fallback. On an active wake it
 * plays the prepared player, with a fade from the old one in full-screen AOD, or falls back to the
 * old player if the new one has not signalled readiness. onSurfaceCreated must run before any
 * sleep or wake command, because it creates the handler those paths post to.
 */
package com.hihonor.wallpaper.avatar;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;
import com.hihonor.wallpaper.utils.AodConfigurationUtils;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;

public class AvatarControllerWithOpenGL  extends Control {
    private static final String TAG = "AvatarControllerWithOpenGL";

    /**
     * Caps how many runs of the sleep task may find the video still playing. The third such run
     * stops waiting and forces the video to count as ended.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Delay in milliseconds between runs of the sleep task while the previous video is still
     * playing.
     */
    private static final int QUICK_SCREEN_ON_OFF_TIME_THRESHOLD = 2000;

    private static final int DEFAULT_RETRY_COUNT = 0;

    private static final int DEFAULT_PLAY_VIDEO = 1;

    private static final int FIRST_PLAYER = 1;

    private static final int SECOND_PLAYER = 2;

    /**
     * Milliseconds after a not-ready wake at which any readiness signalled in the meantime is
     * cleared.
     */
    private static final int PLAY_VIDEO_WHEN_NO_READY_DELAY_TIME = 300;

    private AvatarPlayer mPlayer1;

    private AvatarPlayer mPlayer2;

    /**
     * Index (FIRST_PLAYER or SECOND_PLAYER) of the player that plays on the next wake. getPlayer
     * maps any other value to player 2.
     */
    private int mNewPlayer = FIRST_PLAYER;

    /**
     * Index of the player that was current before the sleep task swapped in the other one. It
     * serves as the fallback and as the fade source.
     */
    private int mOldPlayer = FIRST_PLAYER;

    private IWallpaperView mWallpaperView;

    /**
     * Set by onReadyToPlaySecondVideo and cleared by the wake path, so each readiness signal
     * starts at most one ready playback.
     */
    private volatile boolean mIsReadyToPlayVideo = false;

    /**
     * True when no playback is in progress. It turns false when a wake or tap starts a video, and
     * true again when onAnimationEnd sees the last frame reached.
     */
    private volatile boolean mIsVideoPlayEnd = true;

    private Surface mSurface1;

    private Surface mSurface2;

    private boolean mIsFullScreenAod;

    /**
     * Set when the lock-screen command reports the screen powered off. It suppresses the fade on
     * the next ready wake and is cleared by the single-animation path.
     */
    private volatile boolean isScreenFullBlack = false;

    private Handler mHandler;

    /**
     * Video paths from the scene mapper. Only element 0 is read, and null means no video is
     * available, which makes the wake and reapply paths return early.
     */
    private String[] mCurrentPath = new String[2];

    private VideoSceneMapper mVideoSceneMapper;

    /**
     * Path most recently reported to the scene mapper as played, so a repeated wake on the same
     * video does not report it again.
     */
    private String mLastVideoPath = "";

    private int mWhich = 2;

    /**
     * False until player 1 has been initialized once. That first initialization parks on the last
     * frame instead of the first.
     */
    private boolean mIsServiceInit = false;

    /**
     * Created once on the first sleep and reused afterwards. It is always reposted after
     * removeCallbacks, so at most one copy is pending.
     */
    private Runnable mChangeSenseRunnable;

    /**
     * True after the sleep task has prepared the other player, meaning mOldPlayer still holds the
     * previous video to fall back on. Reset on each sleep.
     */
    private boolean isOldPlayerUpdated = false;

    /**
     * Counts sleep-task runs that found the video still playing. It is reset on wake and when the
     * task proceeds.
     */
    private int mCount = 0;

    public AvatarControllerWithOpenGL(Context context) {
        super();
        mVideoSceneMapper = new VideoSceneMapper(context);
    }

    @Override
    public void onAnimationEnd() {
        LogUtil.i(TAG, "onAnimationEnd");
        AvatarPlayer player = getPlayer(mNewPlayer);
        if (player != null) {
            LogUtil.i(TAG, "mNewPlayer: %d, currentFrame: %d", mNewPlayer, player.getCurrentFrame());
            if (player.getCurrentFrame() == player.getTotalFrameCount()) {
                mIsVideoPlayEnd = true;
            } else {
                LogUtil.i(TAG,
                        "The seekTo method in AvatarPlayer does not need to call onAnimationEnd");
            }
        }
    }

    @Override
    public void onAnimationFailed(String reason) {
        BigDataReporter.reportOnCommandFailed("AvatarWallpaper", reason);
    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand:" + action);
        switch (action) {
            case "android.wallpaper.lockscreen":
                onCommandLockScreen(extras);
                break;
            // Replays the current video from the start, but only once the previous playback has
            // finished. A tap during playback is dropped.
            case "android.wallpaper.tap_after_note_stack":
                if (mIsVideoPlayEnd) {
                    mIsVideoPlayEnd = false;
                    playVideo(mNewPlayer);
                }
                break;
            case "android.wallpaper.goingtosleep":
                onGoingToSleep();
                break;
            case "android.wallpaper.reapply":
                reApplyWallpaper();
                break;
            case "android.wallpaper.wakingup":
                onWakingUp(extras);
                break;
            case "android.wallpaper.keyguardgoingaway":
                mVideoSceneMapper.onKeyguardGoingAway();
                break;
            default:
                LogUtil.i(TAG, "invalid command");
                break;
        }
    }

    /**
     * Rewinds the given player to frame 0 and plays it through its last frame. A player that has
     * not been created only logs.
     */
    private void playVideo(int player) {
        AvatarPlayer avatarPlayer = getPlayer(player);
        if (avatarPlayer == null) {
            LogUtil.i(TAG, "player is null: %d", player);
            return;
        }
        avatarPlayer .seekToTargetFrame(0);
        avatarPlayer .playAnimation(0, avatarPlayer.getTotalFrameCount());
    }

    /**
     * Reloads the scene's video into the current player and parks it on the last frame, so the
     * reapplied wallpaper shows a still end frame until the next wake. The video is then recorded
     * as played, so the wake path does not report it again.
     */
    private void reApplyWallpaper() {
        LogUtil.i(TAG, "onReApplyWallpaper, mNewPlayer: %d",mNewPlayer);
        mVideoSceneMapper.initVideoInfo();
        mWallpaperView.onReapplyInitAllParams(mNewPlayer);
        mCurrentPath = null;
        mCurrentPath = mVideoSceneMapper.getVideo();
        if (mCurrentPath == null) {
            LogUtil.e(TAG, "reApplyWallpaper no video added");
            return;
        }

        AvatarPlayer avatarPlayer = getPlayer(mNewPlayer);
        if (avatarPlayer == null) {
            LogUtil.e(TAG, "avatarPlayer is null");
            return;
        }
        avatarPlayer.reapplyWallpaper(mCurrentPath[0], 0, false);
        avatarPlayer.seekToTargetFrame(avatarPlayer.getTotalFrameCount());
        mVideoSceneMapper.onCurrentVideoPlayed();
        mVideoSceneMapper.onKeyguardGoingAway();
        mLastVideoPath = mCurrentPath[0];
    }

    /**
     * Starts the fade on the old player's texture while the new player's codec starts. The new
     * video itself is started separately, by playVideoOnMixedAnimationEnd.
     */
    private void playMixedAnimation() {
        LogUtil.i(TAG, "playMixedAnimation");
        mWallpaperView.onPlayFadeVideo(mOldPlayer);
        getPlayer(mNewPlayer).startMediaCodecIfNeeded();
    }

    @Override
    public void playVideoOnMixedAnimationEnd() {
        LogUtil.i(TAG, "playVideoOnMixedAnimationEnd");
        playVideo(mNewPlayer);
    }

    private void playSingleAnimation() {
        LogUtil.i(TAG, "playSingleAnimation");
        playVideo(mNewPlayer);
    }

    /**
     * Handles a wake that comes before the new player signalled readiness. If a swap was prepared,
     * the old player's parameters are restored, it replays the previous video and it becomes
     * current again; otherwise the current player replays.
     */
    private void playVideoWhenNoReady() {
        LogUtil.i(TAG, "playVideoWhenNoReady: mIsReadyToPlayVideo: %b",mIsReadyToPlayVideo);
        // Readiness signalled within the next 300 ms is discarded, so the next wake also takes
        // this path; a signal arriving later is kept.
        mHandler.postDelayed(() -> {
            if (mIsReadyToPlayVideo) {
                LogUtil.i(TAG, "enter playVideoWhenNoReady postDelay");
                mIsReadyToPlayVideo = false;
            }
        }, PLAY_VIDEO_WHEN_NO_READY_DELAY_TIME);

        if (isOldPlayerUpdated) {
            mWallpaperView.onCancleReinitParam(mOldPlayer);
            playVideo(mOldPlayer);
            mNewPlayer = mOldPlayer;
        } else {
            playVideo(mNewPlayer);
        }
    }

    private void onWakingUp(Bundle extras) {
        mCount = 0;
        // The pending sleep task is cancelled first, so it cannot swap players during this wake.
        mHandler.removeCallbacks(mChangeSenseRunnable);
        int reason = getWakeReason(extras);
        // Power button, gesture, tap, fingerprint, pickup and magnetic wakes count as active. Any
        // other reason, including the default 0, is an automatic screen-on.
        boolean activeWakingUp = checkScreenOnReason(reason);
        LogUtil.i(TAG, "onWakingUp videoPlayEnd:" + mIsVideoPlayEnd + ", isScreenFullBlack:" +
                isScreenFullBlack + ", isReadyToPlayVideo:" + mIsReadyToPlayVideo +
                ", activeWakingUp:" + activeWakingUp);

        if (mCurrentPath == null) {
            LogUtil.e(TAG, "onWakingUp no video added");
            return;
        }

        mWallpaperView.setScreenOnMode(activeWakingUp);
        if (!activeWakingUp) {
            // Screen lit up automatically: only render the current frame, do not play
            LogUtil.i(TAG, "onWakingUp, the screen automatically lights up.");
            // Marked ended so that the next active wake may start playback.
            mIsVideoPlayEnd = true;
            // Undoes a prepared swap, so the still frame comes from the player that showed the
            // previous video.
            if (isOldPlayerUpdated) {
                mWallpaperView.onCancleReinitParam(mOldPlayer);
                mNewPlayer = mOldPlayer;
            }
            mWallpaperView.setTextureAndRender(mNewPlayer);
            report("android.wallpaper.wakingup", reason + "_autoScreenOn");
            return;
        }
        if (!mIsVideoPlayEnd) {
            // The previous video is still playing
            LogUtil.i(TAG, "onWakingUp isVideoPlayEnd false");
            report("android.wallpaper.wakingup", reason + "_notPlayEnd");
            return;
        }
        CommonUtils.promoteThreadsPriority(true);
        // Set before a path is chosen, so an overlapping wake or tap is ignored until
        // onAnimationEnd sees the last frame.
        mIsVideoPlayEnd = false;
        if (mIsReadyToPlayVideo) {
            String sceneName = SceneType.filterSceneLabel(mVideoSceneMapper.getSubScene());
            // Reports a video as played once per distinct path. For example, two wakes on path A
            // report once, then a wake on path B reports again.
            if (!mLastVideoPath.equals(mCurrentPath[0])) {
                mVideoSceneMapper.onCurrentVideoPlayed();
                mLastVideoPath = mCurrentPath[0];
            }
            playVideoWhenReady();
            report("android.wallpaper.wakingup", reason + "_" + sceneName);
        } else {
            playVideoWhenNoReady();
            report("android.wallpaper.wakingup", reason + "_noReady");
            BigDataReporter.reportOnCommandFailed("AvatarWallpaper", "VideoIsNotReady");
        }
    }

    /**
     * Consumes the readiness flag. For example, full-screen AOD with isScreenFullBlack false
     * fades; the same wake after a power-off command plays a single animation and clears the flag.
     */
    private void playVideoWhenReady() {
        mIsReadyToPlayVideo = false;
        if (mIsFullScreenAod && !isScreenFullBlack) {
            playMixedAnimation();
        } else {
            // Reset the full-black flag once the animation is played
            isScreenFullBlack = false;
            playSingleAnimation();
        }
    }

    /**
     * Each sleep resets isOldPlayerUpdated and reschedules the swap task, which prepares the idle
     * player with the next video.
     */
    private void onGoingToSleep() {
        isOldPlayerUpdated = false;
        if (mChangeSenseRunnable == null) {
            // While the video still plays, the task reposts itself every 2000 ms. On its third
            // such run mCount reaches 3, playback is forced to count as ended and the swap
            // proceeds, about 6 s after the sleep.
            mChangeSenseRunnable = () -> {
                if (!mIsVideoPlayEnd) {
                    LogUtil.i(TAG, "mCount: %d", (++mCount));
                    if (mCount < MAX_RETRY_COUNT) {
                        mHandler.removeCallbacks(mChangeSenseRunnable);
                        mHandler.postDelayed(mChangeSenseRunnable, QUICK_SCREEN_ON_OFF_TIME_THRESHOLD);
                        return;
                    }
                    mIsVideoPlayEnd = true;
                }
                mCount = 0;
                mCurrentPath = mVideoSceneMapper.getVideo();
                if (mCurrentPath == null) {
                    LogUtil.e(TAG, "onGoingToSleep no video added");
                    return;
                }
                LogUtil.i(TAG, "onGoingToSleep newPlayer:  " + mNewPlayer);
                // The current player becomes the fallback before the other one is initialized, and
                // initPlayer1 or initPlayer2 then makes the new one current.
                mOldPlayer = mNewPlayer;
                isOldPlayerUpdated = true;
                switch (mNewPlayer) {
                    case FIRST_PLAYER:
                        initPlayer2();
                        break;
                    case SECOND_PLAYER:
                        initPlayer1();
                        break;
                    default:
                        break;
                }
            };
        }
        LogUtil.i(TAG, "onGoingToSleep isFullScreenAod:" + mIsFullScreenAod
                + " , videoPlayEnd:" + mIsVideoPlayEnd);
        mWallpaperView.setScreenOnMode(true);
        mHandler.removeCallbacks(mChangeSenseRunnable);
        // A still-playing video waits 2000 ms in both AOD modes. A finished one swaps at once in
        // full-screen AOD and after 150 ms otherwise.
        if (!mIsVideoPlayEnd) {
            if (mIsFullScreenAod) {
                mHandler.postDelayed(mChangeSenseRunnable, QUICK_SCREEN_ON_OFF_TIME_THRESHOLD);
            } else {
                mHandler.postDelayed(mChangeSenseRunnable, QUICK_SCREEN_ON_OFF_TIME_THRESHOLD);
            }
        } else {
            if (mIsFullScreenAod) {
                mHandler.post(mChangeSenseRunnable);
            } else {
                mHandler.postDelayed(mChangeSenseRunnable, 150);
            }
        }
        report("android.wallpaper.goingtosleep", "");
    }

    @Override
    public void onReadyToPlaySecondVideo() {
        LogUtil.i(TAG, "onReadyToPlaySecondVideo");
        mIsReadyToPlayVideo = true;
    }

    /**
     * Only a power-off screen state has an effect: it flags the screen as fully black and hides
     * the view. A null bundle, a missing key or any other state is ignored.
     */
    private void onCommandLockScreen(Bundle bundle) {
        if (bundle != null && bundle.containsKey("screen_state_power")) {
            String screenStatePowerStr = bundle.getString("screen_state_power");
            LogUtil.i(TAG, "onCommand screen state:" + screenStatePowerStr + " , isScreenFullBlack:" + isScreenFullBlack);
            if ("screen_turned_off_power".equals(screenStatePowerStr)) {
                isScreenFullBlack = true;
                if (mWallpaperView != null) {
                    mWallpaperView.onVisibilityChanged(false);
                }
            }
        }
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
        LogUtil.i(TAG, "onSurfaceCreated");
        mIsFullScreenAod = AodConfigurationUtils.isInFullScreenAodMode();
        mWallpaperView.onAodMode(mIsFullScreenAod);
        mHandler = new Handler(GlobalContext.getUIHandler().getLooper());
    }

    /**
     * Creates player 1 on the first surface for mCurrentPath[0]. The very first initialization
     * parks it on the last frame without reinitializing the view, so the wallpaper first shows a
     * still end frame. Later initializations rewind to frame 0 and reinitialize the view's
     * parameters for player 1.
     */
    private void initPlayer1() {
        LogUtil.i(TAG, "initPlayer1");
        mNewPlayer = FIRST_PLAYER;
        mPlayer1 = new AvatarPlayer(mSurface1, mCurrentPath[0], this, 0);
        if (!mIsServiceInit) {
            LogUtil.i(TAG, " the service is first created, the video play end. ");
            mIsServiceInit = true;
            mPlayer1.seekToTargetFrame(mPlayer1.getTotalFrameCount());
        } else {
            mWallpaperView.onReinitParam(FIRST_PLAYER);
            mPlayer1.seekToTargetFrame(0);
        }
    }

    /**
     * Works like a later initPlayer1, but on mSurface2, which configSecondeGlSurface must have
     * supplied. There is no first-run case here.
     */
    private void initPlayer2() {
        LogUtil.i(TAG, "initPlayer2");
        mNewPlayer = SECOND_PLAYER;
        mPlayer2 = new AvatarPlayer(mSurface2, mCurrentPath[0], this, 0);
        mWallpaperView.onReinitParam(SECOND_PLAYER);
        mPlayer2.seekToTargetFrame(0);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged: width :%d,height :%d",width,height);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        LogUtil.i(TAG, "onVisibilityChanged: v = %b", visible);
        if (visible) {
            if (mWallpaperView != null) {
                mWallpaperView.onVisibilityChanged(true);
            }
        }
    }

    @Override
    public void onEngineDestroyed() {
        LogUtil.i(TAG, "onEngineDestroyed");
    }


    @Override
    public void onAodModeChanged(boolean inAodMode) {
        mIsFullScreenAod = inAodMode;
        mWallpaperView.onAodMode(inAodMode);
    }

    @Override
    public void configGlSurface(Surface surface) {
        mSurface1 = surface;
        mCurrentPath = mVideoSceneMapper.getVideo();
        if (mCurrentPath == null) {
            LogUtil.e(TAG, "configGlSurface no video added");
            return;
        }

        initPlayer1();
        mVideoSceneMapper.onCurrentVideoPlayed();
        mVideoSceneMapper.onKeyguardGoingAway();
        mLastVideoPath = mCurrentPath[0];
    }

    @Override
    public void configSecondeGlSurface(Surface surface) {
        mSurface2 = surface;
    }

    @Override
    public int onGetVdieoHeight() {
        if (getPlayer(mNewPlayer) != null) {
            return getPlayer(mNewPlayer).getMediaCodecWrapper().getVideoHeight();
        }
        return 0;
    }

    @Override
    public int onGetVideoWidth() {
        if (getPlayer(mNewPlayer) != null) {
            return getPlayer(mNewPlayer).getMediaCodecWrapper().getVideoWidth();
        }
        return 0;
    }

    @Override
    public void onMediaReadyPrepare() {
        if (mWallpaperView != null) {
            mWallpaperView.onMediaReadyPrepare();
        }
    }

    @Override
    public void onMediaRelease() {
        if (mWallpaperView != null) {
            mWallpaperView.onMediaRelease();
        }
    }

    @Override
    public void configGLWallpaperView(IWallpaperView wallpaperView) {
        mWallpaperView = wallpaperView;
    }

    /**
     * Any index other than FIRST_PLAYER selects player 2. The result is null until the matching
     * init has run.
     */
    private AvatarPlayer getPlayer(int player) {
        return player == FIRST_PLAYER ? mPlayer1 : mPlayer2;
    }

    private void setReleasePlayer(int player) {
        if (player == FIRST_PLAYER) {
            mPlayer1 = null;
        } else {
            mPlayer2 = null;
        }
    }

    private void report(String commandId, String subScene) {
        BigDataReporter.reportOnCommandSucceed(commandId, "AvatarWallpaper", subScene,
                mIsFullScreenAod);
    }

    @Override
    public void onDestory() {
        if (mVideoSceneMapper != null) {
            mVideoSceneMapper.release();
        }
    }

    @Override
    public void initPlayParameter() {
        mIsReadyToPlayVideo = false;
        mIsServiceInit = false;
        mIsVideoPlayEnd = true;
    }

    @Override
    public void onUiModeChanged(int uiMode) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }


    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {

    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void onEngineCreate(SurfaceHolder surfaceHolder) {

    }

    /**
     * A missing bundle or key yields 0, which checkScreenOnReason treats as an automatic wake.
     */
    private int getWakeReason(Bundle bundle) {
        int reason = 0;
        if (bundle != null) {
            reason = bundle.getInt("WakeReason", 0);
        }
        LogUtil.i(TAG, "wakeReason: " + reason);
        return reason;
    }

    @Override
    public void setWallpaperFlags(int which) {
        LogUtil.i(TAG, "setWallpaperFlags:" + which);
        mWhich = which;
    }

    private boolean checkScreenOnReason(int reason) {
        switch (reason) {
            case CommonUtils.WAKE_REASON_POWER_BUTTON:
            case CommonUtils.WAKE_REASON_GESTURE:
            case CommonUtils.WAKE_REASON_TAP:
            case CommonUtils.WAKE_REASON_FINGER_PRINT:
            case CommonUtils.WAKE_REASON_PICKUP:
            case CommonUtils.WAKE_REASON_MAGNETIC:
                return true;
            default:
                return false;
        }
    }
}
