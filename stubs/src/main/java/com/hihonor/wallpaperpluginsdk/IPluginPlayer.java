/*
 * Stand-in for the wallpaper plug-in SDK's com.hihonor.wallpaperpluginsdk.IPluginPlayer: the
 * wallpaper plug-in as its host drives it (its surface, scenes, visibility and depth-effect
 * layers), and the listener through which it answers.
 */
package com.hihonor.wallpaperpluginsdk;

import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.hihonor.android.app.pluginmanager.IPlugin;
import com.hihonor.wallpaperpluginsdk.capability.WallpaperWorker;

public interface IPluginPlayer extends IPlugin {
    void onCreate(WallpaperWorker worker, int screenType);

    void onSurfaceStart(SurfaceHolder holder, IPlayerListener listener);

    void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);

    void onSurfaceRedrawNeeded(SurfaceHolder holder);

    Bundle onSceneChanged(String scene, Bundle extras, boolean isPreChange);

    void onUiModeChanged(int uiMode);

    void onResume();

    void onPause(int reason);

    void onSurfaceStop(SurfaceHolder holder);

    void onRestart();

    void onDestroy();

    void onDepthEffectSurfaceCreated(int type, Surface surface);

    void onDepthEffectSurfaceChanged(int type, Surface surface, int width, int height);

    void onDepthEffectSurfaceDestroyed(int type, Surface surface);

    void onDepthEffectVisibilityChanged(int type, boolean visible);

    /** What the plug-in tells its host. */
    interface IPlayerListener {
        void onPlayerCreated();

        void onPlayerError(int code, String message);

        void onPlayerDestroyed();
    }
}
