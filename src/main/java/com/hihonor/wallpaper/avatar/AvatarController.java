/*
 * Drives a wallpaper that shows a still image and plays short videos in response to wallpaper
 * commands such as taps, waking up, screen off and reapply. onCommand dispatches each command to a
 * handler that asks VideoSceneMapper for a path pair. Index 0 of that pair goes to AvatarPlayer as
 * the video, and index 1 is decoded and drawn as a bitmap on a surface taken by reflection from
 * the engine. The mIsVideoPlayEnd flag gates playback. It is cleared before each play and set
 * again by onAnimationEnd, by an interrupting double tap, by local-AOD screen off, or by a Timer
 * watchdog after 10 s. onSurfaceCreated creates the Handler and player that later handlers use
 * without null checks, and setEngine must run before any still image can be drawn.
 */
package com.hihonor.wallpaper.avatar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.android.os.SystemPropertiesEx;
import com.hihonor.wallpaper.utils.AodConfigurationUtils;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class AvatarController extends Control {
    private static final String TAG = "AvatarController";

    /**
     * Delay in ms before a single tap is acted on. A double-tap command that arrives within it
     * clears mIsSingleClick, so the pending single-tap play is dropped.
     */
    private static final int CLICK_INTERNAL = 300;

    /**
     * Longest time in ms a play may keep mIsVideoPlayEnd false before the watchdog forces it back
     * to true.
     */
    private static final long MAX_DURATION = 10000;

    /**
     * Watchdog period in ms. With 10000 and 2000, ticks run at 0, 2, 4, 6, 8 and 10 s, so the
     * forced end lands on the sixth tick, at 10 s.
     */
    private static final long CHECK_INTERVAL = 2000;

    /**
     * 1800 * 1000 ms is 30 minutes. This is the delay before the local-AOD screen-off runnable
     * picks and loads a fresh video.
     */
    private static final int UPDATE_SCENE_TIME = 1800 * 1000;

    /**
     * True only when the system property equals "tablet". It is read once at class load. Tablets
     * skip the landscape check and get their still image cropped to the frame's aspect ratio.
     */
    public static final Boolean IS_PAD =
            "tablet".equals(SystemPropertiesEx.get("ro.build.characteristics", ""));

    /**
     * Built on the UI looper in onSurfaceCreated. The click-check and scene-update runnables run
     * on it.
     */
    private Handler mHandler;

    private Runnable mClickCheckRunnable;

    private Runnable mUpdateSenseRunnable;

    private Surface mSurface;

    private SurfaceHolder mHolder;

    private AvatarPlayer mPlayer;

    private VideoSceneMapper mVideoSceneMapper;

    /**
     * Volatile because the Timer thread reads and writes it alongside the looper thread. True
     * means idle, and a single tap or an active wake starts a play only while it is true.
     */
    private volatile boolean mIsVideoPlayEnd = true;

    private boolean mIsFullScreenAod;

    private boolean mIsAodSwitchOpen;

    private boolean mIsSingleClick = false;

    private Bitmap mBitmap;

    private volatile boolean isScreenFullBlack = false;

    /**
     * Index 0 is the video path handed to the player, and index 1 is the still-image path for
     * loadBitmap. The array is replaced, not edited, whenever another video is chosen.
     */
    private String[] mCurrentPath = new String[2];

    private Timer mTimer;

    /**
     * Path that mBitmap was decoded from. Decoding is skipped when index 1 of mCurrentPath still
     * equals it.
     */
    private String mLastBitmapPath;

    private AvatarEngine mEngine;

    /**
     * Set by waking-up and cleared by going-to-sleep or keyguard-going-away. Together with
     * mIsKeyGuardGoingAway, it lets the mapper's keyguard notification fire on whichever of the
     * two commands arrives second.
     */
    private boolean mIsWakingUp;

    private boolean mIsKeyGuardGoingAway;

    private int mWhich = 2;

    /**
     * Start time of the current watchdog, which the Timer task subtracts from the current time.
     */
    private long mLastFalseTime = 0;

    /**
     * Set when local-AOD screen off seeks to frame 0. It is cleared by the next animation end
     * outside full-screen AOD, or by an automatic wake that stops the unfinished seek.
     */
    private boolean isLoclAodScreenOffSeeeking = false;

    private boolean mIsFirstInit = true; /** skip first initialization */

    /**
     * Only the mapper is built here. The handler, surface and player wait for onSurfaceCreated.
     */
    public AvatarController(Context context) {
        mVideoSceneMapper = new VideoSceneMapper(context);
    }

    @Override
    public void onAnimationEnd() {
        LogUtil.i(TAG, "onAnimationEnd");
        if (!mIsFullScreenAod) {
            isLoclAodScreenOffSeeeking = false;
        }
        if (mPlayer.getTargetFrame() != mPlayer.getTotalFrameCount()) {
            LogUtil.i(
                    TAG,
                    "onAnimationEnd: The seekTo method in AvatarPlayer does not need to set mIsVideoPlayEnd ");
            return;
        }
        mIsVideoPlayEnd = true;
        try {
            // Cancelling now stops the watchdog at once, instead of waiting up to one
            // CHECK_INTERVAL for a tick that would see the flag and cancel itself.
            if (mTimer != null) {
                LogUtil.i(TAG, "onAnimationEnd cancel timer");
                mTimer.cancel();
                mTimer = null;
            }
        } catch (IllegalStateException e) {
            LogUtil.e(
                TAG,
                "Timer has been canceled or is not initialized properly: " + e.getMessage());
        } catch (Exception e) {
            LogUtil.e(TAG, "An unexpected error occurred: " + e.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onAnimationFailed(String callingPackage) {
        // Failures are reported with the calling package under the "AvatarWallpaper" label.
        BigDataReporter.reportOnCommandFailed(
                "AvatarWallpaper", callingPackage);
    }

    @Override
    public void onCommand(
            String command,
            int x,
            int y,
            int z,
            Bundle extras,
            boolean resultRequested) {
        LogUtil.i(TAG, "onCommand:" + command);
        switch (command) {
            case "android.wallpaper.tap_after_note_stack":
                onSingleClick();
                break;
            case "android.wallpaper.tap.double":
                onDoubleClick();
                break;
            // Both flags are reset so a wake or keyguard command from the last screen-on period
            // cannot pair with the next one.
            case "android.wallpaper.goingtosleep":
                mIsWakingUp = false;
                mIsKeyGuardGoingAway = false;
                onGoingToSleep();
                break;
            case "android.wallpaper.wakingup":
                // Set before onWakingUp so that a keyguard-going-away arriving later in this wake
                // notifies the mapper directly.
                mIsWakingUp = true;
                onWakingUp(extras);
                break;
            case "android.wallpaper.lockscreen":
                onCommandLockScreen(extras);
                break;
            case "android.wallpaper.keyguardgoingaway":
                // If waking-up has already arrived, the mapper is told now. Otherwise the flag
                // stays set and onWakingUp delivers the notification.
                mIsKeyGuardGoingAway = true;
                if (mIsWakingUp) {
                    mIsWakingUp = false;
                    mVideoSceneMapper.onKeyguardGoingAway();
                }
                break;
            case "android.wallpaper.reapply":
                reApplyWallpaper();
                break;
            default:
                LogUtil.i(TAG, "invalid command");
                break;
        }
    }

    /**
     * Debounces taps. Each tap sets mIsSingleClick and reposts a single runnable 300 ms out, so a
     * burst of taps yields one check. For example, a tap at 0 ms followed by a double tap at 150
     * ms leaves the flag false at 300 ms, and nothing plays.
     */
    private void onSingleClick() {
        LogUtil.i(TAG,
                "onSingleClick isFullScreenAod:" + mIsFullScreenAod + " videoPlayEnd:"
                        + mIsVideoPlayEnd);
        mIsSingleClick = true;
        if (mClickCheckRunnable == null) {
            // Created once and reused, so removeCallbacks finds the same instance that was posted
            // earlier.
            mClickCheckRunnable = () -> {
                if (mIsSingleClick && mIsVideoPlayEnd) {
                    mIsVideoPlayEnd = false;
                    playVideo();
                }
                mIsSingleClick = false;
            };
        }
        mHandler.removeCallbacks(mClickCheckRunnable);
        mHandler.postDelayed(mClickCheckRunnable, CLICK_INTERNAL);
    }

    /**
     * Plays the mapper's double-tap video from frame 0 and interrupts any running play. It returns
     * early only when the mapper has no such video.
     */
    private void onDoubleClick() {
        LogUtil.i(TAG, "onDoubleClick videoPlayEnd:" + mIsVideoPlayEnd);
        mIsSingleClick = false;
        String[] mDoubleClickVideo = mVideoSceneMapper.getDoubleClickVideo();
        if (mDoubleClickVideo == null) {
            LogUtil.w(TAG, "getDoubleClickVideo: no video added");
            return;
        }
        if (!mIsVideoPlayEnd) {
            // The interrupted play is stopped, marked ended, released and its watchdog cancelled,
            // so playVideo below starts a fresh run and watchdog.
            mPlayer.stopAnimation();
            mIsVideoPlayEnd = true;
            mPlayer.releaseOnSucceed();
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
        // When the current path already is the double-tap video, only a seek is needed. Otherwise
        // the player is first loaded with the new path, and it becomes mCurrentPath.
        if (mDoubleClickVideo[0] == mCurrentPath[0]) {
            mPlayer.seekToTargetFrame(0);
        } else {
            mCurrentPath = mDoubleClickVideo;
            mPlayer.reapplyWallpaper(mDoubleClickVideo[0], 0, false);
            mPlayer.seekToTargetFrame(0);
        }
        mVideoSceneMapper.onCurrentVideoPlayed();
        // Cleared before playVideo so onWakingUp treats a wake during this play as not ended.
        mIsVideoPlayEnd = false;
        playVideo();
    }

    /**
     * Only logs and reports. Playback state and the current video are left unchanged at sleep.
     */
    private void onGoingToSleep() {
        LogUtil.i(TAG, "onGoingToSleep isFullScreenAod:" + mIsFullScreenAod +
            " , videoPlayEnd:" + mIsVideoPlayEnd);
        report("android.wallpaper.goingtosleep", "");
    }

    /**
     * Has three outcomes. A play still running leaves things as they are. A passive wake redraws
     * the still image. An active wake picks and plays a video. Each outcome reports the wake
     * reason with its own suffix.
     */
    private void onWakingUp(Bundle extras) {
        if (mCurrentPath.length == 0 || mCurrentPath[0] == null) {
            LogUtil.e(TAG, "onWakingUp no video added");
            return;
        }
        int wakeReason = getWakeReason(extras);

        // True only for the user-driven reasons listed in checkScreenOnReason.
        boolean activeWakingUp = checkScreenOnReason(wakeReason);

        LogUtil.i(TAG,
                "onWakingUp videoPlayEnd:" + mIsVideoPlayEnd + ", activeWakingUp:"
                        + activeWakingUp);
        // The running play continues. Only a deferred keyguard notification is delivered before
        // reporting "<reason>_notPlayEnd".
        if (!mIsVideoPlayEnd) {
            LogUtil.i(TAG, "onWakingUp isVideoPlayEnd false");
            if (mIsKeyGuardGoingAway) { /** handle a keyguard-going-away received before */
                mIsKeyGuardGoingAway = false;
                mVideoSceneMapper.onKeyguardGoingAway();
            }
            /** Not end of playback */
            report("android.wallpaper.wakingup", wakeReason + "_notPlayEnd");
            return;
        }
        if (!activeWakingUp) {
            /**  screen automatically lights up.*/
            LogUtil.i(TAG, "onWakingUp, the screen automatically lights up.");
            // A local-AOD seek that has not finished is stopped and the player released before the
            // still image is drawn.
            if (isLoclAodScreenOffSeeeking) {
                isLoclAodScreenOffSeeeking = false;
                /** local AOD seek has not finished yet */
                if (mPlayer != null) {
                    LogUtil.i(TAG, "when the screen automatically lights up,the localAod seek is not end");
                    mPlayer.stopAnimation();
                    mPlayer.releaseOnSucceed();
                }
            }
            // The still image is drawn only for a portrait or square frame, or on a tablet.
            if (this.isNeedCheckDraw()) {
                Surface surface = createSurface();
                if (surface == null) {
                    LogUtil.e(TAG, "canvasSurface is null");
                    return;
                }
                // The bitmap is decoded again only when the image path has changed since the last
                // decode.
                if (mCurrentPath[1] != mLastBitmapPath) {
                    mLastBitmapPath = mCurrentPath[1];
                    mBitmap = loadBitmap(mCurrentPath[1]);
                }
                drawBitmap(surface, mBitmap);
            }
            report("android.wallpaper.wakingup", wakeReason + "_autoScreenOn");
            return;
        }
        CommonUtils.promoteThreadsPriority(true);
        // Cleared first so taps and later wakes see a play in progress while the video is
        // prepared.
        mIsVideoPlayEnd = false;
        // In full-screen AOD a new video is chosen and loaded here. In local AOD the screen-off
        // handler has already loaded and seeked the one to play.
        if (mIsFullScreenAod) {
            /** Pre-extract the video to be played */
            mCurrentPath = mVideoSceneMapper.getVideo();
            mPlayer.reapplyWallpaper(mCurrentPath[0],0,false);
        }
        // The filtered scene label becomes the report suffix, giving for example
        // "<reason>_<label>".
        String scene = mVideoSceneMapper.getSubScene();
        String sceneName = SceneType.filterSceneLabel(scene);
        mVideoSceneMapper.onCurrentVideoPlayed();

        if (mIsKeyGuardGoingAway) { /** handle a keyguard-going-away received before */
            mIsKeyGuardGoingAway = false;
            mVideoSceneMapper.onKeyguardGoingAway();
        }
        playVideo();
        report("android.wallpaper.wakingup", wakeReason + "_" + sceneName); /** action_scene*/
    }

    /**
     * The watchdog starts before playback, so a play that never signals its end still frees the
     * flag after 10 s. Seeking to 0 and then playing 0..total gives the target frame that
     * onAnimationEnd checks for.
     */
    private void playVideo() {
        if (mPlayer == null) {
            LogUtil.i(TAG, "mPlayer is nullr");
            return;
        }
        startMonitoring();
        mPlayer.seekToTargetFrame(0);
        mPlayer.playAnimation(0, mPlayer.getTotalFrameCount());
    }

    /**
     * Resets the mapper's video info, loads the newly chosen video, draws its still image, then
     * tells the mapper the video was played and the keyguard went away.
     */
    private void reApplyWallpaper() {
        LogUtil.i(TAG, "onReApplyWallpaper");
        mVideoSceneMapper.initVideoInfo();
        mCurrentPath = null;
        mCurrentPath = mVideoSceneMapper.getVideo();
        if (mCurrentPath.length == 0 || mCurrentPath[0] == null) {
            LogUtil.e(TAG, "reApplyWallpaper no video added");
            return;
        }
        if (mPlayer == null)  {
            LogUtil.e(TAG, "mPlayer is null");
            return;
        }
        mPlayer.reapplyWallpaper(mCurrentPath[0], 0, false);

        Surface surface = createSurface();
        if (surface == null) {
            LogUtil.e(TAG, "canvasSurface is null");
            return;
        }
        // The bitmap path is recorded unconditionally, so the decode below always happens after a
        // reapply.
        mLastBitmapPath = mCurrentPath[1];
        mBitmap = loadBitmap(mCurrentPath[1]);
        drawBitmap(surface, mBitmap);
        mVideoSceneMapper.onCurrentVideoPlayed();
        mVideoSceneMapper.onKeyguardGoingAway();
    }

    /**
     * Reads the screen event from "screen_state_power". On screen off in local AOD it schedules a
     * scene refresh in 30 minutes, ends any play, and seeks the chosen video to frame 0. On screen
     * on it removes the pending refresh.
     */
    private void onCommandLockScreen(Bundle extras) {
        if (extras != null) {
            if (extras.containsKey("screen_state_power")) { /** checks if the Bundle contains screen state data */
                String event =
                        extras.getString("screen_state_power"); /** extracts the screen state event from the Bundle */
                LogUtil.i(TAG, "onCommand screen state:" + event);
                if ("screen_turned_off_power".equals(
                        event)) { /** checks if the screen state event is "screen turned off" */
                    if (mUpdateSenseRunnable == null) {
                        // Built once. When run, it chooses a video and loads it into the player
                        // without seeking or playing.
                        mUpdateSenseRunnable =
                                () -> { /** mUpdateSenseRunnable for scene switching */
                                    /** Loop setting Scene */
                                    mCurrentPath = mVideoSceneMapper.getVideo();
                                    if (mCurrentPath.length == 0 || mCurrentPath[0] == null) {
                                        LogUtil.e(TAG, "onCommandLockScreen no video added");
                                        return;
                                    }
                                    mPlayer.reapplyWallpaper(mCurrentPath[0], 0, false);
                                };
                    }
                    if (!mIsFullScreenAod) { /** local_aod*/
                        mHandler.postDelayed(mUpdateSenseRunnable,
                                UPDATE_SCENE_TIME); /** post this Runnable on a Handler with a specified delay */
                        // A play cut short by screen off is stopped and marked ended, so the next
                        // active wake can start one.
                        if (!mIsVideoPlayEnd) {
                            mPlayer.stopAnimation(); /** stop animation and Timer */
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                            mIsVideoPlayEnd = true;
                            LogUtil.i(TAG, "local AOD stop animation and Timer");
                        }
                        // The video to show at the next wake is chosen at screen off, so its first
                        // frame is ready while the screen is dark.
                        String[] mScreenOffVideo = mVideoSceneMapper.getVideo();
                        if (mScreenOffVideo.length == 0 ||mScreenOffVideo[0] == null) {
                            LogUtil.e(TAG, "no video added");
                            return;
                        }
                        // Set before seeking so an automatic wake can tell the seek has not yet
                        // ended.
                        isLoclAodScreenOffSeeeking = true;
                        if (mScreenOffVideo[0] == mCurrentPath[0]) {
                            mPlayer.seekToTargetFrame(0);
                        } else {
                            mCurrentPath = mScreenOffVideo;
                            mPlayer.reapplyWallpaper(mScreenOffVideo[0], 0, false);
                            mPlayer.seekToTargetFrame(0);
                        }
                    }
                }
                if ("screen_turned_on_power".equals(
                        event)) { /** checks if the screen state event is "screen turned on" */
                    mHandler.removeCallbacks(mUpdateSenseRunnable);
                }
            }
        }
    }

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceCreated");
        mIsFullScreenAod = AodConfigurationUtils.isInFullScreenAodMode();
        mIsAodSwitchOpen = AodConfigurationUtils.isAodSwitchOpen();
        mHandler = new Handler(GlobalContext.getUIHandler().getLooper());
        mSurface = holder.getSurface();
        mHolder = holder;
        mCurrentPath = mVideoSceneMapper.getVideo();
        if (mCurrentPath == null || mCurrentPath.length == 0 || mCurrentPath[0] == null) {
            LogUtil.e(TAG, "onSurfaceCreated no video added");
            return;
        }
        initPlayer();
        // The first video counts as played and the keyguard as gone, as in reApplyWallpaper.
        mVideoSceneMapper.onCurrentVideoPlayed();
        mVideoSceneMapper.onKeyguardGoingAway();
        mLastBitmapPath = mCurrentPath[1];
        mBitmap = loadBitmap(mCurrentPath[1]);

        Surface surface = createSurface();
        if (surface == null) {
            LogUtil.e(TAG, "canvasSurface is null");
            return;
        }
        drawBitmap(surface, mBitmap);
    }

    /**
     * The player renders into the holder's surface mSurface. Still images instead go through
     * separate surfaces from createSurface.
     */
    private void initPlayer() {
        LogUtil.i(TAG, "initPlayer");
        mPlayer = new AvatarPlayer(mSurface, mCurrentPath[0], this, 0);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged: width :%d,height :%d, mIsVideoPlayEnd :%b, isPad :%b",
                width, height, mIsVideoPlayEnd, IS_PAD);
        if (!mIsVideoPlayEnd) {
            return;
        }
        if (!IS_PAD && width > height) {
            return;
        }
        if (mCurrentPath == null || mCurrentPath.length < 2 || mCurrentPath[1] == null) {
            LogUtil.e(TAG, "onSurfaceChanged no video added");
            return;
        }
        Surface surface = createSurface();
        if (surface == null) {
            LogUtil.e(TAG, "canvasSurface is null");
            return;
        }
        if (mCurrentPath[1] != mLastBitmapPath) {
            LogUtil.i(TAG, "bitmap changed");
            mLastBitmapPath = mCurrentPath[1];
            mBitmap = loadBitmap(mCurrentPath[1]);
        }
        drawBitmap(surface, mBitmap);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        LogUtil.i(TAG, "onVisibilityChanged: v = %b", visible);
    }

    @Override
    public void onUiModeChanged(int mode) {
    }

    @Override
    public void onEngineCreate(SurfaceHolder holder) {
    }

    @Override
    public void onEngineDestroyed() {
        LogUtil.i(TAG, "onEngineDestroyed");
        if (mPlayer != null) {
            mPlayer.stopAnimation();
        }
    }

    @Override
    public void onAodModeChanged(boolean isInFullScreenAod) {
        mIsFullScreenAod = isInFullScreenAod;
    }

    @Override
    public void onSimpleModeChanged(boolean isSimpleMode) {
    }

    @Override
    public void onAodSwitch(int status) {
        LogUtil.i(TAG, "onAodSwitch: " + status);
        if (status == 1) {
            mIsAodSwitchOpen = true;
            mIsFullScreenAod = AodConfigurationUtils.isInFullScreenAodMode();
            LogUtil.i(TAG, "onAodSwitch: mIsFullScreenAod：%b", mIsFullScreenAod);
        } else if (status == 0) {
            mIsAodSwitchOpen = false;
            mIsFullScreenAod = false;
        }
    }

    /** Reports a successfully handled command to big data */
    private void report(String actionType, String workType) {
        // The current full-screen AOD state is attached to every report.
        BigDataReporter.reportOnCommandSucceed(actionType, "AvatarWallpaper",
                workType, mIsFullScreenAod);
    }

    /** Released resources */
    @Override
    public void onDestory() {
        if (mVideoSceneMapper != null) {
            mVideoSceneMapper.release();
        }
    }

    @Override
    public void initPlayParameter() {
        if (mIsFirstInit) {
            mIsFirstInit = false;
            return;
        }
        mIsVideoPlayEnd = true;
        if (mVideoSceneMapper != null) {
            mVideoSceneMapper.initVideoInfo();
        }
    }

    /**
     * Returns 0 when extras is null or lacks "WakeReason". Since 0 is not in the active list, that
     * counts as a passive wake.
     */
    private int getWakeReason(Bundle extras) {
        int wakeReason = 0;
        if (extras != null) {
            wakeReason = extras.getInt("WakeReason", 0);
        }
        LogUtil.i(TAG, "wakeReason: " + wakeReason);
        return wakeReason;
    }

    @Override
    public void setWallpaperFlags(int which) {
        LogUtil.i(TAG, "setWallpaperFlags:" + which);
        if (mVideoSceneMapper != null) {
            mVideoSceneMapper.setWallpaperFlags(which);
        }
        mWhich = which;
    }

    /**
     * Reads the engine's mBlastBufferQueue field by reflection and calls its createSurface. Any
     * exception yields null, including the NullPointerException when mEngine or the field is null.
     * Each call makes a new surface, which drawBitmap releases.
     */
    private Surface createSurface() {
        Surface canvasSurface = null;
        try {
            Class<?> personClass = Class.forName("android.service.wallpaper.WallpaperService$Engine");
            Field bufferQueueField = personClass.getDeclaredField("mBlastBufferQueue");
            /* Permission settings */
            bufferQueueField.setAccessible(true);
            Object bufferQueueObject = bufferQueueField.get(mEngine);
            LogUtil.i(TAG, "ClassbufferQueueObject: " + bufferQueueObject.toString());
            Method m = bufferQueueObject.getClass().getMethod("createSurface");
            canvasSurface = (Surface) m.invoke(bufferQueueObject);

            LogUtil.i(TAG, "CanvasSurface = %b, %d ",
                    canvasSurface.isValid(), canvasSurface.hashCode());
        } catch (NoSuchFieldException e) {
            LogUtil.e(TAG, "NoSuchFieldException: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            LogUtil.e(TAG, "" + "ClassNotFoundException: " + e.getMessage());
        } catch (InvocationTargetException e) {
            LogUtil.e(TAG, "InvocationTargetException: " + e.getMessage());
        } catch (IllegalAccessException e) {
            LogUtil.e(TAG, "IllegalAccessException: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            LogUtil.e(TAG, "NoSuchMethodException: " + e.getMessage());
        } catch (NullPointerException e) {
            LogUtil.e(TAG, "NullPointerException: " + e.getMessage());
        } catch (Exception e) {
            LogUtil.e(TAG, "An unexpected error occurred: " + e.getMessage());
        }
        return canvasSurface;
    }

    @Override
    public void setEngine(AvatarEngine engine) {
        mEngine = engine;
    }

    /**
     * Draws onto the holder's frame. On a tablet, the crop width keeps the bitmap height and
     * matches the frame's aspect ratio. For example, a 2000x1600 bitmap on a 1600x2560 frame gives
     * 1600*1600/2560 = 1000, and cropBitmap takes the centred 1000x1600 window at x = 500.
     */
    private void drawBitmap(Surface surface, Bitmap bitmap) {
        LogUtil.i(TAG, "drawBitmap");
        Rect dest = mHolder.getSurfaceFrame();
        Bitmap bmp;
        if (IS_PAD && bitmap != null) {
            int cropWidth = (bitmap.getHeight() * dest.width()) / dest.height();
            bmp = cropBitmap(bitmap, new Rect(0,0,cropWidth,bitmap.getHeight()));
        } else {
            bmp = bitmap;
        }
        // With no bitmap, the surface is still released, so none is left open.
        if (bmp == null) {
            surface.release();
            return;
        }
        Canvas canvas = null;
        try {
            canvas = surface.lockCanvas(null);
            if (canvas != null) {
                // The black fill comes first. A null source rect then scales the whole bitmap into
                // dest.
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(bmp, null, dest, null);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "drawBitmap error:" + e.getMessage());
        } finally {
            try {
                if (canvas != null) {
                    surface.unlockCanvasAndPost(canvas);
                }
                // The surface from createSurface is used for one frame and released after
                // the draw attempt, so every draw creates a new one.
                surface.release();
            } catch (Exception e) {
                LogUtil.e(TAG, "drawBitmap: ");
            }
        }
    }
    
    /**
     * Returns null when the file is missing or decoding fails, and drawBitmap then skips drawing.
     * The file is decoded at full size, with no sampling options.
     */
    public Bitmap loadBitmap(String filePath) {
        File imgFile = new File(filePath);
        if (imgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            if (bitmap != null) {
                LogUtil.i(TAG, "loadBitmap Success, path:" + filePath);
                return bitmap;
            } else {
                LogUtil.i(TAG, "Failed to decode bitmap from file: " + filePath);
            }
        } else {
            LogUtil.i(TAG, "File does not exist: " + filePath);
        }
        return null;
    }

    /**
     * Cuts a centred window of dest's width and height and ignores dest's position. The original
     * bitmap is returned when it is smaller than dest in either direction, or the same size. For
     * example, 1200x1600 against 1000x1600 gives x = 100 and y = 0.
     */
    private Bitmap cropBitmap(Bitmap bitmap, Rect dest) {
        if (dest == null) {
            return bitmap;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int screenW = dest.width();
        int screenH = dest.height();
        LogUtil.i(TAG, "Crop Bitmap: " + bitmapWidth + ":" + bitmapHeight
                + ", screen: " + screenW + ":" + screenH);
        if (bitmapWidth < screenW || bitmapHeight < screenH) {
            return bitmap;
        }

        if (bitmapWidth == screenW && bitmapHeight == screenH) {
            return bitmap;
        }

        int x = (bitmapWidth - screenW) / 2;
        int y = (bitmapHeight - screenH) / 2;
        LogUtil.i(TAG, "%d, %d", x, y);
        return Bitmap.createBitmap(bitmap, x, y, screenW, screenH);
    }

    /**
     * Tablets pass whenever the frame exists. Phones pass only for a positive frame that is not
     * wider than tall, so 1080x2400 passes while 2400x1080 and 0x0 do not.
     */
    private boolean isNeedCheckDraw() {
        Rect dest = mHolder.getSurfaceFrame();
        LogUtil.i(TAG, "drawFrame: dest:" + dest);
        if (dest == null) {
            return false;
        }
        if (IS_PAD) {
            return true;
        }
        int destWidth = dest.width();
        int destHeight = dest.height();
        if (destWidth > 0 && destHeight > 0 && destWidth <= destHeight) {
            return true;
        } else {
            return false;
        }
    }

    private void startMonitoring() {
        LogUtil.i(TAG, "enter startMonitoring ");
        // At most one watchdog runs; a second play replaces the first timer and its start time.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mLastFalseTime = System.currentTimeMillis();
        try {
            // The task captures its own timer. It cancels only that timer and clears mTimer only
            // while mTimer still points to it, so a task from a replaced timer cannot null the
            // newer one.
            final Timer timer = new Timer();
            mTimer = timer;
            timer.scheduleAtFixedRate(
            new TimerTask() {
                @Override
                public void run() {
                    LogUtil.i(TAG, "enter mTimer");
                    if (mIsVideoPlayEnd) {
                        LogUtil.i(TAG, "cancel mTimer");
                        timer.cancel();
                        if (mTimer == timer) {
                            mTimer = null;
                        }
                        return;
                    }
                    long curTime = System.currentTimeMillis();
                    // For a play started at T, the tick at T+10 s sees an elapsed time of 10000 >=
                    // 10000. It forces the flag, releases the player and stops the timer.
                    if (curTime - mLastFalseTime >= MAX_DURATION) {
                        mIsVideoPlayEnd = true;
                        if (mPlayer != null) {
                            mPlayer.releaseOnSucceed();
                        }
                        /** close timer */
                        timer.cancel();
                        if (mTimer == timer) {
                            mTimer = null;
                        }
                        LogUtil.i(TAG, "When after 10 seconds force set mIsVideoPlayEnd true");
                    }
                }
            }, 0, CHECK_INTERVAL); /** run the task immediately and repeat it every CHECK_INTERVAL milliseconds */
        } catch (IllegalStateException e) {
            LogUtil.e(
                TAG,
                "Timer has been canceled or is not initialized properly: " + e.getMessage());
        } catch (NullPointerException e) {
            LogUtil.e(TAG, "Null pointer exception occurred: " + e.getMessage());
        } catch (Exception e) {
            LogUtil.e(TAG, "An unexpected error occurred: " + e.getMessage());
        }
    }

    /**
     * Six wake reasons count as user-initiated and start a video. Any other value, including the
     * default 0, counts as the screen lighting up by itself.
     */
    private boolean checkScreenOnReason(int screenOnReason) {
        boolean reason = false;
        switch (screenOnReason) {
            case CommonUtils.WAKE_REASON_POWER_BUTTON:
            case CommonUtils.WAKE_REASON_GESTURE:
            case CommonUtils.WAKE_REASON_TAP:
            case CommonUtils.WAKE_REASON_FINGER_PRINT:
            case CommonUtils.WAKE_REASON_PICKUP:
            case CommonUtils.WAKE_REASON_MAGNETIC:
                reason = true;
                break;
            default:
                break;
        }
        return reason;
    }
}
