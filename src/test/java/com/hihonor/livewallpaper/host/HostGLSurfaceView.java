package com.hihonor.livewallpaper.host;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The GL thread of a GLSurfaceView, which Robolectric cannot run (it has no EGL). Once the view's
 * holder has a surface, the view's renderer gets onSurfaceCreated, onSurfaceChanged with the
 * surface's size and then onDrawFrame on each requestRender; queued events run in turn. All of it
 * is posted to the main looper, one after another, as the GL thread runs it after the caller.
 * GL calls themselves draw nothing. The view registers with its holder itself.
 */
@Implements(GLSurfaceView.class)
public class HostGLSurfaceView extends ShadowSurfaceView {
    private final Handler glThread = new Handler(Looper.getMainLooper());

    private GLSurfaceView.Renderer renderer;

    private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    private boolean hasSurface;

    private boolean drawPending;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        glThread.post(() -> renderer.onSurfaceCreated(null, null));
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        glThread.post(() -> renderer.onSurfaceChanged(null, width, height));
        requestRender();
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Implementation
    protected void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
        requestRender();
        glThread.post(finishDrawing);
    }

    /** One frame, however many requests come before it is drawn. */
    @Implementation
    protected void requestRender() {
        if (hasSurface && !drawPending) {
            drawPending = true;
            glThread.post(() -> {
                drawPending = false;
                if (hasSurface) {
                    renderer.onDrawFrame(null);
                }
            });
        }
    }

    @Implementation
    protected void queueEvent(Runnable event) {
        glThread.post(event);
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
