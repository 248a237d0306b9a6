package com.hihonor.wallpaper.base;

/**
 * default config values of live wallpaper
 */
public class LiveWallpaperDefaultConfig {
    /**
     * default header name of support dark mode in plist
     */
    public static final String KEY_SUPPORT_DARK_MODE = "support_dark_mode";

    /**
     * default header name of support background blur in plist
     */
    public static final String KEY_SUPPORT_BACKGROUND_BLUR = "support_background_blur";

    /**
     * default header name of wallpaper real time effective in plist
     */
    public static final String KEY_WALLPAPER_USING_CONFIGURATION = "wallpaper_using_configuration";

    /**
     * support dark mode
     */
    public static final int DEFAULT_SUPPORT_DARK_MODE = 1;

    /**
     * non support dark mode
     */
    public static final int DEFAULT_NON_SUPPORT_DARK_MODE = 0;

    /**
     * support background blur
     */
    public static final int DEFAULT_SUPPORT_BACKGROUND_BLUR = 1;

    /**
     * non support background blur
     */
    public static final int DEFAULT_NON_SUPPORT_BACKGROUND_BLUR = 0;

    /**
     * when the value of KEY_WALLPAPER_USING_CONFIGURATION is 1, means wallpaper change will real
     * time effective
     */
    public static final int DEFAULT_WALLPAPER_USING_CONFIGURATION = 1;

    /**
     * when the value of KEY_WALLPAPER_USING_CONFIGURATION is 0, means wallpaper change will not
     * real time effective
     */
    public static final int DEFAULT_WALLPAPER_WITHOUT_USING_CONFIGURATION = 0;

    /**
     * Constants only; the private constructor prevents instances. Each plist key pairs with an int
     * where 1 turns the feature on and 0 turns it off.
     */
    private LiveWallpaperDefaultConfig() {
    }
}
