package com.hihonor.livewallpaper.host;

import android.graphics.BLASTBufferQueue;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBlastBufferQueue;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The wallpaper window's buffer queue, whose surfaces an app may draw on with a canvas (Robolectric's
 * gives none); it keeps what each canvas drew.
 */
@Implements(value = BLASTBufferQueue.class, isInAndroidSdk = false, minSdk = 33)
public class HostBlastBufferQueue extends ShadowBlastBufferQueue {
    private static final List<Surface> SURFACES = Collections.synchronizedList(new ArrayList<>());

    @Override
    @Implementation
    protected Surface createSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        SURFACES.add(surface);
        return surface;
    }

    /** What was drawn on each surface made since the last call, e.g. the bitmap's file. */
    public static List<String> takeDrawings() {
        List<String> drawings = new ArrayList<>();
        synchronized (SURFACES) {
            for (Surface surface : SURFACES) {
                Canvas canvas = ReflectionHelpers.getField(Shadow.extract(surface), "canvas");
                if (canvas != null) {
                    drawings.add(ShadowCanvas.visualize(canvas));
                }
            }
            SURFACES.clear();
        }
        return drawings;
    }

    @Resetter
    public static void resetSurfaces() {
        SURFACES.clear();
    }
}
