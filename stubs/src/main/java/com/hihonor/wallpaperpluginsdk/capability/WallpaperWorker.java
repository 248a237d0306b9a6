/*
 * Stand-in for the wallpaper plug-in SDK's com.hihonor.wallpaperpluginsdk.capability.WallpaperWorker:
 * what the host tells a plug-in about the wallpaper it plays and does for it.
 */
package com.hihonor.wallpaperpluginsdk.capability;

public interface WallpaperWorker {
    String getWallpaperPluginPath();

    int getDisplayMode();

    boolean setKeyGuardRotation(boolean enable);

    int getWallpaperFlags();

    boolean isSavePowerModeOn();
}
