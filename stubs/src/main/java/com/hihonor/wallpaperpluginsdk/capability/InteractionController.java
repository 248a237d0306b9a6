/*
 * Stand-in for the wallpaper plug-in SDK's
 * com.hihonor.wallpaperpluginsdk.capability.InteractionController: the host's interactions, by
 * type.
 */
package com.hihonor.wallpaperpluginsdk.capability;

public interface InteractionController {
    enum InteractionType {
    }
}
