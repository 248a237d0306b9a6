package com.hihonor.wallpaper.base;

import android.os.Bundle;

import com.hihonor.wallpaper.utils.WallpaperConfig;

/**
 * Receives mode and command events that drive an animation. Only onIsCloseFace has a default no-op
 * body, so implementers must handle the other four callbacks.
 */
public interface AnimationController {
    /**
     * mode change event
     *
     * @param aodMode current aod mode
     */
    void onAodModeChanged(WallpaperConfig config, boolean aodMode, int maxAodFps);

    /**
     * uimode change event
     *
     * @param mode UI_MODE_LIGHT or UI_MODE_DARK
     */
    void onUiModeChanged(int mode);

    /**
     * simple mode change event
     *
     * @param inSimpleMode boolean value
     */
    void onSimpleModeChanged(boolean inSimpleMode);

    /**
     * command event
     *
     * @param action the action for this command
     * @param x      command event coordinate point x
     * @param y      command event coordinate point y
     * @param z      command event coordinate point z
     * @param extras parameters
     * @param sync   is sync
     */
    void onCommand(String action, int x, int y, int z, Bundle extras, boolean sync);

    /**
     * Camera close face event
     *
     * @param isCloseFace Boolean value
     */
    default void onIsCloseFace(boolean isCloseFace) {}
}
