package com.hihonor.wallpaper.base;

/**
 * interface for wallpaper processor
 */
public interface WallpaperProcessor {
}
