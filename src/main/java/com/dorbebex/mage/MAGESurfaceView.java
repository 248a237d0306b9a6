/*
 * Exposes a SurfaceView that drives a VFXEngineApi: the constructors fetch or build the engine and
 * register the view as its own SurfaceHolder callback. Surface callbacks pass the holder's Surface
 * to the engine through create, change, redraw and destroy, while touch, configuration and
 * window-focus events go straight to it. The engine's life follows the window: it is destroyed on
 * each detach and re-created on the next attach, and the engineDestroyed flag links those two
 * callbacks.
 */
package com.dorbebex.mage;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 在mage lib 暴露出一个view供外部调用
 */
public class MAGESurfaceView extends SurfaceView implements SurfaceHolder.Callback2 {

    private static final String TAG = "MAGESurfaceView";

    /**
     * Engine that receives every forwarded call; only create() assigns it, so every handler relies
     * on it being non-null.
     */
    VFXEngineApi engineApi;

    /**
     * Starts false because create() already ran onCreate, so the first attach after construction
     * does not create the engine twice.
     */
    private boolean engineDestroyed;

    public MAGESurfaceView(Context context) {
        super(context);
        create();
    }

    public MAGESurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        create();
    }

    public MAGESurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        create();
    }

    public MAGESurfaceView(Context context, AttributeSet attrs, int defStyleAttr,
        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        create();
    }

    /**
     * Prefers the instance from VFXEngineApi.getInstance() and builds a new one only when that
     * returns null. Only the constructors call create(); a re-attach after a detach calls onCreate
     * again.
     */
    public void create() {
        engineApi = VFXEngineApi.getInstance();
        if (engineApi == null) {
            engineApi = new VFXEngineApi();
        }
        engineApi.onCreate(getContext(), getContext().getAssets());

        // Registering here means the surface callbacks below arrive only after the engine has been
        // through onCreate.
        getHolder().addCallback(this);
    }

    VFXEngineApi getEngineApi() {
        return engineApi;
    }

    @Override
    public boolean onTouchEvent(MotionEvent pMotionEvent) {
        // Every event is forwarded whatever its action, and returning true consumes it, so the
        // engine sees the whole gesture from down to up.
        engineApi.onTouchEvent(pMotionEvent);
        return true;
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        engineApi.surfaceRedrawNeeded(holder.getSurface());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated()");
        // onStart comes before surfaceCreated, so the engine is started before it gets the
        // Surface; surfaceDestroyed mirrors this with onStop first.
        engineApi.onStart();
        engineApi.surfaceCreated(holder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        engineApi.surfaceChanged(holder.getSurface(), format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed()");
        engineApi.onStop();
        engineApi.surfaceDestroyed(holder.getSurface());
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d(TAG, "onAttachedToWindow()");
        super.onAttachedToWindow();

        // Only a view that was detached earlier runs onCreate again before the engine is told
        // about the attach.
        if (engineDestroyed) {
            engineApi.onCreate(getContext(), getContext().getAssets());
            engineDestroyed = false;
        }
        engineApi.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow()");
        super.onDetachedFromWindow();

        // The engine is destroyed on every detach. A re-attached view calls onCreate again
        // before attaching.
        engineApi.onDetachedFromWindow();
        engineApi.onDestroy();
        engineDestroyed = true;

    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        engineApi.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Window focus doubles as the resume and pause signal, and the focus state itself is
        // forwarded afterwards in both cases.
        if (hasWindowFocus) {
            engineApi.onResume();
        } else {
            engineApi.onPause();
        }

        engineApi.onWindowFocusChanged(hasWindowFocus);
    }

}
