package com.hihonor.livewallpaper.host;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;

/** Surfaces as a window gives them, for hosts that play the window system's part. */
public final class Surfaces {
    private Surfaces() {
    }

    /** A new surface, over a texture of its own. */
    public static Surface surface() {
        return new Surface(new SurfaceTexture(0));
    }

    /** A holder of that surface, whose frame is this size. */
    public static SurfaceHolder holder(Surface surface, int width, int height) {
        Rect frame = new Rect(0, 0, width, height);
        return (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSurface":
                            return surface;
                        case "getSurfaceFrame":
                            return frame;
                        default:
                            return null;
                    }
                });
    }
}
