/*
 * Stand-in for the wallpaper plug-in SDK's com.hihonor.wallpaperpluginsdk.IMaterialOperator: a
 * plug-in that serves materials to its host, and the host's callback type for them.
 */
package com.hihonor.wallpaperpluginsdk;

public interface IMaterialOperator {
    interface IMaterialCallback {
    }
}
