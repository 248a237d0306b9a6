package com.hihonor.livewallpaper.host;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Takes the place of Robolectric's own WallpaperManager shadow, which cannot load on SDK 35.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {
}
