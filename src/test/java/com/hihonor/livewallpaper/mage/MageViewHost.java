package com.hihonor.livewallpaper.mage;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.dorbebex.mage.VFXEngineApi;
import com.hihonor.livewallpaper.host.Surfaces;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the window system's part for a MAGE view hosted by {@link MageViewActivity}: shows the
 * activity, gives the view a surface (a SurfaceView's holder callbacks, or a TextureView's
 * surface texture), touches it, takes focus or visibility away and back, and closes it.
 */
public final class MageViewHost {
    private final ActivityController<MageViewActivity> controller;
    private final View view;
    private SurfaceTexture texture;
    private SurfaceHolder holder;

    private MageViewHost(ActivityController<MageViewActivity> controller) {
        this.controller = controller;
        this.view = controller.get().getView();
    }

    /** Opens the activity with a "surface" or "texture" view, in a new app process. */
    public static MageViewHost open(String view) {
        VFXEngineApi.releaseInstance();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MageViewActivity.class).putExtra("view", view);
        return new MageViewHost(Robolectric.buildActivity(MageViewActivity.class, intent).setup()
                .windowFocusChanged(true));
    }

    /** The window gives the view a surface of this size. */
    public void createSurface(int width, int height) {
        texture = new SurfaceTexture(0);
        if (view instanceof TextureView) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, height);
            return;
        }
        holder = Surfaces.holder(new Surface(texture), width, height);
        for (SurfaceHolder.Callback callback : callbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
            if (callback instanceof SurfaceHolder.Callback2) {
                ((SurfaceHolder.Callback2) callback).surfaceRedrawNeeded(holder);
            }
        }
    }

    /** A touch down and up at this point of the view. */
    public void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The view goes to the background or comes back: window focus, or a TextureView's visibility. */
    public void show(boolean shown) {
        if (view instanceof TextureView) {
            view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        } else {
            controller.windowFocusChanged(shown);
        }
    }

    /** The window takes the view's surface away. */
    public void destroySurface() {
        if (view instanceof TextureView) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
            return;
        }
        for (SurfaceHolder.Callback callback : callbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** The view leaves the window and is put back in it. */
    public void reattach() {
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
    }

    /** The activity is closed and its views leave the window. */
    public void close() {
        controller.pause().stop().destroy();
    }

    private List<SurfaceHolder.Callback> callbacks() {
        return new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks());
    }
}
