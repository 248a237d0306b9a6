package com.hihonor.wallpaper.base;

import android.net.Uri;
import android.provider.Settings;

/**
 * constant of all wallpaper.
 */
public class WallpaperConstants {
    /**
     * INVALID_INDEX
     */
    public static final int INVALID_INDEX = -1;

    /**
     * INVALID_VIDEO_SIZE
     */
    public static final int INVALID_VIDEO_SIZE = 0;

    /**
     * dark mode code
     */
    public static final int UI_MODE_DARK = 1;

    /**
     * light mode code
     */
    public static final int UI_MODE_LIGHT = 0;

    /**
     * DEFAULT_VIDEO_WIDTH
     */
    public static final int DEFAULT_VIDEO_WIDTH = 2344;

    /**
     * DEFAULT_VIDEO_HEIGHT
     */
    public static final int DEFAULT_VIDEO_HEIGHT = 2344;

    /**
     * DEFAULT_AVATAR_VIDEO_WIDTH
     */
    public static final int DEFAULT_AVATAR_VIDEO_WIDTH = 988;

    /**
     * DEFAULT_AVATAR_VIDEO_HEIGHT
     */
    public static final int DEFAULT_AVATAR_VIDEO_HEIGHT = 2160;

    /**
     * FOLDABLE_AVATAR_VIDEO_WIDTH
     */
    public static final int FOLDABLE_AVATAR_VIDEO_WIDTH = 2160;

    /**
     * FOLDABLE_AVATAR_VIDEO_HEIGHT
     */
    public static final int FOLDABLE_AVATAR_VIDEO_HEIGHT = 2160;

    /**
     * DEFAULT_COLLAPSED_WIDTH
     */
    public static final int DEFAULT_COLLAPSED_WIDTH = 1060;

    /**
     * DEFAULT_COLLAPSED_HEIGHT
     */
    public static final int DEFAULT_COLLAPSED_HEIGHT = 2376;

    /**
     * DEFAULT_AVATAR_SCREEN_WIDTH
     */
    public static final int DEFAULT_AVATAR_SCREEN_WIDTH = 1060;

    /**
     * DEFAULT_AVATAR_SCREEN_HEIGHT
     */
    public static final int DEFAULT_AVATAR_SCREEN_HEIGHT = 2376;

    /**
     * ACTION_INITIAL
     */
    public static final int ACTION_INITIAL = 0;

    /**
     * ACTION_VETICAL_TILTED_TO_RIGHT
     */
    public static final int ACTION_VETICAL_TILTED_TO_RIGHT = 1;

    /**
     * ACTION_VETICAL_TILTED_TO_LEFT
     */
    public static final int ACTION_VETICAL_TILTED_TO_LEFT = 2;

    /**
     * ACTION_RIGHT_TILTED_TO_VETICAL
     */
    public static final int ACTION_RIGHT_TILTED_TO_VETICAL = 3;

    /**
     * ACTION_LEFT_TILTED_TO_VETICAL
     */
    public static final int ACTION_LEFT_TILTED_TO_VETICAL = 4;

    /**
     * ACTION_LEFT_MOVE_TO_RIGHT
     */
    public static final int ACTION_LEFT_MOVE_TO_RIGHT = 5;

    /**
     * ACTION_RIGHT_MOVE_TO_LEFT
     */
    public static final int ACTION_RIGHT_MOVE_TO_LEFT = 6;

    /**
     * ACTION_STATIC_VETICAL
     */
    public static final int ACTION_STATIC_VETICAL = 7;

    /**
     * ACTION_STATIC_RIGHT
     */
    public static final int ACTION_STATIC_RIGHT = 8;

    /**
     * ACTION_STATIC_LEFT
     */
    public static final int ACTION_STATIC_LEFT = 9;

    /**
     * INDEX_SENSOR_CONVERGE
     */
    public static final int INDEX_SENSOR_CONVERGE = 14;

    /**
     * INDEX_SENSOR_RELIABILITY
     */
    public static final int INDEX_SENSOR_RELIABILITY = 1;

    /**
     * INDEX_SENSOR_NO_DATA_EXCEPTION
     */
    public static final int INDEX_SENSOR_NO_DATA_EXCEPTION = -1;

    /**
     * INDEX_SENSOR_FALL_PROTECTION_EXCEPTION
     */
    public static final int INDEX_SENSOR_FALL_PROTECTION_EXCEPTION = -2;

    /**
     * SENSOR_CONVERGE
     */
    public static final float SENSOR_CONVERGE = 0.03f;

    /**
     * STATE_VETICAL
     */
    public static final int STATE_VETICAL = 0;

    /**
     * STATE_RIGHT
     */
    public static final int STATE_RIGHT = 1;

    /**
     * STATE_LEFT
     */
    public static final int STATE_LEFT = 2;

    /**
     * Uninitialized state,default state.
     */
    public static final int UNINITIALIZED = 0;

    /**
     * The static VideoItemResource has been configured and is ready to play.
     */
    public static final int CONFIGURED = 1;

    /**
     * flushed state.
     */
    public static final int FLUSHED = 2;

    /**
     * End of stream, only be used to distribute bit stream input from original input by being sent
     * to input port of decoder.
     */
    public static final int END_OF_STREAM = 4;

    /**
     * Running state, normal playing state.
     */
    public static final int RUNNING = 3;

    /**
     * Released state, all of the resources will be released.
     */
    public static final int RELEASED = 5;

    /**
     * Irreversible error state.
     */
    public static final int ERROR = 6;

    /**
     * global_current_uimode values that can be applied to getIntForUser: 0x21 OR 0x11
     */
    public static final String GLOBAL_CURRENT_UIMODE = "global_current_uimode";

    /**
     * This key lives in the Global settings table, while GLOBAL_CURRENT_UIMODE is read from
     * System. Looking it up in the wrong table will not find it.
     */
    public static final String HN_FOLD_DISPLAY_MODE_PREPARE = "hn_fold_display_mode_prepare";

    /**
     * Built once when the class loads. Register a ContentObserver on this Global URI to follow
     * changes to the key.
     */
    public static final Uri HN_FOLD_DISPLAY_MODE_PREPARE_URI = Settings.Global.getUriFor(
            HN_FOLD_DISPLAY_MODE_PREPARE);

}
