/*
 * Theme parser for the out-fold wallpaper that reports category 6.
 */
package com.hihonor.wallpaper.outfold;

import com.hihonor.wallpaper.base.LiveWallpaperThemeParser;

public class OutfoldWallpaperThemeParser extends LiveWallpaperThemeParser {
  public int currentWallpaperCategory() {
    return 6;
  }
}
