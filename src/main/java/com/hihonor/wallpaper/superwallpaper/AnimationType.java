/*
 * Integer codes for animation types: zero for idle and 101 through 105 for the other types.
 */
package com.hihonor.wallpaper.superwallpaper;

/**
 * AnimationType defines the animation types.
 */
public interface AnimationType {
    int ANIMATING_IDLE = 0;

    int ANIMATING_AOD_LOCK = 101;

    int ANIMATING_AOD_HOME = 102;

    int ANIMATING_LOCK_HOME = 103;

    int ANIMATING_HOME_AOD = 104;

    int ANIMATING_LOCK_AOD = 105;
}
