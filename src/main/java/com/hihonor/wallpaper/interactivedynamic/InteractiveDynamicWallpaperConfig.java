/*
 * Holds one wallpaper's tunable values, read from a string-to-string map. These are reset
 * positions for the outer screen and for the inner screen in landscape and portrait, two speeds, a
 * buoy count, a resource version code, and light and dark color strings. The constructor first
 * writes a default into every field and then, if the map is non-empty, overwrites each field from
 * its key. Numbers are parsed, falling back to the value already in the field; strings are copied
 * as given. After construction the values are only read through getters.
 */
package com.hihonor.wallpaper.interactivedynamic;

import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.util.HashMap;

public class InteractiveDynamicWallpaperConfig extends WallpaperConfig {
    private static final String TAG = InteractiveDynamicWallpaperConfig.class.getSimpleName();

    /**
     * Map keys for the six reset coordinates, one X/Y pair for each of the outer screen, the inner
     * screen in landscape and the inner screen in portrait.
     */
    private final String OUTER_SCREEN_RESET_POSITION_X = "outer_screen_reset_position_x";
    private final String OUTER_SCREEN_RESET_POSITION_Y = "outer_screen_reset_position_y";
    private final String INNER_SCREEN_LANDSCAPE_RESET_POSITION_X =
            "inner_screen_landscape_reset_position_x";
    private final String INNER_SCREEN_LANDSCAPE_RESET_POSITION_Y =
            "inner_screen_landscape_reset_position_y";
    private final String INNER_SCREEN_PORTRAIT_RESET_POSITION_X =
            "inner_screen_portrait_reset_position_x";
    private final String INNER_SCREEN_PORTRAIT_RESET_POSITION_Y =
            "inner_screen_portrait_reset_position_y";

    /**
     * Key for the resource version code; the field keeps -1 unless the key holds a parsable
     * integer.
     */
    private final String RESOURCE_VERSION_CODE = "resource_version_code";

    /**
     * The two speed keys are parsed as floats. The color and lightness keys below are kept as raw
     * strings, with no parsing or format check here.
     */
    private final String OUTER_SPEED = "outer_speed";
    private final String INNER_SPEED = "inner_speed";
    private final String LIGHT_POOL_COLOR = "light_pool_color";
    private final String LIGHT_CAUSTICS_COLOR = "light_caustics_color";
    private final String LIGHT_SHALLOW_COLOR = "light_shallow_color";
    private final String LIGHT_DEEP_COLOR = "light_deep_color";
    private final String LIGHT_BUOY_LIGHTNESS = "light_buoy_lightness";
    private final String DARK_POOL_COLOR = "dark_pool_color";
    private final String DARK_CAUSTICS_COLOR = "dark_caustics_color";
    private final String DARK_SHALLOW_COLOR = "dark_shallow_color";
    private final String DARK_DEEP_COLOR = "dark_deep_color";
    private final String DARK_BUOY_LIGHTNESS = "dark_buoy_lightness";
    /**
     * Parsed as an int without any range check, so zero or a negative count is stored as given.
     */
    private final String BUOY_COUNT = "buoy_count";

    /**
     * Default for every color and lightness field, used both before parsing and when a key is
     * absent from the map.
     */
    private final String EMPTY_STRING = "";

    /**
     * Reset coordinates, seeded in the constructor and replaced only by a value that
     * Integer.parseInt accepts.
     */
    private int mOuterPositionX;
    private int mOuterPositionY;
    private int mInnerLandscapePositionX;
    private int mInnerLandscapePositionY;
    private int mInnerPortraitPositionX;
    private int mInnerPortraitPositionY;

    private int mResourceVersionCode;

    private int mBuoyCount;
    private float mOuterSpeed;
    private float mInnerSpeed;
    private String mLightPoolColor;
    private String mLightCausticsColor;
    private String mLightShallowColor;
    private String mLightDeepColor;
    private String mLightBuoyLightness;
    private String mDarkPoolColor;
    private String mDarkCausticsColor;
    private String mDarkShallowColor;
    private String mDarkDeepColor;
    private String mDarkBuoyLightness;

    /**
     * The superclass receives the map before any field here is set. Defaults are written before
     * getConfigInfo because each numeric parse falls back to the field's current value. For
     * example, a map holding only buoy_count "3" gives a buoy count of 3, and every other value
     * stays at its default.
     */
    public InteractiveDynamicWallpaperConfig(final HashMap<String, String> configInfo) {
        super(configInfo);

        // 默认外屏位置
        mOuterPositionX = 700;
        mOuterPositionY = 1800;

        // 默认内屏横屏位置
        mInnerLandscapePositionX = 1600;
        mInnerLandscapePositionY = 1700;

        // 默认内屏竖屏位置
        mInnerPortraitPositionX = 1600;
        mInnerPortraitPositionY = 1700;

        mResourceVersionCode = -1;

        mBuoyCount = 1;
        mOuterSpeed = 0.02f;
        mInnerSpeed = 0.03f;
        mLightPoolColor = EMPTY_STRING;
        mLightCausticsColor = EMPTY_STRING;
        mLightShallowColor = EMPTY_STRING;
        mLightDeepColor = EMPTY_STRING;
        mLightBuoyLightness = EMPTY_STRING;
        mDarkPoolColor = EMPTY_STRING;
        mDarkCausticsColor = EMPTY_STRING;
        mDarkShallowColor = EMPTY_STRING;
        mDarkDeepColor = EMPTY_STRING;
        mDarkBuoyLightness = EMPTY_STRING;

        // 从Config信息中添加配置参数
        if (configInfo != null && configInfo.size() > 0) {
            getConfigInfo(configInfo);
        }

        LogUtil.i(TAG, "InteractiveDynamicWallpaperConfig create.");
    }

    private void getConfigInfo(final HashMap<String, String> configInfo) {
        // getOrDefault falls back only when the key is absent. A key that is present with a null
        // value sets the field to null, not to the empty string.
        mLightPoolColor = configInfo.getOrDefault(LIGHT_POOL_COLOR, EMPTY_STRING);
        mLightCausticsColor = configInfo.getOrDefault(LIGHT_CAUSTICS_COLOR, EMPTY_STRING);
        mLightShallowColor = configInfo.getOrDefault(LIGHT_SHALLOW_COLOR, EMPTY_STRING);
        mLightDeepColor = configInfo.getOrDefault(LIGHT_DEEP_COLOR, EMPTY_STRING);
        mLightBuoyLightness = configInfo.getOrDefault(LIGHT_BUOY_LIGHTNESS, EMPTY_STRING);
        mDarkPoolColor = configInfo.getOrDefault(DARK_POOL_COLOR, EMPTY_STRING);
        mDarkCausticsColor = configInfo.getOrDefault(DARK_CAUSTICS_COLOR, EMPTY_STRING);
        mDarkShallowColor = configInfo.getOrDefault(DARK_SHALLOW_COLOR, EMPTY_STRING);
        mDarkDeepColor = configInfo.getOrDefault(DARK_DEEP_COLOR, EMPTY_STRING);
        mDarkBuoyLightness = configInfo.getOrDefault(DARK_BUOY_LIGHTNESS, EMPTY_STRING);

        // Example: outer_screen_reset_position_x = "abc" makes parseInt throw, a warning is
        // logged, and the field keeps 700. If the key is absent, the field keeps 700 with no log.
        mOuterPositionX = parseInt(configInfo.get(OUTER_SCREEN_RESET_POSITION_X), mOuterPositionX);
        mOuterPositionY = parseInt(configInfo.get(OUTER_SCREEN_RESET_POSITION_Y), mOuterPositionY);
        mInnerLandscapePositionX = parseInt(configInfo.get(INNER_SCREEN_LANDSCAPE_RESET_POSITION_X),
                mInnerLandscapePositionX);
        mInnerLandscapePositionY = parseInt(configInfo.get(INNER_SCREEN_LANDSCAPE_RESET_POSITION_Y),
                mInnerLandscapePositionY);
        mInnerPortraitPositionX = parseInt(configInfo.get(INNER_SCREEN_PORTRAIT_RESET_POSITION_X),
                mInnerPortraitPositionX);
        mInnerPortraitPositionY = parseInt(configInfo.get(INNER_SCREEN_PORTRAIT_RESET_POSITION_Y),
                mInnerPortraitPositionY);
        mBuoyCount = parseInt(configInfo.get(BUOY_COUNT),
                mBuoyCount);
        // The version code goes through the same fallback, so -1 survives a missing or malformed
        // entry.
        mResourceVersionCode = parseInt(configInfo.get(RESOURCE_VERSION_CODE),
                mResourceVersionCode);
        // Float.parseFloat trims surrounding whitespace and accepts forms such as "2e-2", so "
        // 0.05" parses to 0.05f.
        mOuterSpeed = parseFloat(configInfo.get(OUTER_SPEED),
                mOuterSpeed);
        mInnerSpeed = parseFloat(configInfo.get(INNER_SPEED),
                mInnerSpeed);
        // Logs every parsed value through toString, once per construction, and only when the map
        // was non-empty.
        LogUtil.i(TAG, this.toString());
    }

    /**
     * The parameter named key holds the map value to parse, not a map key. Null returns the
     * default silently. Text that Integer.parseInt rejects, including " 3" with a space or
     * "2147483648" beyond the int range, is logged and also returns the default.
     */
    private int parseInt(final String key, final int defaultValue) {
        int targetValue = defaultValue;
        if (key != null) {
            try {
                targetValue = Integer.parseInt(key);
            } catch (NumberFormatException numberFormatException) {
                LogUtil.w(TAG, "parseInt failed. Value : " + key);
            }
        }

        return targetValue;
    }

    /**
     * Works like parseInt, but Float.parseFloat does not throw on out-of-range input. For example,
     * "1e40" yields Infinity, which is stored as the speed.
     */
    private float parseFloat(final String key, final float defaultValue) {
        float targetValue = defaultValue;
        if (key != null) {
            try {
                targetValue = Float.parseFloat(key);
            }  catch (NumberFormatException numberFormatException) {
                LogUtil.w(TAG, "parseFloat failed. Value : " + key);
            }
        }

        return targetValue;
    }

    /**
     * The fields are written only by the constructor and getConfigInfo, so each getter returns the
     * same value for the whole life of the object.
     */
    public int getOuterPositionX() {
        return mOuterPositionX;
    }

    public int getOuterPositionY() {
        return mOuterPositionY;
    }

    public int getInnerLandscapePositionX() {
        return mInnerLandscapePositionX;
    }

    public int getInnerLandscapePositionY() {
        return mInnerLandscapePositionY;
    }

    public int getInnerPortraitPositionX() {
        return mInnerPortraitPositionX;
    }

    public int getInnerPortraitPositionY() {
        return mInnerPortraitPositionY;
    }

    public int getResourceVersionCode() {
        return mResourceVersionCode;
    }

    public int getBuoyCount() {
        return mBuoyCount;
    }

    public float getOuterSpeed() {
        return mOuterSpeed;
    }

    public float getInnerSpeed() {
        return mInnerSpeed;
    }

    /**
     * The color and lightness getters return the strings exactly as read, or the empty default
     * when the key was absent.
     */
    public String getLightPoolColor() {
        return mLightPoolColor;
    }

    public String getLightCausticsColor() {
        return mLightCausticsColor;
    }

    public String getLightShallowColor() {
        return mLightShallowColor;
    }

    public String getLightDeepColor() {
        return mLightDeepColor;
    }

    public String getLightBuoyLightness() {
        return mLightBuoyLightness;
    }

    public String getDarkPoolColor() {
        return mDarkPoolColor;
    }

    public String getDarkCausticsColor() {
        return mDarkCausticsColor;
    }

    public String getDarkShallowColor() {
        return mDarkShallowColor;
    }

    public String getDarkDeepColor() {
        return mDarkDeepColor;
    }

    public String getDarkBuoyLightness() {
        return mDarkBuoyLightness;
    }

    /**
     * Builds the text logged after parsing, listing all nineteen values in one line.
     */
    @Override
    public String toString() {
        return "InteractiveDynamicWallpaperConfig{"
                + "mOuterPositionX: " + mOuterPositionX
                + ", mOuterPositionY: " + mOuterPositionY
                + ", mInnerLandscapePositionX: " + mInnerLandscapePositionX
                + ", mInnerLandscapePositionY: " + mInnerLandscapePositionY
                + ", mInnerPortraitPositionX: " + mInnerPortraitPositionX
                + ", mInnerPortraitPositionY: " + mInnerPortraitPositionY
                + ",mInnerSpeed" + mInnerSpeed
                + ",mOuterSpeed" + mOuterSpeed

                + ", mLightPoolColor: " + mLightPoolColor
                + ", mLightCausticsColor: " + mLightCausticsColor
                + ", mLightShallowColor: " + mLightShallowColor
                + ", mLightDeepColor: " + mLightDeepColor
                + ", mLightBuoyLightness: " + mLightBuoyLightness
                + ", mDarkPoolColor: " + mDarkPoolColor
                + ", mDarkCausticsColor: " + mDarkCausticsColor
                + ", mDarkShallowColor: " + mDarkShallowColor
                + ", mDarkDeepColor: " + mDarkDeepColor
                + ", mDarkBuoyLightness: " + mDarkBuoyLightness
                + ", mBuoyCount: " + mBuoyCount
                + ", mResourceVersionCode: " + mResourceVersionCode
                + '}';
    }
}
