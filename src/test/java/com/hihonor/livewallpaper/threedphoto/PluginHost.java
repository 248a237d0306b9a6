package com.hihonor.livewallpaper.threedphoto;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.dorbebex.mage.VFXEngineApi;
import com.hihonor.android.app.pluginmanager.IPluginEntry;
import com.hihonor.livewallpaper.host.Surfaces;
import com.hihonor.livewallpaper.host.WallpaperHost;
import com.hihonor.wallpaperpluginsdk.IPluginPlayer;
import com.hihonor.wallpaperpluginsdk.capability.WallpaperWorker;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the wallpaper plug-in host's part for the 3D photo plug-in: loads its entry, takes the
 * player, hands it a WallpaperWorker, a surface and a listener, and drives it from inputs. The
 * listener's and the worker's calls are printed as "[listener] ..." and "[worker] ...".
 */
public final class PluginHost {
    /** The plug-in's entry, which the host loads by name. */
    public static final String ENTRY = "com.hihonor.plugin.threedphotoplugin.PluginEntry";

    private static final int WIDTH = 1080;
    private static final int HEIGHT = 2400;
    private static final int MAX_FRAMES = 100;

    private final IPluginPlayer player;
    private final SurfaceHolder holder = Surfaces.holder(Surfaces.surface(), WIDTH, HEIGHT);
    private final Surface[] depthSurfaces = new Surface[2];

    private PluginHost(IPluginPlayer player) {
        this.player = player;
    }

    /**
     * Loads the plug-in in a new process, creates its player with a worker that answers this
     * plug-in path, display mode, wallpaper flags and power-save mode, starts its surface
     * (onSurfaceStart, onSurfaceChanged, onSurfaceRedrawNeeded) and shows it (onResume).
     */
    public static PluginHost start(String pluginPath, int displayMode, int wallpaperFlags, boolean savePowerMode)
            throws Exception {
        VFXEngineApi.releaseInstance();
        IPluginEntry entry = (IPluginEntry) Class.forName(ENTRY).getDeclaredConstructor().newInstance();
        PluginHost host = new PluginHost((IPluginPlayer) entry.loadPlugin(RuntimeEnvironment.getApplication()));
        host.player.onCreate(worker(pluginPath, displayMode, wallpaperFlags, savePowerMode), 0);
        host.settle();
        host.player.onSurfaceStart(host.holder, LISTENER);
        host.player.onSurfaceChanged(host.holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        host.player.onSurfaceRedrawNeeded(host.holder);
        host.player.onResume();
        host.settle();
        return host;
    }

    /**
     * Sends one input and runs the plug-in until it is idle again.
     *
     * <ul>
     *   <li>resume, pause: onResume, onPause
     *   <li>depth:TYPE: the depth-effect surface of that type (0 background, 1 foreground) is
     *       created and sized; nodepth:TYPE: it is destroyed
     *   <li>restart, stop, destroy: onRestart, onSurfaceStop, onDestroy
     *   <li>any other: a scene change of that name (toLockScreen, toLauncher, toLocalAOD,
     *       toGlobalAOD, com.wallpaper.WALLPAPER_FLAGS_CHANGED, ...), with ";KEY=VALUE" extras,
     *       e.g. {@code toLauncher;fromState=lock}
     * </ul>
     */
    public void send(String input) {
        String[] withExtras = input.split(";");
        String[] parts = withExtras[0].split(":", 2);
        switch (parts[0]) {
            case "resume":
                player.onResume();
                break;
            case "pause":
                player.onPause(0);
                break;
            case "depth":
                int type = Integer.parseInt(parts[1]);
                depthSurfaces[type] = Surfaces.surface();
                player.onDepthEffectSurfaceCreated(type, depthSurfaces[type]);
                player.onDepthEffectSurfaceChanged(type, depthSurfaces[type], WIDTH, HEIGHT);
                break;
            case "nodepth":
                player.onDepthEffectSurfaceDestroyed(Integer.parseInt(parts[1]), depthSurfaces[Integer.parseInt(parts[1])]);
                break;
            case "restart":
                player.onRestart();
                break;
            case "stop":
                player.onSurfaceStop(holder);
                break;
            case "destroy":
                player.onDestroy();
                break;
            default:
                Bundle extras = WallpaperHost.extras(withExtras);
                player.onSceneChanged(withExtras[0], extras, false);
        }
        settle();
    }

    /** Runs the main looper and the engine's frames until neither has anything left to do. */
    private void settle() {
        for (int frame = 0; frame < MAX_FRAMES; frame++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (VFXEngineApi.isInstanceValid() && VFXEngineApi.getInstance().getNativeHandle() != 0) {
                VFXEngineApi.getInstance().onEngineTick();
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private static final IPluginPlayer.IPlayerListener LISTENER = new IPluginPlayer.IPlayerListener() {
        @Override
        public void onPlayerCreated() {
            System.out.println("[listener] onPlayerCreated");
        }

        @Override
        public void onPlayerError(int code, String message) {
            System.out.println("[listener] onPlayerError " + code + " " + message);
        }

        @Override
        public void onPlayerDestroyed() {
            System.out.println("[listener] onPlayerDestroyed");
        }
    };

    private static WallpaperWorker worker(String pluginPath, int displayMode, int wallpaperFlags,
            boolean savePowerMode) {
        return new WallpaperWorker() {
            @Override
            public String getWallpaperPluginPath() {
                return pluginPath;
            }

            @Override
            public int getDisplayMode() {
                return displayMode;
            }

            @Override
            public boolean setKeyGuardRotation(boolean enable) {
                System.out.println("[worker] setKeyGuardRotation " + enable);
                return true;
            }

            @Override
            public int getWallpaperFlags() {
                return wallpaperFlags;
            }

            @Override
            public boolean isSavePowerModeOn() {
                return savePowerMode;
            }
        };
    }
}
