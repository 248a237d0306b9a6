package com.hihonor.wallpaper.base;

/**
 * Wallpaper events that come from command call backs.
 */
public class WallpaperCommands {
    /**
     * lockscreen event
     */
    public static final String COMMAND_LOCK_SCREEN = "android.wallpaper.lockscreen";

    /**
     * aod event
     */
    public static final String COMMAND_AOD = "android.wallpaper.aod";

    /**
     * launcher event
     */
    public static final String COMMAND_LAUNCHER = "android.wallpaper.launcher";

    /**
     * reapply event
     */
    public static final String COMMAND_REAPPLY = "android.wallpaper.reapply";

    /**
     * waking up event
     */
    public static final String COMMAND_WAKING_UP = "android.wallpaper.wakingup";

    /**
     * STATE_POWER event
     */
    public static final String SCREEN_STATE_POWER = "screen_state_power";

    /**
     * SCREEN_TURNED_OFF_POWER event
     */
    public static final String SCREEN_TURNED_OFF_POWER = "screen_turned_off_power";

    /**
     * SCREEN_TURNED_ON_POWER event
     */
    public static final String SCREEN_TURNED_ON_POWER = "screen_turned_on_power";

    /**
     * keyguard going away event
     */
    public static final String COMMAND_KEYGUARD_GOING_AWAY =
            "android.wallpaper.keyguardgoingaway";

    /**
     * tap event
     */
    public static final String COMMAND_TAP = "android.wallpaper.videoplay";

    /**
     * going to sleep event
     */
    public static final String COMMAND_GOING_TO_SLEEP = "android.wallpaper.goingtosleep";

    /**
     * tap after note stack event
     */
    public static final String COMMAND_TAP_AFTER_NOTE_STACK =
            "android.wallpaper.tap_after_note_stack";

    /**
     * invalid event
     */
    public static final String COMMAND_INVALID = "invalid_action";

    /**
     * tap up gesture
     */
    public static final String COMMAND_TAP_UP = "android.wallpaper.tap.up";

    /**
     * tap single gesture
     */
    public static final String COMMAND_TAP_SINGLE = "android.wallpaper.tap.single";
    /**
     * tap double gesture
     */
    public static final String COMMAND_TAP_DOUBLE = "android.wallpaper.tap.double";
    /**
     * tap down gesture
     */
    public static final String COMMAND_TAP_DOWN = "android.wallpaper.tap.down";

    /**
     * Constants only; the private constructor prevents instances. COMMAND_TAP's value ends in
     * videoplay, not tap, so match commands by value. The three screen power keys lack the
     * android.wallpaper prefix the others share.
     */
    private WallpaperCommands() {
    }
}
