/*
 * Drives a frame-based wallpaper player from system events: wake and sleep commands, unlock
 * broadcasts, visibility, surface size changes and UI or AOD mode changes. The player is built in
 * onSurfaceCreated, and before then most calls find no player and do nothing. Shared flags link
 * the callbacks: a wake plays once per sleep cycle, going to sleep clears that, and an unlock
 * after a wake continues a segment animation from where the wake stopped. A delayed reset to frame
 * 0 runs on the UI handler and is cancelled by wake, unlock and destroy.
 */
package com.hihonor.wallpaper.dynamic;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.hihonor.android.fsm.HwFoldScreenManagerEx;
import com.hihonor.wallpaper.base.AnimationController;
import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.utils.BigDataReporter;
import com.hihonor.wallpaper.utils.GlobalContext;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

public class DynamicWallpaperAnimationController implements AnimationController, IAnimationStateListener {
    private static final String TAG = "DWAController";

    /**
     * Delay in milliseconds between stopping playback and seeking to frame 0 after sleep; a wake
     * or unlock inside that window cancels the seek.
     */
    private static final int DURATION_RESET_TO_FIRST_FRAME = 150;

    // mTotalFrameCount is the total frame count for the entire animation,
    // while the specific frame count depends on the current phone's screen state (e.g., small screen or large screen).
    private int mTotalFrameCount;

    /**
     * Long-to-short side ratio above which the surface counts as the small screen: 1080x2400 gives
     * 2.22, small; 2200x2480 gives 1.13, large.
     */
    private static final float SMALL_SCREEN_THRESHOLD = 1.33333F;
    private final Handler mHandler = GlobalContext.getUIHandler();

    /**
     * Set by onSimpleModeChanged; while true, wake, sleep and unlock events play nothing.
     */
    private boolean isInSimpleMode;

    private boolean isInPreviewModePage;

    // Seek to the last frame only the first time the wallpaper becomes visible outside the preview page.
    private boolean switchToDynamicWallpaper = true;
    /**
     * Updated only by isSwitchFromLargeToSmallScreen on foldable phones; it starts false, so the
     * first surface change treats the previous state as large.
     */
    private boolean curIsSmallScreen;
    private boolean preIsLargeScreen;

    private DynamicWallpaperConfig dynamicWallpaperConfig;

    /**
     * Static, so every controller instance shares it; it is false until onEngineCreate, so earlier
     * surface changes take the straight phone path.
     */
    private static boolean isFoldablePhone;

    private DynamicWallPaperPlayer dynamicWallPaperPlayer;

    /**
     * True from an unlock broadcast until sleep or an interactive power state; while true the wake
     * command skips the segment play.
     */
    private boolean userPresentIntent;

    /**
     * Read once in onEngineCreate and false before that, so commands and unlock broadcasts are
     * dropped until the engine is created.
     */
    private boolean isPrimaryUser;

    /**
     * True from the waking-up command until sleep or an interactive power state; an unlock without
     * it restarts the segment from the reset index.
     */
    private boolean wakingUp;

    private Runnable resetToFirstFrameRunnable;

    private boolean mIsInFullScreenAod;

    // if already played in locked state
    private boolean isHasPlayedInLock;

    public void onEngineCreate() {
        LogUtil.i(TAG, "onEngineCreate");
        isFoldablePhone = HwFoldScreenManagerEx.isFoldable();
        isPrimaryUser = isPrimaryUser();
    }

    public void onSurfaceCreated(SurfaceHolder holder, WallpaperConfig config, int uiMode, boolean isInFullScreenAod) {
        LogUtil.i(TAG, "onSurfaceCreated:");
        this.dynamicWallPaperPlayer = new DynamicWallPaperPlayer(holder.getSurface(), config, this, uiMode);
        this.dynamicWallpaperConfig = (DynamicWallpaperConfig) config;
        mTotalFrameCount = getTotalFrameCount();
        mIsInFullScreenAod = isInFullScreenAod;
    }

    private int getTotalFrameCount() {
        int totalFrameCount = dynamicWallPaperPlayer != null ? dynamicWallPaperPlayer.getTotalFrameCount() : 0;
        LogUtil.i(TAG, "totalFrameCount: %d", totalFrameCount);
        return totalFrameCount;
    }

    @Override
    public void onAnimationFailed(String errorMsg) {
        // nothing todo now
    }

    @Override
    public void onAnimationEnd() {
        // nothing todo now
    }

    @Override
    public void onCommand(String action, int x, int y, int z, Bundle extras, boolean resultRequested) {
        LogUtil.i(TAG, "onCommand:" + action);
        // Do not play this animation if the current window is not the owner wallpaper.
        if (!isPrimaryUser || isInSimpleMode) {
            return;
        }

        // Only the system user outside simple mode gets here, so the wake and sleep flags change
        // only in that case.
        if ("android.wallpaper.wakingup".equals(action)) {
            onCommandWakingUp();
        }

        if ("android.wallpaper.goingtosleep".equals(action)) {
            onCommandGoingToSleep();
        }
    }

    private void onCommandWakingUp() {
        wakingUp = true;
        // Cancel a seek to frame 0 still pending from a recent sleep, or it would land over the
        // wake animation.
        removeResetToFirstFrameRunnable();
        if (!isHasPlayedInLock) {
            // Plays once per sleep cycle; a second wake before the next sleep only cancels the
            // pending reset and reports.
            playAnimationOnWakingUp();
            isHasPlayedInLock = true;
        }
        BigDataReporter.reportOnCommandSucceed("android.wallpaper.wakingup",
                "DynamicWallpaper", dynamicWallpaperConfig);
    }

    /**
     * Clears the wake and unlock flags, plays or schedules the sleep state, then rearms the wake
     * animation.
     */
    private void onCommandGoingToSleep() {
        userPresentIntent = false;
        wakingUp = false;
        playAnimationOnGoingToSleep();
        isHasPlayedInLock = false;
        BigDataReporter.reportOnCommandSucceed("android.wallpaper.goingtosleep",
                "DynamicWallpaper", dynamicWallpaperConfig);
    }

    private void playAnimationOnGoingToSleep() {
        if (dynamicWallpaperConfig != null) {
            LogUtil.i(TAG, "playAnimationOnGoingToSleep: supportOffScreenAnimation = %b,",
                    dynamicWallpaperConfig.supportOffScreenAnimation());
        }
        // Full-screen AOD with off-screen support plays from the current frame to frame 0;
        // otherwise playback stops and a seek to frame 0 is posted after 150 ms.
        if (dynamicWallpaperConfig != null && dynamicWallpaperConfig.supportOffScreenAnimation() && mIsInFullScreenAod) {
            if (dynamicWallPaperPlayer != null) {
                dynamicWallPaperPlayer.playAnimation(dynamicWallPaperPlayer.getCurrentFrame(), 0);
            }
        } else {
            resetToFirstFrame();
        }
    }

    private void removeResetToFirstFrameRunnable() {
        if (resetToFirstFrameRunnable != null) {
            mHandler.removeCallbacks(resetToFirstFrameRunnable);
        }
    }

    private void playAnimationOnWakingUp() {
        // Segment wallpapers play only up to the unlock segment frame, leaving the rest for the
        // unlock; off-screen wallpapers continue from the current frame; others restart from frame
        // 0.
        if (dynamicWallpaperConfig != null && dynamicWallpaperConfig.isSupportSegmentAnimation()) {
            LogUtil.i(TAG, "playAnimationOnWakingUp: %b", userPresentIntent);
            // When the unlock broadcast came first, it has already handled the segment, so the
            // wake plays nothing.
            if (!userPresentIntent) {
                startPlaySegmentAnimation(dynamicWallpaperConfig.getUnlockSegmentFrame());
            }
        } else if (dynamicWallpaperConfig != null && dynamicWallpaperConfig.supportOffScreenAnimation()) {
            startPlayAnimationFromCurToLastFrame();
        } else {
            startPlayAnimationFromOneToLastFrame();
        }
    }

    private void startPlaySegmentAnimation(int expectEndFrame) {
        LogUtil.i(TAG, "startPlaySegmentAnimation");
        if (dynamicWallPaperPlayer != null) {
            // With off-screen support the segment starts where sleep left the player; otherwise
            // the index is reset and play runs from 0, for example 0 to 60.
            if (dynamicWallpaperConfig != null && dynamicWallpaperConfig.supportOffScreenAnimation()) {
                dynamicWallPaperPlayer.playAnimation(dynamicWallPaperPlayer.getCurrentFrame(), expectEndFrame);
            } else {
                dynamicWallPaperPlayer.resetCurFrameIndex();
                dynamicWallPaperPlayer.playAnimation(0, expectEndFrame);
            }
        }
    }

    private void resetToFirstFrame() {
        if (dynamicWallPaperPlayer != null) {
            dynamicWallPaperPlayer.stopAnimation();
        }

        if (resetToFirstFrameRunnable == null) {
            resetToFirstFrameRunnable = () -> seekToTargetFrame(0);
        }

        // Removing before posting keeps at most one reset queued when sleep commands repeat.
        removeResetToFirstFrameRunnable();
        mHandler.postDelayed(resetToFirstFrameRunnable, DURATION_RESET_TO_FIRST_FRAME);
    }

    private void doOnFoldablePhone() {
        if (curIsSmallScreen) {
            seekToTargetFrame(mTotalFrameCount);
        } else {
            startPlayAnimationFromOneToLastFrame();
        }
    }

    @Override
    public void onUiModeChanged(int uiMode) {
        LogUtil.i(TAG, "onUiModeChanged");
        // The frame count is re-read only after the player switches mode, so the seek uses the new
        // count; with no player the post does nothing.
        GlobalContext.getUIHandler().post(() -> {
            if (dynamicWallPaperPlayer != null) {
                dynamicWallPaperPlayer.onUiModeChanged(uiMode);
                mTotalFrameCount = getTotalFrameCount();
                refreshWallpaper();
            }
        });
    }

    @Override
    public void onAodModeChanged(WallpaperConfig config, boolean isInFullScreenAod, int uiMode) {
        LogUtil.i(TAG, "onAodModeChanged, isInFullScreenAod: " + isInFullScreenAod);
        mIsInFullScreenAod = isInFullScreenAod;
    }

    public void onUserPresentIntentReceived() {
        userPresentIntent = true;
        // Do not play this animation if the current window is not the owner wallpaper.
        if (!isPrimaryUser || isInSimpleMode) {
            return;
        }

        if (dynamicWallpaperConfig == null) {
            LogUtil.i(TAG, "onUserPresentIntentReceived dynamicWallpaperConfig not initilized");
            return;
        }

        // Segment wallpapers play their remaining frames once the user has unlocked.
        boolean supportSegmentAnimation = dynamicWallpaperConfig.isSupportSegmentAnimation();
        LogUtil.i(TAG, "onUserPresentIntentReceived %b %b", supportSegmentAnimation, wakingUp);
        // Wallpapers without segments ignore the unlock; their wake animation already runs to the
        // last frame.
        if (supportSegmentAnimation) {
            plasyAnimationOnUserpresent();
        }
    }

    /**
     * Plays the frames after the unlock segment. With 120 frames and segment frame 60, a wake that
     * reached frame 60 continues 60 to 120; at frame 120 or more nothing plays.
     */
    private void plasyAnimationOnUserpresent() {
        if (!wakingUp) {
            dynamicWallPaperPlayer.resetCurFrameIndex();
        }

        int curFrame = dynamicWallPaperPlayer.getCurrentFrame();
        LogUtil.i(TAG, "play segment from %d", curFrame);
        if (curFrame < getTotalFrameCount()) {
            // Stop the wake segment and drop any queued reset first, so neither cuts into the
            // remaining frames.
            dynamicWallPaperPlayer.stopAnimation();
            removeResetToFirstFrameRunnable();
            dynamicWallPaperPlayer.playAnimation(curFrame, getTotalFrameCount());
        }
    }

    @Override
    public void onSimpleModeChanged(boolean isInSimpleMode) {
        LogUtil.i(TAG, "onSimpleModeChanged:" + isInSimpleMode);
        this.isInSimpleMode = isInSimpleMode;
    }

    private void refreshWallpaper() {
        LogUtil.i(TAG, "refreshWallpaper");
        seekToTargetFrame(mTotalFrameCount);
    }

    /**
     * Activate or deactivate the wallpaper back to the foreground or background.
     *
     * @param visible True is that wallpaper turn to the foreground. Otherwise the wallpaper
     *                turn to the background.
     */
    public void onVisibilityChanged(boolean visible) {
        LogUtil.i(TAG, "onVisibilityChanged: %b", visible);

        if (visible) {
            // Preview replays the whole animation on every show; elsewhere only the first show
            // after switching seeks to the last frame.
            if (isInPreviewModePage) {
                startPlayAnimationFromOneToLastFrame();
            } else {
                applyWallpaperInNonePreviewMode();
            }
        }
    }

    private void applyWallpaperInNonePreviewMode() {
        LogUtil.i(TAG, "applyWallpaperInNonePreviewMode");

        // Seek only once after switching to this wallpaper, not on every lock/unlock.
        if (switchToDynamicWallpaper) {
            seekToTargetFrame(mTotalFrameCount);
            switchToDynamicWallpaper = false;
        }
    }

    private void playAnimationOnVisible() {
        if (isPrimaryUser) {
            startPlayAnimationFromOneToLastFrame();
        } else {
            seekToTargetFrame(mTotalFrameCount);
        }
    }

    /**
     * @param isInPreviewModePage whether in preview page
     */
    public void isPreview(boolean isInPreviewModePage) {
        this.isInPreviewModePage = isInPreviewModePage;
    }

    /**
     * onSurfaceChanged
     *
     * @param holder surfaceHolder
     * @param format surface format
     * @param width  surface width
     * @param height surface height
     */
    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged, width= " + width + " height=" + height);
        if (isFoldablePhone) {
            handleFoldablePhoneSurfaceChanged(holder, width, height);
        } else {
            handleStraightPhoneSurfaceChanged(holder, width, height);
        }
    }

    private void onSurfaceChanged(int orientation) {
        if (dynamicWallPaperPlayer != null) {
            dynamicWallPaperPlayer.onSurfaceChanged(orientation);
        }
    }

    private void handleFoldablePhoneSurfaceChanged(SurfaceHolder holder, int width, int height) {
        // Both checks run before the branch; the second also updates curIsSmallScreen, which the
        // branch then reads.
        boolean orientationChanged = isOrientationChanged(width, height);
        boolean switchFromLargeToSmallScreen = isSwitchFromLargeToSmallScreen(holder);
        LogUtil.i(TAG, "orientationChanged: %s, switchFromLargeToSmallScreen: %s",
                orientationChanged, switchFromLargeToSmallScreen);
        // On the small screen an orientation change goes to the player; otherwise a fold from
        // large to small stops playback and shows the last frame. When both happen, only
        // orientation is handled.
        if (orientationChanged && curIsSmallScreen) {
            handleOrientationChanged(width, height);
        } else if (switchFromLargeToSmallScreen) {
            handleSwitchFromLargeToSmallScreen();
        }
    }

    private boolean isOrientationChanged(int width, int height) {
        if (dynamicWallPaperPlayer == null) {
            LogUtil.e(TAG, "dynamicWallPaperPlayer not initialized!");
            return false;
        }
        if (height > width) {
            return dynamicWallPaperPlayer.isOrientationChanged(Configuration.ORIENTATION_PORTRAIT);
        } else {
            return dynamicWallPaperPlayer.isOrientationChanged(Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    private boolean isSwitchFromLargeToSmallScreen(SurfaceHolder holder) {
        // The previous state comes from the old flag before it is overwritten, so each call
        // compares against the last surface change.
        preIsLargeScreen = !curIsSmallScreen;
        // Uses the holder's surface frame, not the width and height passed to onSurfaceChanged.
        curIsSmallScreen = isSmallScreen(holder.getSurfaceFrame().width(),
                holder.getSurfaceFrame().height());
        LogUtil.i(TAG, "preIsLargeScreen: %s, curIsSmallScreen: %s",
                preIsLargeScreen, curIsSmallScreen);
        return preIsLargeScreen && curIsSmallScreen;
    }

    /**
     * isSmallScreen
     *
     * @param width  width
     * @param height height
     * @return use aspect ratio to judge if is smallScreen
     */
    private boolean isSmallScreen(int width, int height) {
        LogUtil.i(TAG, "isSmallScreen:" + (float) Math.max(width, height) / Math.min(width, height));
        // Float division keeps the fraction: 2400/1080 is about 2.22, so small. One zero side
        // gives infinity, counted small; both zero give NaN, counted large.
        return (float) Math.max(width, height) / Math.min(width, height) > SMALL_SCREEN_THRESHOLD;
    }

    private void handleOrientationChanged(int width, int height) {
        if (height > width) {
            onSurfaceChanged(Configuration.ORIENTATION_PORTRAIT);
        } else {
            onSurfaceChanged(Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Stops any running animation before jumping to the last frame, so the folded screen shows the
     * end state.
     */
    private void handleSwitchFromLargeToSmallScreen() {
        dynamicWallPaperPlayer.stopAnimation();
        dynamicWallPaperPlayer.seekToTargetFrame(mTotalFrameCount);
    }

    private void handleStraightPhoneSurfaceChanged(SurfaceHolder holder, int width, int height) {
        isOrientationChanged(width, height);
        handleOrientationChanged(width, height);
    }

    public void reapplyWallpaper(WallpaperConfig config, int uiMode) {
        LogUtil.i(TAG, "reapplyWallpaper:");
        if (dynamicWallPaperPlayer != null) {
            dynamicWallPaperPlayer.reapplyWallpaper(config, uiMode);
        }
        // The count is re-read after the player reapplies the config, so the seek lands on the new
        // last frame; with no player it becomes 0.
        mTotalFrameCount = getTotalFrameCount();
        seekToTargetFrame(mTotalFrameCount);
        this.dynamicWallpaperConfig = (DynamicWallpaperConfig) config;
    }

    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy:");
        // Cancel the queued reset first so it cannot seek a destroyed player.
        removeResetToFirstFrameRunnable();
        if (dynamicWallPaperPlayer != null) {
            dynamicWallPaperPlayer.destroy();
        }
    }

    /**
     * Restarts the full animation: resets the player's index, then plays from frame 0 to the
     * cached total.
     */
    private void startPlayAnimationFromOneToLastFrame() {
        LogUtil.i(TAG, "startPlayAnimationFromOneToLastFrame");
        if (dynamicWallPaperPlayer != null) {
            dynamicWallPaperPlayer.resetCurFrameIndex();
            dynamicWallPaperPlayer.playAnimation(0, mTotalFrameCount);
        }
    }

    private void startPlayAnimationFromCurToLastFrame() {
        LogUtil.i(TAG, "startPlayAnimationFromCurToLastFrame");
        if (dynamicWallPaperPlayer != null) {
            dynamicWallPaperPlayer.playAnimation(dynamicWallPaperPlayer.getCurrentFrame(),
                    mTotalFrameCount);
        }
    }

    private void seekToTargetFrame(int expectEndFrame) {
        if (dynamicWallPaperPlayer != null) {
            dynamicWallPaperPlayer.seekToTargetFrame(expectEndFrame);
        }
    }

    /**
     * @return whether the current user is the system user
     */
    private boolean isPrimaryUser() {
        // A missing UserManager counts as not the system user, which turns off commands and unlock
        // playback.
        UserManager um = (UserManager) GlobalContext.getContext().getSystemService(Context.USER_SERVICE);
        if (um == null) {
            Log.i(TAG, "UserManager is null");
            return false;
        }
        boolean ret = um.isSystemUser();
        Log.i(TAG, "is system user :" + ret);
        return ret;
    }

    public void onPowerStateChanged(boolean isInteractive) {
        LogUtil.i(TAG, "onPowerStateChanged: %b", isInteractive);
        // Turning interactive clears the wake and unlock flags; turning non-interactive leaves
        // them.
        if (isInteractive) {
            wakingUp = false;
            userPresentIntent = false;
        }
    }
}
