/*
 * Extends the shared engine API with three additions: the version number it reports, a callback
 * that can answer application meta-data lookups ahead of the base class, and sub-window calls that
 * pass a window cache handle and its Surface events to native code. Every sub-window call first
 * reads the base class's native handle. A handle of 0 means the native library is not loaded, and
 * then each call does nothing; createWindowCache also logs and returns 0. The handle returned by
 * createWindowCache is the windowCache argument that the surface, visibility and destroy calls
 * take.
 */
package com.dorbebex.mage;

import android.util.Log;
import android.view.Surface;

import java.util.Optional;

/**
 * MAGE MAGEEngineApi: the newer generation of VFXEngineApi. It shares VFXEngineApi's instance,
 * lets the app answer meta-data before the application's own, and drives sub-windows (window
 * caches with their own surfaces).
 */
public class MAGEEngineApi extends VFXEngineApi {

    private static final String TAG = "MAGEEngineApi";

    /**
     * MAGE version code.
     */
    private final int VERSION_3 = 260127;

    public interface MAGEEngineLifecycleCallback extends VFXEngineLifecycleCallback {
    }

    public interface MAGEEngineApiHookCallback extends VFXEngineApiHookCallback {
    }

    public interface MAGEEngineMessageCallback extends VFXEngineMessageCallback {
    }

    /**
     * Answers meta-data before the application's; an empty answer leaves it to the application.
     */
    public interface MAGEApplicationMetaDataCallback {
        Optional<String> getApplicationMetaString(String name);

        Optional<Integer> getApplicationMetaInt(String name);

        Optional<Boolean> getApplicationMetaBoolean(String name);
    }

    /**
     * Stays null until setApplicationMetaDataCallback is called; while it is null, every meta
     * lookup falls through to the base class.
     */
    private MAGEApplicationMetaDataCallback mMetaDataCallback = null;

    /**
     * The shared instance, if it is of this generation.
     */
    public static MAGEEngineApi getInstance() {
        VFXEngineApi instance = VFXEngineApi.getInstance();
        // A null instance also fails instanceof, so this returns null both when no instance exists
        // and when the instance is a plain VFXEngineApi.
        return instance instanceof MAGEEngineApi ? (MAGEEngineApi) instance : null;
    }

    @Override
    public int getVersion() {
        return VERSION_3;
    }

    public void setApplicationMetaDataCallback(MAGEApplicationMetaDataCallback callback) {
        mMetaDataCallback = callback;
    }

    @Override
    protected String getApplicationMetaString(String key) {
        // A non-empty answer from the callback wins, even when the application's own meta-data
        // holds a different value for the key.
        Optional<String> value = mMetaDataCallback == null ? Optional.empty()
                : mMetaDataCallback.getApplicationMetaString(key);
        // orElseGet is lazy, so the base class lookup runs only when the callback is absent or its
        // answer is empty.
        return value.orElseGet(() -> super.getApplicationMetaString(key));
    }

    @Override
    protected int getApplicationMetaInt(String key) {
        Optional<Integer> value = mMetaDataCallback == null ? Optional.empty()
                : mMetaDataCallback.getApplicationMetaInt(key);
        // Same order as the string lookup; the callback's Integer is unboxed on return.
        return value.orElseGet(() -> super.getApplicationMetaInt(key));
    }

    @Override
    protected boolean getApplicationMetaBoolean(String key) {
        Optional<Boolean> value = mMetaDataCallback == null ? Optional.empty()
                : mMetaDataCallback.getApplicationMetaBoolean(key);
        // Same order as the string lookup, for booleans.
        return value.orElseGet(() -> super.getApplicationMetaBoolean(key));
    }

    /**
     * A sub-window of the engine, by id; 0 when the engine is not loaded.
     */
    public long createWindowCache(int windowId) {
        // The handle is read again for the native call, so both checks see the engine's current
        // state.
        if (getNativeHandle() == 0) {
            Log.e(TAG, "Mage library not loaded, createWindowCache call failed !!!");
            return 0;
        }
        // The long returned here identifies the sub-window in all the other window calls below.
        return createWindowCacheNative(getNativeHandle(), windowId);
    }

    public void destroyWindowCache(long windowCache) {
        // Unlike createWindowCache, these calls return silently without logging when the engine is
        // not loaded.
        if (getNativeHandle() != 0) {
            destroyWindowCacheNative(getNativeHandle(), windowCache);
        }
    }

    public void onWindowSurfaceCreated(long windowCache, Surface surface) {
        if (getNativeHandle() != 0) {
            onWindowSurfaceCreatedNative(getNativeHandle(), windowCache, surface);
        }
    }

    public void onWindowSurfaceChanged(long windowCache, Surface surface, int format, int width, int height) {
        if (getNativeHandle() != 0) {
            onWindowSurfaceChangedNative(getNativeHandle(), windowCache, surface, format, width, height);
        }
    }

    public void onWindowSurfaceDestroyed(long windowCache) {
        if (getNativeHandle() != 0) {
            onWindowSurfaceDestroyedNative(getNativeHandle(), windowCache);
        }
    }

    public void onWindowVisibilityChanged(long windowCache, boolean visible) {
        if (getNativeHandle() != 0) {
            onWindowVisibilityChangedNative(getNativeHandle(), windowCache, visible);
        }
    }

    /**
     * Bound to the native library. Each call passes the engine handle first, so native code can
     * find the engine that owns the window cache.
     */
    private native long createWindowCacheNative(long nativeHandle, int windowId);

    private native void destroyWindowCacheNative(long nativeHandle, long windowCache);

    private native void onWindowSurfaceCreatedNative(long nativeHandle, long windowCache, Surface surface);

    private native void onWindowSurfaceChangedNative(long nativeHandle, long windowCache, Surface surface,
                                                     int format, int width, int height);

    private native void onWindowSurfaceDestroyedNative(long nativeHandle, long windowCache);

    private native void onWindowVisibilityChangedNative(long nativeHandle, long windowCache, boolean visible);
}
