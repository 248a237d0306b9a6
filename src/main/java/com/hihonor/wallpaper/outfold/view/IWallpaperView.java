package com.hihonor.wallpaper.outfold.view;

import android.content.res.Configuration;
import android.opengl.GLSurfaceView;

/**
 * IWallpaperView
 */
public interface IWallpaperView extends GLSurfaceView.Renderer {
    /**
     * onVisibilityChanged
     *
     * @param visible visible
     */
    void onVisibilityChanged(boolean visible);

    /**
     * onConfigurationChanged
     *
     * @param newConfig newConfig
     */
    void onConfigurationChanged(Configuration newConfig);

    /**
     * onDestroy
     */
    void onDestroy();

    /**
     * onFrozenStart
     */
    default void onFrozenStart() {
    }

    /**
     * onFrozenStop
     */
    default void onFrozenStop() {
    }
}
