package com.hihonor.wallpaper.base.openGL.view;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * The GL video view the foldable engines subclass: a VideoView whose holder they point at the
 * engine's surface.
 */
@SuppressLint("ViewConstructor")
public class AnimateSurfaceView extends VideoView {

    public AnimateSurfaceView(Context context, IGLSurface iglSurface) {
        super(context, iglSurface);
    }
}
