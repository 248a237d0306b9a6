package com.hihonor.wallpaper.base;

import android.os.Bundle;
import android.view.SurfaceHolder;

/**
 * wallpaper engine state event all interface.
 */
public interface IWallpaperEngineEvent {
    /**
     * on surface changed
     *
     * @param holder  holder
     * @param format  format
     * @param width   width
     * @param height  height
     */
    default void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * on surface redraw needed
     *
     * @param holder  holder
     */
    default void onSurfaceRedrawNeeded(SurfaceHolder holder) {
    }

    /**
     * on visibility changed
     *
     * @param visible  visible
     */
    default void onVisibilityChanged(boolean visible) {
    }

    /**
     * on command event come
     *
     * @param action  the action for this command
     * @param x       command event coordinate point x
     * @param y       command event coordinate point y
     * @param z       command event coordinate point z
     * @param extras  parameters
     * @param sync    boolean value
     */
    default void onCommand(String action, int x, int y, int z, Bundle extras, boolean sync) {
    }

    /**
     * on surface created
     *
     * @param holder  holder
     */
    default void onSurfaceCreated(SurfaceHolder holder) {
    }

    /**
     * on engine create
     *
     * @param surfaceHolder  surfaceHolder
     */
    default void onEngineCreate(SurfaceHolder surfaceHolder) {

    }

    /**
     * on engine destroy
     */
    default void onEngineDestroyed() {

    }
}
