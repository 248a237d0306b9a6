/*
 * Reads dynamic wallpaper options from the string map also given to WallpaperConfig: whether
 * segment animation and off-screen animation are on, and the unlock segment's frame count. A null
 * map or missing key leaves false or 0.
 */
package com.hihonor.wallpaper.dynamic;

import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.util.HashMap;

public class DynamicWallpaperConfig extends WallpaperConfig {

    private static final String TAG = "DynamicWallpaperConfig";

    public static final String SUPPORT_OFF_SCREEN_ANIMATION_DYNAMIC = "support_off_screen_animation_dynamic";

    private boolean isSupportSegmentAnimation;

    private int unlockSegmentFrame;

    private boolean mSupportOffScreenAnimation;

    public DynamicWallpaperConfig(final HashMap<String, String> config) {
        super(config);
        if (config != null) {
            String segmentAnimation = config.get("support_segment_animation");
            String totalFrame = config.get("unlock_segment_total_frame");
            String supportOffScreen = config.get("support_off_screen_animation");
            if (totalFrame != null) {
                // Integer.parseInt throws NumberFormatException on a non-numeric value, so a bad
                // entry fails construction.
                unlockSegmentFrame = Integer.parseInt(totalFrame);
            }
            // Boolean.parseBoolean is true only for "true", ignoring case; any other text gives
            // false.
            isSupportSegmentAnimation = segmentAnimation != null && Boolean.parseBoolean(segmentAnimation);
            mSupportOffScreenAnimation = supportOffScreen != null && Boolean.parseBoolean(supportOffScreen);
        }
    }

    public boolean isSupportSegmentAnimation() {
        return isSupportSegmentAnimation;
    }

    public int getUnlockSegmentFrame() {
        return unlockSegmentFrame;
    }

    public boolean supportOffScreenAnimation() {
        return mSupportOffScreenAnimation;
    }

    @Override
    public String toString() {
        return "DynamicWallpaperConfig{" +
                "isSupportSegmentAnimation=" + isSupportSegmentAnimation +
                ", unlockSegmentFrame=" + unlockSegmentFrame +
                '}';
    }
}
