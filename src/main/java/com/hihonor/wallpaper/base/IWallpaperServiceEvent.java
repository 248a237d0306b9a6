package com.hihonor.wallpaper.base;

import android.content.res.Configuration;

import com.hihonor.wallpaper.base.openGL.view.IWallpaperView;

/**
 * all interface event.
 */
public interface IWallpaperServiceEvent {
    /**
     * service create
     */
    default void onServiceCreate() {
    }

    /**
     * engine create
     */
    default void onCreateEngine() {
    }

    /**
     * view iniy
     *
     * @param wallpaperView view
     */
    default void configGLWallpaperView(IWallpaperView wallpaperView) {
    }

    /**
     * uiMode
     *
     * @param uiMode uiModel
     */
    void onUiModeChanged(int uiMode);

    /**
     * aodModel
     *
     * @param isAodModeOn 是否
     */
    default void onAodModeChanged(boolean isAodModeOn) {
    }

    /**
     * simpleModel
     *
     * @param inSimpleMode mode
     */
    void onSimpleModeChanged(boolean inSimpleMode);

    /**
     * power State Changed
     *
     * @param isPowerOff true when going to sleep
     */
    default void onPowerStateChanged(boolean isPowerOff) {
    }

    /**
     * config acquire
     *
     * @param config Configuration
     */
    void onConfigurationChanged(Configuration config);
}
