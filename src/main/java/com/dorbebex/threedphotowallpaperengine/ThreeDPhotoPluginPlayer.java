/*
 * Adapts the host's plugin-player callbacks to a 3D wallpaper rendering engine. onCreate builds
 * the engine and calls its onCreate. Surface, scene, visibility, restart and destroy callbacks
 * then forward to that engine without a null check, so they rely on onCreate having run first. The
 * depth-effect callbacks do check for a null engine. The listener given to onSurfaceStart is kept
 * so onDestroy can report teardown after the engine is destroyed.
 */
package com.dorbebex.threedphotowallpaperengine;

import android.content.Context;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.wallpaperpluginsdk.IPluginPlayer;
import com.hihonor.wallpaperpluginsdk.capability.WallpaperWorker;
import com.dorbebex.threedphotowallpaperengine.engine.MageWallpaperThreeDEngine;
import com.dorbebex.threedphotowallpaperengine.utils.LogUtil;

public class ThreeDPhotoPluginPlayer implements IPluginPlayer {
    static final String TAG = "ThreeDPhotoPluginPlayer";
    private final Context mContext;
    private final String mVersionCode = "100000012";
    /**
     * Public so other code can reach the engine; it stays null until onCreate runs.
     */
    public MageWallpaperThreeDEngine mageWallpaperEngine;
    /**
     * Set in onSurfaceStart and read only by onDestroy.
     */
    IPlayerListener mIPlayerListener;

    public ThreeDPhotoPluginPlayer(Context context) {
        LogUtil.i(TAG, "ThreeDPhotoPluginPlayer versionCode: " + mVersionCode);
        mContext = context;
    }

    /**
     * Each call builds a new engine from the stored context and the host's worker, then runs the
     * engine's own onCreate at once; the screenType given to onCreate is not passed on.
     */
    private void createMageWallpaperEngine(WallpaperWorker worker) {
        LogUtil.i(TAG, "Create MageWallpaperEngine");
        mageWallpaperEngine = new MageWallpaperThreeDEngine(mContext, worker);
        mageWallpaperEngine.onCreate();
    }

    @Override
    public void onCreate(WallpaperWorker wallpaperWorker, int screenType) {
        LogUtil.i(TAG, "onCreate: " + this);
        createMageWallpaperEngine(wallpaperWorker);
    }

    @Override
    public void onSurfaceStart(SurfaceHolder surfaceHolder, IPlayerListener iPlayerListener) {
        LogUtil.i(TAG, "onSurfaceStart");
        // The listener is handed to the engine before the surface is attached, so it is already in
        // place when surface creation starts the renderer.
        mageWallpaperEngine.setIPlayerListener(iPlayerListener);
        mageWallpaperEngine.onSurfaceCreated(surfaceHolder);
        mIPlayerListener = iPlayerListener;
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        LogUtil.i(TAG, "onSurfaceChanged");
        mageWallpaperEngine.onSurfaceChanged(surfaceHolder, format, width, height);
    }

    @Override
    public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
        LogUtil.i(TAG, "onSurfaceRedrawNeeded");
        mageWallpaperEngine.onSurfaceRedrawNeeded(holder);
    }

    @Override
    public Bundle onSceneChanged(String scene, Bundle bundle, boolean isPreChange) {
        LogUtil.i(TAG, "onSceneChanged: " + scene);
        // Logs every bundle entry with its runtime class name; a null value prints as "null" for
        // both type and value.
        if (bundle != null) {
            LogUtil.i(TAG, "onSceneChanged: bundle info " + bundle.toString());
            for (String s : bundle.keySet()) {
                Object value = bundle.get(s);
                String type = value != null ? value.getClass().getSimpleName() : "null";
                String valueString = value != null ? value.toString() : "null";
                LogUtil.i(TAG,
                    "onSceneChanged" + String.format("Key: %-20s | Type: %-15s | Value: %s", s, type, valueString));
            }
        }

        // The four navigation scenes pass the whole bundle, possibly null, to the engine with the
        // matching ScreenState. Unmatched scenes are ignored, and the method always returns null.
        if ("toLauncher".equals(scene)) {
            LogUtil.i(TAG, "Plugin versionCode: " + "100000012");
            mageWallpaperEngine.setScreenState(MageWallpaperThreeDEngine.ScreenState.Launcher, bundle);
        } else if ("toLockScreen".equals(scene)) {
            mageWallpaperEngine.setScreenState(MageWallpaperThreeDEngine.ScreenState.LockScreen, bundle);
        } else if ("toLocalAOD".equals(scene)) {
            mageWallpaperEngine.setScreenState(MageWallpaperThreeDEngine.ScreenState.LocalAOD, bundle);
        } else if ("toGlobalAOD".equals(scene)) {
            mageWallpaperEngine.setScreenState(MageWallpaperThreeDEngine.ScreenState.GlobalAod, bundle);
        } else if ("com.wallpaper.WALLPAPER_FLAGS_CHANGED".equals(scene)) {
            if (bundle != null) {
                // Bundle.getInt yields 0 when the key is missing, so an absent key sets the flags
                // to 0; a null bundle leaves them unchanged.
                int wallpaperFlags = bundle.getInt("wallpaperFlags");
                mageWallpaperEngine.setWallPaperFlag(wallpaperFlags);
            }
        } else if ("com.wallpaper.ACTION_SAVE_POWER_MODE_CHANGED".equals(scene)) {
            if (bundle != null) {
                // getBoolean yields false for a missing key, so an absent key turns power-saving
                // mode off.
                boolean isSavePowerMode = bundle.getBoolean("isSavePowerMode");
                mageWallpaperEngine.setSavePowerMode(isSavePowerMode);
            }
        }
        return null;
    }

    @Override
    public void onUiModeChanged(int uiMode) {
    }

    @Override
    public void onResume() {
        LogUtil.i(TAG, "onResume");
        // Resume and pause map onto the engine's visibility as true and false.
        mageWallpaperEngine.onVisibilityChanged(true);
    }

    @Override
    public void onPause(int reason) {
        LogUtil.i(TAG, "onPause");
        mageWallpaperEngine.onVisibilityChanged(false);
    }

    @Override
    public void onSurfaceStop(SurfaceHolder surfaceHolder) {
        LogUtil.i(TAG, "onSurfaceStop");
        mageWallpaperEngine.onSurfaceDestroyed(surfaceHolder);
    }

    @Override
    public void onRestart() {
        LogUtil.i(TAG, "onRestart");
        mageWallpaperEngine.onReStart();
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "onDestroy: " + this);
        mageWallpaperEngine.onDestroy();
        // The engine is destroyed before the listener hears that the player is gone.
        mIPlayerListener.onPlayerDestroyed();
    }

    @Override
    public void onDepthEffectSurfaceCreated(int type, Surface surface) {
        LogUtil.i(TAG, "onDepthEffectSurfaceCreated: type: " + type + ", surface: " + surface);
        if (mageWallpaperEngine != null) {
            // Type 0 selects the background surface and type 1 the foreground; any other type is
            // only logged. The next two methods use the same mapping.
            if (type == 0) {
                mageWallpaperEngine.setBackgroundSurface(surface);
            } else if (type == 1) {
                mageWallpaperEngine.setForegroundSurface(surface);
            }
        }
    }

    @Override
    public void onDepthEffectSurfaceChanged(int type, Surface surface, int width, int height) {
        LogUtil.i(TAG, "onDepthEffectSurfaceChanged: type: " + type + ", surface: " + surface);
        if (mageWallpaperEngine != null) {
            if (type == 0) {
                // Both branches pass a fixed format of 1 and forward the host's width and height
                // unchanged.
                mageWallpaperEngine.onBgSurfaceChanged(surface, 1, width, height);
            } else if (type == 1) {
                mageWallpaperEngine.onFgSurfaceChanged(surface, 1, width, height);
            }
        }
    }

    @Override
    public void onDepthEffectSurfaceDestroyed(int type, Surface surface) {
        LogUtil.i(TAG, "onDepthEffectSurfaceDestroyed: type: " + type + ", surface: " + surface);
        if (mageWallpaperEngine != null) {
            if (type == 0) {
                // Only the type picks the window to destroy; the surface argument is just logged.
                mageWallpaperEngine.destroyBgWindow();
            } else if (type == 1) {
                mageWallpaperEngine.destroyFgWindow();
            }
        }
    }

    @Override
    public void onDepthEffectVisibilityChanged(int type, boolean visible) {
        // Visibility changes of depth-effect surfaces are only logged and never reach the engine.
        LogUtil.i(TAG, "onDepthEffectVisibilityChanged: type: " + type + ", visible: " + visible);
    }
}
