/*
 * Stand-in for the wallpaper plug-in SDK's com.hihonor.wallpaperpluginsdk.capability.InteractionEvent:
 * one interaction the host reports.
 */
package com.hihonor.wallpaperpluginsdk.capability;

public class InteractionEvent {
}
