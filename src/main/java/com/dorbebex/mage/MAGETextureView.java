/*
 * Exposes a TextureView that drives VFXEngineApi through SurfaceTexture callbacks instead of a
 * SurfaceHolder. Each available SurfaceTexture is wrapped in a Surface kept in mSurface; the
 * engine is started and gets that Surface with its size, and size changes reuse the stored
 * Surface. Destruction stops the engine, releases the Surface and destroys the engine, and
 * engineDestroyed makes the next onAttachedToWindow run onCreate again. Touches arrive through an
 * OnTouchListener, and view visibility decides resume and pause.
 */
package com.dorbebex.mage;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

/**
 * 在mage lib 暴露出一个view供外部调用
 */
public class MAGETextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "MAGESurfaceView";

    VFXEngineApi engineApi;

    /**
     * Surface built over the current SurfaceTexture; it is null before the first texture arrives
     * and after destruction releases it.
     */
    Surface mSurface = null;

    /**
     * Set only when the SurfaceTexture is destroyed, not on detach, so an attach re-creates the
     * engine only after its texture went away.
     */
    private boolean engineDestroyed;

    public MAGETextureView(Context context) {
        super(context);
        create();
    }

    public MAGETextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        create();
    }

    public MAGETextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        create();
    }

    public MAGETextureView(Context context, AttributeSet attrs, int defStyleAttr,
        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        create();
    }

    protected void create() {
        Log.d(TAG, "create()");

        engineApi = VFXEngineApi.getInstance();
        engineApi.onCreate(getContext(), getContext().getAssets());

        // The listener is set before the availability check, so later texture events reach this
        // view as well.
        setSurfaceTextureListener(this);

        //If preview is already available, start it right now
        if (isAvailable()) {
            SurfaceTexture surfaceTexture = this.getSurfaceTexture();
            // Calling the callback directly covers a texture that was already available before the
            // listener existed, which the listener would not report.
            if (surfaceTexture != null) {
                onSurfaceTextureAvailable(surfaceTexture, this.getWidth(), this.getHeight());
            }
        }

        // Touches come through a listener rather than onTouchEvent; returning true consumes each
        // event, so the engine gets whole gestures.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent pMotionEvent) {
                engineApi.onTouchEvent(pMotionEvent);
                return true;
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "onSurfaceTextureAvailable(" + width + "x" + height + ")");
        mSurface = new Surface(surfaceTexture);
        engineApi.onStart();
        engineApi.surfaceCreated(mSurface);

        // The callback gives no format, so surfaceChanged receives 0 for it; calling it right
        // after surfaceCreated gives the engine the starting size, such as 1080x1920, without
        // waiting for a size-change callback.
        engineApi.surfaceChanged(mSurface, 0, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.d(TAG, "onSurfaceTextureSizeChanged(" + width + "x" + height + ")");
        // Uses the Surface stored when the texture became available rather than wrapping the
        // texture again, so the engine keeps the same Surface object.
        Surface surface = this.getSurface();
        engineApi.surfaceChanged(surface, 0, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "onSurfaceTextureDestroyed()");
        engineApi.onStop();
        // The engine hears about destruction before setSurface(null) releases the Surface, so it
        // never gets a released Surface.
        engineApi.surfaceDestroyed(mSurface);
        this.setSurface(null);
        // Unlike the SurfaceView variant, the engine is destroyed together with the texture rather
        // than on detach.
        engineApi.onDestroy();
        engineDestroyed = true;
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}

    /**
     * Only a null argument releases the current Surface before the field is replaced.
     */
    private void setSurface(Surface surface) {
        if (surface == null) {
            if (mSurface != null) {
                mSurface.release();
            }
        }
        this.mSurface = surface;
    }

    private Surface getSurface() {
        return mSurface;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs onCreate again only if onSurfaceTextureDestroyed destroyed the engine earlier.
        if (engineDestroyed) {
            engineApi.onCreate(getContext(), getContext().getAssets());
            engineDestroyed = false;
        }
        engineApi.onAttachedToWindow();
        Log.d(TAG, "onAttachedToWindow()");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detach only notifies the engine; destroying it is left to onSurfaceTextureDestroyed.
        engineApi.onDetachedFromWindow();
        Log.d(TAG, "onDetachedFromWindow()");
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "onSizeChanged(" + w + "x" + h + ")");
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Log.d(TAG, "onVisibilityChanged(" + visibility + ")");
        super.onVisibilityChanged(changedView, visibility);

        // Visibility takes the place of window focus here: VISIBLE resumes the engine, any other
        // value pauses it, and the same test gives the focus flag passed on afterwards.
        if (visibility == View.VISIBLE) {
            engineApi.onResume();
        } else {
            engineApi.onPause();
        }
        engineApi.onWindowFocusChanged(visibility == View.VISIBLE);
    }
}
