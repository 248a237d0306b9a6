/*
 * Contract for a wallpaper renderer that is also a GLSurfaceView.Renderer: it exposes its video
 * Surface and reacts to visibility, configuration, destroy and media lifecycle events, while the
 * AOD, fade, index-based and screen-on hooks default to no-ops.
 */
package com.hihonor.wallpaper.base.openGL.view;

import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.view.Surface;

public interface IWallpaperView extends GLSurfaceView.Renderer {


    Surface getSurface();

    void onVisibilityChanged(boolean visible);

    default void onAodMode(boolean isVisible) {
    }

    void onConfigurationChanged(Configuration config);

    void onDestroy();

    void onMediaFirstReady();

    void onMediaReadyPrepare();

    void onMediaRelease();

    default void onPlayFadeVideo(int preRenderTexture) {

    }

    default void setTextureAndRender(int index) {

    }

    default void onReinitParam(int index) {

    }

    default void onCancleReinitParam(int index) {

    }

    default void onReapplyInitAllParams(int index) {

    }

    default void setScreenOnMode(boolean isOnMode) {

    }

}
