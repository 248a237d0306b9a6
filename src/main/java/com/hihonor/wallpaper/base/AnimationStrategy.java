/*
 * Declares wallpaper animation operations as default methods, so an implementation can be driven
 * through this one type while supplying only the moves it supports. Calls to the rest silently do
 * nothing, and getCurrentFrame reports frame 0 unless it is overridden.
 */
package com.hihonor.wallpaper.base;

import android.view.SurfaceHolder;

import com.hihonor.wallpaper.utils.WallpaperConfig;

/**
 * The moves a wallpaper's animation strategy can make. Each strategy overrides the ones it plays;
 * the others do nothing.
 */
public interface AnimationStrategy {
    /**
     * Sets up playback on the given surface with the wallpaper config, the listener that receives
     * animation state callbacks, the display state and whether frames may be skipped.
     */
    default void initWallpaperPlayer(SurfaceHolder surfaceHolder, WallpaperConfig config,
        IAnimationStateListener animationStateListener, int displayState, boolean isNeedFrameSkip) {
    }

    default void onUiModeChanged(WallpaperConfig config, boolean isInLockMode, int displayState) {
    }

    default void onAodModeChanged(WallpaperConfig config, boolean isFullScreenAod, int displayState) {
    }

    default void onAodPosChanged(int aodStage) {
    }

    default void reapplyWallpaperService(WallpaperConfig config, int displayState, boolean isNeedFrameSkip) {
    }

    /**
     * This overload does not forward to the three-argument version, so an implementation must
     * override whichever one its caller uses.
     */
    default void reapplyWallpaperService(WallpaperConfig wallpaperConfig, int currentWallpaperState) {
    }

    default void startMediaCodecIfNeeded() {
    }

    default void playAnimation(int startIndex, int endIndex, boolean isNeedFrameSkip) {
    }

    /**
     * Any strategy that does not track frames also reports 0, so 0 cannot tell the first frame
     * apart from no tracking.
     */
    default int getCurrentFrame() {
        return 0;
    }

    default void stopAnimation() {
    }

    default void onSurfaceChanged(int state) {
    }

    default void onDestroy() {
    }

    default void seekTo(int frameIndex) {
    }

    default void playForward() {
    }

    default void playLeftVideo() {
    }

    default void playLeftRecovery() {
    }

    default void playRightVideo() {
    }

    default void playRightRecovery() {
    }

    default void playUnitedLeft() {
    }

    default void playUnitedRight() {
    }

    default void resetTapIndexToStart() {
    }

    default void resetTapVideoIndex(int index) {
    }

    default void playAodToLock() {
    }

    default void playLockToAod() {
    }

    default void playLockToHome() {
    }

    default void playHomeToAod() {
    }

    default void playAodToHome() {
    }
}
