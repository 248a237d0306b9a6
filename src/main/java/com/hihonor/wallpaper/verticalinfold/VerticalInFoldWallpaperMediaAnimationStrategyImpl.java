/*
 * Plays wallpaper transitions, taps and left/right sensor motions by mapping each one to a start
 * and end frame of a single video and handing that range to a VerticalInFoldWallpaperPlayer.
 * initWallpaperPlayer must run first: it creates the player and builds the range lists from a
 * VerticalInFoldWallpaperConfig, using the player's total frame count where the config gives only
 * part of a range. reapplyWallpaperService swaps in a new config, clears the lists and rebuilds
 * them. Every play method ends in the synchronized playAnimation, which stops the current playback
 * before starting the new range. onDestroy releases the player.
 */
package com.hihonor.wallpaper.verticalinfold;

import android.view.SurfaceHolder;

import com.hihonor.wallpaper.base.AnimationStrategy;
import com.hihonor.wallpaper.base.IAnimationStateListener;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.util.ArrayList;

public class VerticalInFoldWallpaperMediaAnimationStrategyImpl implements AnimationStrategy {

    private static final String TAG = "VIFWMASImpl";
    private static final int FIRST_FRAME = 0;
    /**
     * Always true, and passed to the player both when it is created and when it is reapplied.
     */
    private final boolean isOuter = true;
    private final int BEGINNING_INDEX = 0;
    private final int ENDING_INDEX = 1;
    /**
     * Positions in the sensor list are: (0,1) right recovery, (2,3) left, (4,5) left recovery,
     * (6,7) right, (8,9) right-to-left and (10,11) left-to-right. The last two pairs are optional,
     * and fallbacks cover them.
     */
    private final int RIGHT_RECOVERY_START_INDEX = 0;
    private final int RIGHT_RECOVERY_END_INDEX = 1;
    private final int LEFT_BEGINNING_INDEX = 2;
    private final int LEFT_END_INDEX = 3;
    private final int LEFT_RECOVERY_START_INDEX = 4;
    private final int LEFT_RECOVERY_END_INDEX = 5;
    private final int RIGHT_BEGINNING_INDEX = 6;
    private final int RIGHT_END_INDEX = 7;
    private final int RIGHT_LEFT_BEGINNING_INDEX = 8;
    private final int RIGHT_LEFT_END_INDEX = 9;
    private final int LEFT_RIGHT_BEGINNING_INDEX = 10;
    private final int LEFT_RIGHT_END_INDEX = 11;
    /**
     * A size of -1 tells isFrameIndexesValid to check only that the list is non-empty.
     */
    private final int TAP_FRAME_SIZE = -1;
    private final int AOD_TO_LOCK_FRAME_SIZE = 2;
    private final int LOCK_TO_LAUNCHER_FRAME_SIZE = 2;
    /**
     * Eight entries means the four basic sensor pairs are present. playLockToAod and playHomeToAod
     * use this to skip the reverse AOD playback.
     */
    private final int SENSOR_FRAME_SIZE = 8;
    /**
     * Volatile so that the player set by initWallpaperPlayer and the null set by onDestroy are
     * seen by threads calling the play methods.
     */
    private volatile VerticalInFoldWallpaperPlayer wallpaperPlayer;
    private VerticalInFoldWallpaperConfig verticalInFoldWallpaperConfig;
    private ArrayList<Integer> mAodToLockFrameIndexes = new ArrayList<>();
    private ArrayList<Integer> mLockToLauncherFrameIndexes = new ArrayList<>();
    private ArrayList<Integer> mTapFrameIndexes = new ArrayList<>();
    private ArrayList<Integer> mSensorVideoIndexes = new ArrayList<>();
    /**
     * Position in mTapFrameIndexes where the next tap range starts. It moves by 2 per tap and
     * wraps to 0 in playForward.
     */
    private int mCurrentTapIndex;
    private int mTapIndexCount = 0;
    private int mTotalFrameCount = 0;

    /**
     * A second call keeps the existing player, with its original surface, but still re-reads the
     * ranges from the new config. The tap position restarts at 0.
     */
    public void initWallpaperPlayer(SurfaceHolder holder, WallpaperConfig wallpaperConfig, IAnimationStateListener animationStateListener, int currentWallpaperState) {
        LogUtil.i(TAG, "initMediaCodec");
        verticalInFoldWallpaperConfig = (VerticalInFoldWallpaperConfig) wallpaperConfig;
        if (wallpaperPlayer == null) {
            wallpaperPlayer = new VerticalInFoldWallpaperPlayer(holder.getSurface(), isOuter, wallpaperConfig, animationStateListener, currentWallpaperState);
        }
        getVideoIndexes();
        mCurrentTapIndex = FIRST_FRAME;
        mTotalFrameCount = wallpaperPlayer.getTotalFrameCount();
        LogUtil.i(TAG, "initWallpaperPlayer " + "mAodToLockFrameIndexes " + mAodToLockFrameIndexes + ", mLockToLauncherFrameIndexes: " + mLockToLauncherFrameIndexes +
                ", mTapFrameIndexes: " + mTapFrameIndexes + ", mSensorVideoIndexes: " + mSensorVideoIndexes + ", " + "TotalFrameCount: " + mTotalFrameCount);
    }

    /**
     * Must run after the player exists, because the fallbacks below read its total frame count.
     */
    private void getVideoIndexes() {
        mAodToLockFrameIndexes = verticalInFoldWallpaperConfig.getAodToLockFrameIndexes();
        // This list is usually the config's own object, so the [0, total] fallback is written into
        // the config as well.
        if (mAodToLockFrameIndexes.isEmpty()) {
            mAodToLockFrameIndexes.add(BEGINNING_INDEX);
            mAodToLockFrameIndexes.add(wallpaperPlayer.getTotalFrameCount());
        }
        mLockToLauncherFrameIndexes = verticalInFoldWallpaperConfig.getLockToLauncherFrameIndexes();
        // Completes the single-element segment list from the config: with a segment end of 120 and
        // 300 frames, it becomes [120, 300].
        if (verticalInFoldWallpaperConfig.isSupportSegmentAnimation() && mLockToLauncherFrameIndexes.size() == 1) {
            mLockToLauncherFrameIndexes.add(wallpaperPlayer.getTotalFrameCount());
        }
        //仅配置了点击视频分段时，将其转换为点击播放的起止帧索引
        if (isFrameIndexesValid(verticalInFoldWallpaperConfig.getClickFrameIndexes(), TAP_FRAME_SIZE)) {
            // Each click point after the first closes one range and opens the next at the
            // following frame, and the total ends the last range. Clicks [0, 50, 100] with 300
            // frames give [0, 50, 51, 100, 101, 300], which is played as (0,50), (51,100) and
            // (101,300).
            mTapFrameIndexes = new ArrayList<>();
            for (int i = 0; i < verticalInFoldWallpaperConfig.getClickFrameIndexes().size(); i++) {
                if (i != FIRST_FRAME) {
                    mTapFrameIndexes.add(verticalInFoldWallpaperConfig.getClickFrameIndexes().get(i));
                    mTapFrameIndexes.add(verticalInFoldWallpaperConfig.getClickFrameIndexes().get(i) + 1);
                } else {
                    mTapFrameIndexes.add(verticalInFoldWallpaperConfig.getClickFrameIndexes().get(i));
                }
            }
            mTapFrameIndexes.add(wallpaperPlayer.getTotalFrameCount());
        } else {
            mTapFrameIndexes = verticalInFoldWallpaperConfig.getTapFrameIndexes();
        }
        if (verticalInFoldWallpaperConfig.isSensorConfig()) {
            mSensorVideoIndexes = verticalInFoldWallpaperConfig.getSensorVideoIndexes();
        }
        // playForward uses this count to decide whether a full pair is left before wrapping.
        if (mTapFrameIndexes != null) {
            mTapIndexCount = mTapFrameIndexes.size();
        } else {
            mTapIndexCount = 0;
        }
    }

    /**
     * Runs before getVideoIndexes on reapply, so that ranges from the old config are dropped.
     * The cleared lists may be the config's own.
     */
    private void resetVideoIndexes() {
        mAodToLockFrameIndexes.clear();
        mLockToLauncherFrameIndexes.clear();
        mTapFrameIndexes.clear();
        mSensorVideoIndexes.clear();
    }

    @Override
    public void playForward() {
        // Plays the pair at mCurrentTapIndex and mCurrentTapIndex+1, then moves on. With 6
        // entries, the calls play indexes 0, 2 and 4, then the fourth call wraps. With an odd
        // count, the last entry is never played.
        if (isFrameIndexesValid(mTapFrameIndexes, TAP_FRAME_SIZE)) {
            if (mCurrentTapIndex < mTapIndexCount - 1) {
                playAnimation(mTapFrameIndexes.get(mCurrentTapIndex), mTapFrameIndexes.get(mCurrentTapIndex + 1), false);
                mCurrentTapIndex += 2;
            } else {
                mCurrentTapIndex = FIRST_FRAME;
                // The recursion plays the first pair after wrapping. It is skipped for a one-entry
                // list, where index 0 would fail the check again and recurse without end.
                if (mTapIndexCount > 1) {
                    playForward();
                }
                LogUtil.w(TAG, "playForward end of the tapFrameIndexes reset");
            }
        }
    }

    @Override
    public void playLeftVideo() {
        if (isFrameIndexValid(mSensorVideoIndexes, LEFT_BEGINNING_INDEX) && isFrameIndexValid(mSensorVideoIndexes, LEFT_END_INDEX)) {
            playAnimation(mSensorVideoIndexes.get(LEFT_BEGINNING_INDEX), mSensorVideoIndexes.get(LEFT_END_INDEX), false);
        }
    }

    @Override
    public void playLeftRecovery() {
        if (isFrameIndexValid(mSensorVideoIndexes, LEFT_RECOVERY_START_INDEX) && isFrameIndexValid(mSensorVideoIndexes, LEFT_RECOVERY_END_INDEX)) {
            playAnimation(mSensorVideoIndexes.get(LEFT_RECOVERY_START_INDEX), mSensorVideoIndexes.get(LEFT_RECOVERY_END_INDEX), false);
        }
    }

    @Override
    public void playRightVideo() {
        if (isFrameIndexValid(mSensorVideoIndexes, RIGHT_BEGINNING_INDEX) && isFrameIndexValid(mSensorVideoIndexes, RIGHT_END_INDEX)) {
            playAnimation(mSensorVideoIndexes.get(RIGHT_BEGINNING_INDEX), mSensorVideoIndexes.get(RIGHT_END_INDEX), false);
        }
    }

    @Override
    public void playRightRecovery() {
        if (isFrameIndexValid(mSensorVideoIndexes, RIGHT_RECOVERY_START_INDEX) && isFrameIndexValid(mSensorVideoIndexes, RIGHT_RECOVERY_END_INDEX)) {
            playAnimation(mSensorVideoIndexes.get(RIGHT_RECOVERY_START_INDEX), mSensorVideoIndexes.get(RIGHT_RECOVERY_END_INDEX), false);
        }
    }

    @Override
    public void playUnitedLeft() {
        // Without the optional right-to-left pair, the code plays from the right recovery start
        // straight through to the left end.
        if (isFrameIndexValid(mSensorVideoIndexes, RIGHT_LEFT_BEGINNING_INDEX) && isFrameIndexValid(mSensorVideoIndexes, RIGHT_LEFT_END_INDEX)) {
            playAnimation(mSensorVideoIndexes.get(RIGHT_LEFT_BEGINNING_INDEX), mSensorVideoIndexes.get(RIGHT_LEFT_END_INDEX), false);
        } else if (isFrameIndexValid(mSensorVideoIndexes, RIGHT_RECOVERY_START_INDEX) && isFrameIndexValid(mSensorVideoIndexes, LEFT_END_INDEX)) {
            playAnimation(mSensorVideoIndexes.get(RIGHT_RECOVERY_START_INDEX), mSensorVideoIndexes.get(LEFT_END_INDEX), false);
        }
    }

    @Override
    public void playUnitedRight() {
        // Without the optional left-to-right pair, the code plays from the left recovery start
        // straight through to the right end.
        if (isFrameIndexValid(mSensorVideoIndexes, LEFT_RIGHT_BEGINNING_INDEX) && isFrameIndexValid(mSensorVideoIndexes, LEFT_RIGHT_END_INDEX)) {
            playAnimation(mSensorVideoIndexes.get(LEFT_RIGHT_BEGINNING_INDEX), mSensorVideoIndexes.get(LEFT_RIGHT_END_INDEX), false);
        } else if (isFrameIndexValid(mSensorVideoIndexes, LEFT_RECOVERY_START_INDEX) && isFrameIndexValid(mSensorVideoIndexes, RIGHT_END_INDEX)) {
            playAnimation(mSensorVideoIndexes.get(LEFT_RECOVERY_START_INDEX), mSensorVideoIndexes.get(RIGHT_END_INDEX), false);
        }
    }

    @Override
    public void resetTapIndexToStart() {
        resetTapVideoIndex(FIRST_FRAME);
    }

    @Override
    public void resetTapVideoIndex(int index) {
        mCurrentTapIndex = index;
    }

    /**
     * Passing -1 checks only that the list is non-empty; any other size is a minimum element
     * count.
     */
    private boolean isFrameIndexesValid(ArrayList<Integer> arrayList, int size) {
        if (size == -1) {
            return arrayList != null && !arrayList.isEmpty();
        }
        return arrayList != null && arrayList.size() >= size;
    }

    /**
     * True when the list has an element at that position.
     */
    private boolean isFrameIndexValid(ArrayList<Integer> arrayList, int index) {
        return arrayList != null && arrayList.size() > index;
    }

    @Override
    public void onUiModeChanged(WallpaperConfig wallpaperConfig, boolean isDark, int wallpaperState) {
        wallpaperPlayer.onUiModeChanged(wallpaperConfig, isDark, wallpaperState);
    }

    @Override
    public void reapplyWallpaperService(WallpaperConfig wallpaperConfig, int currentWallpaperState) {
        verticalInFoldWallpaperConfig = (VerticalInFoldWallpaperConfig) wallpaperConfig;
        wallpaperPlayer.reapplyWallpaper(isOuter, wallpaperConfig, currentWallpaperState);
        resetVideoIndexes();
        getVideoIndexes();
        mTotalFrameCount = wallpaperPlayer.getTotalFrameCount();
        LogUtil.i(TAG, "reapplyWallpaperService " + "mAodToLockFrameIndexes " + mAodToLockFrameIndexes + ", mLockToLauncherFrameIndexes: " + mLockToLauncherFrameIndexes +
                ", mTapFrameIndexes: " + mTapFrameIndexes + ", mSensorVideoIndexes: " + mSensorVideoIndexes + ", " + "TotalFrameCount: " + mTotalFrameCount);
    }

    @Override
    public synchronized void playAnimation(int startIndex, int endIndex, boolean isSkipFrame) {
        LogUtil.i(TAG, "playAnimation startFrameIndex = " + startIndex + ", endFrameIndex = " + endIndex + ", isNeedFrameSkip = " + isSkipFrame);
        if (wallpaperPlayer != null) {
            wallpaperPlayer.setHasSeekSuccess(false);
            wallpaperPlayer.isNeedFrameSkip(isSkipFrame);
            wallpaperPlayer.stopAnimation();
            wallpaperPlayer.playAnimation(startIndex, endIndex);
        }
    }

    @Override
    public int getCurrentFrame() {
        return wallpaperPlayer.getCurrentFrame();
    }

    @Override
    public void stopAnimation() {
        if (wallpaperPlayer != null) {
            wallpaperPlayer.stopAnimation();
        }
    }

    @Override
    public void onDestroy() {
        if (wallpaperPlayer != null) {
            wallpaperPlayer.destroy();
            wallpaperPlayer = null;
        }
    }

    /**
     * Maps a state number to a frame. State 2 maps to the lock-to-launcher end, or to the
     * AOD-to-lock end when that range is missing. State 0 maps to the AOD-to-lock start, and any
     * other state to the AOD-to-lock end. With [0,120] and [120,300], states 2, 0 and 1 give 300,
     * 0 and 120. The method returns -1 when the needed range is missing.
     */
    private int convertStatusToFrameIndex(int currentWallpaperState) {
        switch (currentWallpaperState) {
            case 2:
                if (isFrameIndexesValid(mLockToLauncherFrameIndexes, LOCK_TO_LAUNCHER_FRAME_SIZE)) {
                    return mLockToLauncherFrameIndexes.get(1);
                } else if (isFrameIndexesValid(mAodToLockFrameIndexes, AOD_TO_LOCK_FRAME_SIZE)) {
                    return mAodToLockFrameIndexes.get(1);
                } else {
                    LogUtil.e(TAG, "convertStatusToFrameIndex " + "state = " + currentWallpaperState + ", mAodToLockFrameIndexes is null or empty");
                    return -1;
                }
            case 0:
                if (isFrameIndexesValid(mAodToLockFrameIndexes, AOD_TO_LOCK_FRAME_SIZE)) {
                    return mAodToLockFrameIndexes.get(0);
                } else {
                    LogUtil.e(TAG, "convertStatusToFrameIndex " + "state = " + currentWallpaperState + ", mAodToLockFrameIndexes is null or empty");
                    return -1;
                }
            default:
                if (isFrameIndexesValid(mAodToLockFrameIndexes, AOD_TO_LOCK_FRAME_SIZE)) {
                    return mAodToLockFrameIndexes.get(1);
                } else {
                    LogUtil.e(TAG, "convertStatusToFrameIndex " + "state = " + currentWallpaperState + ", mAodToLockFrameIndexes is null or empty");
                    return -1;
                }
        }
    }

    @Override
    public void seekTo(int frameIndex) {
        wallpaperPlayer.seekToTargetFrame(convertStatusToFrameIndex(frameIndex));
    }

    @Override
    public void playAodToLock() {
        if (!isFrameIndexesValid(mAodToLockFrameIndexes, AOD_TO_LOCK_FRAME_SIZE)) {
            LogUtil.w(TAG, "playAodToLock mAodToLockFrameIndexes is null or empty.");
            return;
        }
        playAnimation(mAodToLockFrameIndexes.get(0), mAodToLockFrameIndexes.get(1), false);
    }

    @Override
    public void playLockToAod() {
        // The reverse AOD range is played only when both ranges exist, or when neither tap ranges
        // nor a full sensor set are present. Otherwise lock-to-AOD plays nothing.
        if (isFrameIndexesValid(mAodToLockFrameIndexes, AOD_TO_LOCK_FRAME_SIZE) && isFrameIndexesValid(mLockToLauncherFrameIndexes, LOCK_TO_LAUNCHER_FRAME_SIZE)) {
            playAnimation(mAodToLockFrameIndexes.get(1), mAodToLockFrameIndexes.get(0), false);
        } else if (isFrameIndexesValid(mTapFrameIndexes, TAP_FRAME_SIZE) || isFrameIndexesValid(mSensorVideoIndexes, SENSOR_FRAME_SIZE)) {
            LogUtil.i(TAG, "playLockToAod ignore for tap animation or sensor animation.");
        } else if (isFrameIndexesValid(mAodToLockFrameIndexes, AOD_TO_LOCK_FRAME_SIZE)) {
            playAnimation(mAodToLockFrameIndexes.get(1), mAodToLockFrameIndexes.get(0), false);
        }
    }


    @Override
    public void playLockToHome() {
        // Both ends come from the lock-to-launcher list, which needs at least two entries.
        if (!isFrameIndexesValid(mLockToLauncherFrameIndexes, LOCK_TO_LAUNCHER_FRAME_SIZE)) {
            LogUtil.i(TAG, "playLockToHome mLockToLauncherFrameIndexes is null or empty.");
            return;
        }
        playAnimation(mLockToLauncherFrameIndexes.get(0), mLockToLauncherFrameIndexes.get(1), false);
    }

    @Override
    public void playHomeToAod() {
        // When both ranges exist, plays from the launcher end back to the AOD start in one pass.
        // Otherwise it follows the same skip rule and fallback as playLockToAod.
        if (isFrameIndexesValid(mAodToLockFrameIndexes, AOD_TO_LOCK_FRAME_SIZE) && isFrameIndexesValid(mLockToLauncherFrameIndexes, LOCK_TO_LAUNCHER_FRAME_SIZE)) {
            playAnimation(mLockToLauncherFrameIndexes.get(1), mAodToLockFrameIndexes.get(0), false);
        } else if (isFrameIndexesValid(mTapFrameIndexes, TAP_FRAME_SIZE) || isFrameIndexesValid(mSensorVideoIndexes, SENSOR_FRAME_SIZE)) {
            LogUtil.i(TAG, "playLockToAod ignore for tap animation or sensor animation.");
        } else if (isFrameIndexesValid(mAodToLockFrameIndexes, AOD_TO_LOCK_FRAME_SIZE)) {
            playAnimation(mAodToLockFrameIndexes.get(1), mAodToLockFrameIndexes.get(0), false);
        }
    }

    @Override
    public void playAodToHome() {
        // Plays from the AOD start to the launcher end when both ranges exist, or only the
        // AOD-to-lock range when the launcher range is missing.
        if (isFrameIndexesValid(mAodToLockFrameIndexes, AOD_TO_LOCK_FRAME_SIZE) && isFrameIndexesValid(mLockToLauncherFrameIndexes, LOCK_TO_LAUNCHER_FRAME_SIZE)) {
            playAnimation(mAodToLockFrameIndexes.get(0), mLockToLauncherFrameIndexes.get(1), false);
        } else if (isFrameIndexesValid(mAodToLockFrameIndexes, AOD_TO_LOCK_FRAME_SIZE)) {
            playAnimation(mAodToLockFrameIndexes.get(0), mAodToLockFrameIndexes.get(1), false);
        } else {
            LogUtil.w(TAG, "playAodToHome aodToLockFrameIndexes is null or empty.");
        }
    }
}
