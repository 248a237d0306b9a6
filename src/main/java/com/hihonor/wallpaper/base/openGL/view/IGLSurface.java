/*
 * Receives the Surface that a GL renderer creates for video output; only configGlSurface must be
 * implemented, and the other hooks default to no-ops or zero sizes.
 */
package com.hihonor.wallpaper.base.openGL.view;

import android.view.Surface;

public interface IGLSurface {

    public default void onReadyToPlaySecondVideo() {
    }

    public default int onGetVdieoHeight() {
        return 0;
    }

    public default int onGetVideoWidth() {
        return 0;
    }

    public default void playVideoOnMixedAnimationEnd() {
    }

    public default void configSecondeGlSurface(Surface surface) {
    }

    public void configGlSurface(Surface surface);
}
