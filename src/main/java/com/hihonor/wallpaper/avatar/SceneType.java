/*
 * Defines the integer scene codes SceneEventResolver emits and the string labels for them, with
 * static methods converting between the two. Each sub-scene value carries its category value in
 * its top hex digit, e.g. SPORT 0x3002 under LIFESTYLE_SCENE 0x3000 and NORMAL 0xF001 under
 * DEFAULT_SCENE 0xF000. The string-to-int methods accept one set of names and the int-to-string
 * methods produce another, so the two directions are not inverses for every value.
 */
package com.hihonor.wallpaper.avatar;

/**
 * SceneType
 */
public class SceneType {

    /**
     * Sub-scene codes; within a category the low digits count up, e.g. 0x3001 through 0x300C for
     * the lifestyle group.
     */
    public static final int BIRTHDAY = 0x1001;
    public static final int EVENT = 0x2001;
    public static final int MUSIC = 0x3001;
    public static final int SPORT = 0x3002;
    public static final int RESTING = 0x3003;
    public static final int WORK = 0x3004;
    public static final int SUNRISE = 0x4001;
    public static final int SUNSETS = 0x4002;
    public static final int SUNNY = 0x4003;
    public static final int RAIN = 0x4004;
    public static final int SNOW = 0x4005;
    public static final int WIND = 0x4006;
    public static final int FOG = 0x4007;
    public static final int HAZE = 0x4008;
    public static final int TAXIING = 0x3005;
    public static final int TAXION = 0x3006;
    public static final int TRAIN = 0x3007;
    public static final int FLIGHT = 0x3008;
    public static final int SUBWAY = 0x3009;
    public static final int EXPRESS = 0x300A;
    public static final int TAKEOUT = 0x300B;
    public static final int MOVIE = 0x300C;
    public static final int NORMAL = 0xF001;

    /**
     * Main category codes; INVALID_SCENE is 0, the same value subSceneToInt returns for an unknown
     * label.
     */
    public static final int INVALID_SCENE = 0x0000;
    public static final int PERSONAL_SCENE = 0x1000;
    public static final int CULTURAL_SCENE = 0x2000;
    public static final int LIFESTYLE_SCENE = 0x3000;
    public static final int ENVIRONMENT_SCENE = 0x4000;
    public static final int DEFAULT_SCENE = 0xF000;

    public static final int BASE_SCENE = 0xFFF000;

    /**
     * The value both int-to-label methods return for an unknown code.
     */
    public static final String INVALID_LABEL = "invalid";

    public static final String DEFAULT_LABEL = "default";
    public static final String PERSONAL_LABEL = "personal";
    public static final String CULTURAL_LABEL = "cultural";
    public static final String LIFESTYLE_LABEL = "lifestyle";
    public static final String ENVIRONMENT_LABEL = "environment";

    public static final String NORMAL_LABEL = "normal";
    public static final String BIRTHDAY_LABEL = "birthday";
    public static final String EVENT_LABEL = "event";
    public static final String MUSIC_LABEL = "music";
    public static final String SPORT_LABEL = "sports";
    public static final String RESTING_LABEL = "rest";
    public static final String WORK_LABEL = "work";

    public static final String SUNRISE_LABEL = "sunrise";
    public static final String SUNSETS_LABEL = "sunset";
    public static final String SUNNY_LABEL = "sunny";
    public static final String RAIN_LABEL = "rain";
    public static final String SNOW_LABEL = "snow";
    public static final String WIND_LABEL = "wind";
    public static final String FOG_LABEL = "fog";
    public static final String HAZE_LABEL = "haze";

    public static final String TAXIING_LABEL = "taxiing";
    public static final String TAXION_LABEL = "taxion";
    public static final String TRAIN_LABEL = "train";
    public static final String FLIGHT_LABEL = "flight";
    public static final String SUBWAY_LABEL = "subway";
    public static final String EXPRESS_LABEL = "express";
    public static final String TAKEOUT_LABEL = "takeout";
    public static final String MOVIE_LABEL = "movie";

    /**
     * mainSceneToInt
     *
     * @param mainScene mainScene
     * @return mainScene
     */
    public static int mainSceneToInt(String mainScene) {
        // Maps the names specific, event, status, nature and general, not the category *_LABEL
        // strings, so intToMainSceneLabel(mainSceneToInt("specific")) returns personal. A null
        // argument throws NullPointerException from the string switch; any other name gives
        // INVALID_SCENE.
        switch (mainScene) {
            case "specific":
                return PERSONAL_SCENE;
            case "event":
                return CULTURAL_SCENE;
            case "status":
                return LIFESTYLE_SCENE;
            case "nature":
                return ENVIRONMENT_SCENE;
            case "general":
                return DEFAULT_SCENE;
            default:
                return INVALID_SCENE;
        }
    }

    /**
     * subSceneToInt
     *
     * @param subScene subScene
     * @return subScene
     */
    public static int subSceneToInt(String subScene) {
        // Accepts general for NORMAL while intToSubSceneLabel returns normal for it, so normal
        // itself maps to 0 here; every other sub-scene label round-trips. Unknown labels give 0
        // and null throws NullPointerException.
        switch (subScene) {
            case "general":
                return NORMAL;
            case BIRTHDAY_LABEL:
                return BIRTHDAY;
            case EVENT_LABEL:
                return EVENT;
            case MUSIC_LABEL:
                return MUSIC;
            case SPORT_LABEL:
                return SPORT;
            case RESTING_LABEL:
                return RESTING;
            case WORK_LABEL:
                return WORK;
            case SUNRISE_LABEL:
                return SUNRISE;
            case SUNSETS_LABEL:
                return SUNSETS;
            case SUNNY_LABEL:
                return SUNNY;
            case RAIN_LABEL:
                return RAIN;
            case SNOW_LABEL:
                return SNOW;
            case WIND_LABEL:
                return WIND;
            case FOG_LABEL:
                return FOG;
            case HAZE_LABEL:
                return HAZE;
            case TAXIING_LABEL:
                return TAXIING;
            case TAXION_LABEL:
                return TAXION;
            case TRAIN_LABEL:
                return TRAIN;
            case FLIGHT_LABEL:
                return FLIGHT;
            case SUBWAY_LABEL:
                return SUBWAY;
            case EXPRESS_LABEL:
                return EXPRESS;
            case TAKEOUT_LABEL:
                return TAKEOUT;
            case MOVIE_LABEL:
                return MOVIE;
            default:
                return 0;
        }
    }

    /**
     * filterSceneLabel
     *
     * @param label label
     * @return label
     */
    public static String filterSceneLabel(String label) {
        // Replaces the sports and birthday labels with privateLabel and returns every other value,
        // null included, unchanged; calling equals on the constants keeps null from throwing.
        if (SPORT_LABEL.equals(label) || BIRTHDAY_LABEL.equals(label)) {
            return "privateLabel";
        }
        return label;
    }

    /**
     * intToMainSceneLabel
     *
     * @param scene scene
     * @return mainSceneLabel
     */
    public static String intToMainSceneLabel(int scene) {
        // Only the five exact category codes match; a sub-scene code such as 0x3002 is not reduced
        // to its category and returns invalid.
        switch (scene) {
            case PERSONAL_SCENE:
                return PERSONAL_LABEL;
            case CULTURAL_SCENE:
                return CULTURAL_LABEL;
            case LIFESTYLE_SCENE:
                return LIFESTYLE_LABEL;
            case ENVIRONMENT_SCENE:
                return ENVIRONMENT_LABEL;
            case DEFAULT_SCENE:
                return DEFAULT_LABEL;
            default:
                return INVALID_LABEL;
        }
    }

    /**
     * intToSubSceneLabel
     *
     * @param scene scene
     * @return sceneLabel
     */
    public static String intToSubSceneLabel(int scene) {
        // Each sub-scene code returns its *_LABEL; any other value, including category codes and
        // 0, returns invalid.
        switch (scene) {
            case NORMAL:
                return NORMAL_LABEL;
            case BIRTHDAY:
                return BIRTHDAY_LABEL;
            case EVENT:
                return EVENT_LABEL;
            case MUSIC:
                return MUSIC_LABEL;
            case SPORT:
                return SPORT_LABEL;
            case RESTING:
                return RESTING_LABEL;
            case WORK:
                return WORK_LABEL;
            case SUNRISE:
                return SUNRISE_LABEL;
            case SUNSETS:
                return SUNSETS_LABEL;
            case SUNNY:
                return SUNNY_LABEL;
            case RAIN:
                return RAIN_LABEL;
            case SNOW:
                return SNOW_LABEL;
            case WIND:
                return WIND_LABEL;
            case FOG:
                return FOG_LABEL;
            case HAZE:
                return HAZE_LABEL;
            case TAXIING:
                return TAXIING_LABEL;
            case TAXION:
                return TAXION_LABEL;
            case TRAIN:
                return TRAIN_LABEL;
            case FLIGHT:
                return FLIGHT_LABEL;
            case SUBWAY:
                return SUBWAY_LABEL;
            case EXPRESS:
                return EXPRESS_LABEL;
            case TAKEOUT:
                return TAKEOUT_LABEL;
            case MOVIE:
                return MOVIE_LABEL;
            default:
                return INVALID_LABEL;
        }
    }
}
