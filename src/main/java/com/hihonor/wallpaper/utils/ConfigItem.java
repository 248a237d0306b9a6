/*
 * Holds the shared vocabulary for wallpaper configuration: integer type codes, category names, and
 * the string keys used to read entries from wallpaper metadata. Because interface fields are
 * implicitly public static final, any class implementing ConfigItem can use these names
 * unqualified. getWallpaperCategory is the only logic here; it maps a type code to one of the
 * category name constants.
 */
package com.hihonor.wallpaper.utils;

public interface ConfigItem {

    /**
     * VideoWallpapers
     */
    int DYNAMIC_WALLPAPER = 0;
    /**
     * Type codes run 0 through 10 with no gaps or repeats, so a new type should take the next free
     * value to stay distinct from every existing one.
     */
    int FOLDABLE_WALLPAPER = 1;
    int SUPER_WALLPAPER = 2;
    int FOLDABLE_SUPER_WALLPAPER = 3;
    int FOLDABLE_DYNAMIC_WALLPAPER = 4;
    int THREE_DIMENSIONAL_WALLPAPER = 5;
    int OUTFOLD_WALLPAPER = 6;
    int VERTICAL_INFOLD_WALLPAPER = 7;
    int FOLD_ONE_TAKE_WALLPAPER = 8;
    int INTERACTIVE_DYNAMIC_WALLPAPER = 9;
    int INTERACTION_WALLPAPER = 10;

    /**
     * WallpaperCategory Name
     */
    String SUPER_WALLPAPER_NAME = "SuperWallpaper";
    /**
     * getWallpaperCategory can only return this name or SUPER_WALLPAPER_NAME, so the interaction
     * name has to be chosen by other code.
     */
    String FOLD_ONE_TAKE_WALLPAPER_NAME = "FoldOneTakeWallpaper";
    String INTERACTION_WALLPAPER_NAME = "InteractionWallpaper";

    /**
     * MetaData
     */
    String AOD_TO_LOCK_TOTAL_FRAME = "aod_to_lock_total_frame";
    String AOD_TO_LOCK_TOTAL_FRAME_FULL_AOD = "aod_to_lock_total_frame_full_aod";
    String AOD_SUPPORT_TRANSITION_ANIMATION = "aod_support_transition_animation";
    String BASIC_EXTRACT_FRAME_STEP_DURATION_THRESHOLD = "basic_extractor_step_duration_threshold";
    String LINEAR_ANIMATION_EXTRACT_FRAME_STEP = "linear_animation_extract_frame_step";
    String MAX_EXTRACTOR_FRAME_STEP = "max_extractor_frame_step";
    String VIDEO_SEGMENT = "video_segment";
    String LAUNCHER_TO_AOD_DURATION = "launcher_to_aod_duration";
    String LOCK_TO_AOD_DURATION = "lock_to_aod_duration";
    String LOCK_TO_LAUNCHER_TOTAL_FRAME = "lock_to_launcher_total_frame";
    String LOCK_TO_LAUNCHER_TOTAL_FRAME_FULL_AOD = "lock_to_launcher_total_frame_full_aod";
    String OUTFOLD_OFFSET = "outfold_offset";
    String VIDEO_HEIGHT = "video_height";
    /**
     * A lookup matches the stored key text exactly, so metadata has to spell this key as written
     * in the string literal, not as the constant name suggests.
     */
    String VIDEO_WIDTH = "vidoe_width";
    String WALLPAPER_NAME = "wallpaper_name";
    String AOD_LOCK_SECTION = "aod_lock_section";
    String LOCK_LAUNCHER_SECTION = "lock_launcher_section";
    String UNLOCK_SEGMENT_TOTAL_FRAME = "unlock_segment_total_frame";
    String AOD_TO_LOCK_DEFAULT_ANIMATION_STAGE = "aod_to_lock_default_animation_stage";
    String FOLD_SPRING_STIFFNESS = "fold_spring_stiffness";
    String CLIP_POOL_CAPACITY = "clip_pool_capacity";
    String TAP_VIDEO_SECTION = "tap_video_section";
    String SENSOR_VIDEO_SECTION = "sensor_video_section";
    String CLIP_ITEM = "clip_item";
    String SUPPORT_FULL_SCREEN_AOD = "support_full_screen_aod";
    String SMALL_FRAME_COUNT = "small_frame_count";
    String BIG_TO_SMALL_FRAME_COUNT = "big_to_small_frame_count";
    String SMALL_WAKINGUP_FRAME_COUNT = "small_wakingup_frame_count";
    String AOD_STYLE = "aod_style";
    /**
     * The key text is spelled as it stands here, and metadata must use that same spelling for the
     * lookup to match.
     */
    String SUPPORT_FOUR_SEAGMENT_ANIMATION = "support_four_seagment_animation";
    String SUPPORT_OFF_SCREEN_ANIMATION = "support_off_screen_animation";
    String EXTRACT_STAGE_ONE_ORIG_ANIM_FRAME = "extract_stage_one_orig_anim_frame";
    String EXTRACT_STAGE_TWO_ORIG_ANIM_FRAME = "extract_stage_two_orig_anim_frame";
    String AOD_ANIMATION_SEGMENTS = "aod_animation_segments";
    String CLIP_TRANSITION_MS = "clip_transition_ms";
    String CLICK_VIDEO_SECTION = "click_video_section";


    /**
     * MetaData Super Wallpaper 2.0
     */
    String TEXTURE0 = "texture_0";
    /**
     * Texture keys are numbered 0 to 5, which gives six slots.
     */
    String TEXTURE1 = "texture_1";
    String TEXTURE2 = "texture_2";
    String TEXTURE3 = "texture_3";
    String TEXTURE4 = "texture_4";
    String TEXTURE5 = "texture_5";
    String BACKGROUND_COLOR = "bg_color";
    /**
     * The two corners are stored as four separate keys, one for each axis.
     */
    String TOP_LEFT_X = "top_left_x";
    String TOP_LEFT_Y = "top_left_y";
    String BOTTOM_RIGHT_X = "bottom_right_x";
    String BOTTOM_RIGHT_Y = "bottom_right_y";

    /**
     * MetaData Animation_Event
     */
    String ON_EVENT = "on_event";
    String SCREEN_ID = "screen_id";
    String ANIMATION_OFFSET = "animation_offset";
    String LAST_FIXED_FRAME = "last_fixed_frame";
    String ANIMATION_PLAY_DURATION_THRESHOLD = "animation_play_duration_threshold";
    String EVENT_ATTRIBUTE = "event_attribute";

    /**
     * 3D wallpaper
     */
    String AVATAR_WALLPAPER_NAME = "AvatarWallpaper";
    /**
     * Each axis has one position key in the _h set and one in the _v set, six keys in all.
     */
    String MODEL_POSITION_X_H = "model_position_x_h";
    String MODEL_POSITION_Y_H = "model_position_y_h";
    String MODEL_POSITION_Z_H = "model_position_z_h";
    String MODEL_POSITION_X_V = "model_position_x_v";
    String MODEL_POSITION_Y_V = "model_position_y_v";
    String MODEL_POSITION_Z_V = "model_position_z_v";
    String CAMERA_TYPE = "camera_type";
    String CAMERA_ROTATE_CENTER = "camera_rotate_center";
    String CAMERA_MULTIPLIER = "camera_multiplier";
    /**
     * The trailing H and V are upper case in these key strings, unlike the _h and _v model keys,
     * and matching is case-sensitive.
     */
    String CAMERA_FOV_H = "camera_fov_H";
    String CAMERA_FOV_V = "camera_fov_V";
    String SUPPORT_GLTF_MODEL = "support_gltf";
    String SMALL_PLAY_FRAME_RATE = "small_play_frame_rate";
    String BIG_PLAY_FRAME_RATE = "big_play_frame_rate";

    /**
     * Map wallpaperType to its category name.
     *
     * @param wallpaperType wallPaperType
     * @return categoryName
     */
    static String getWallpaperCategory(int wallpaperType) {
        // Only FOLD_ONE_TAKE_WALLPAPER gets its own name, and every other code falls through to
        // default, including codes outside 0 to 10. For example, 8 gives "FoldOneTakeWallpaper",
        // while 2, 10 and -1 give "SuperWallpaper". As a static interface method, it is not
        // inherited by implementing classes and must be called as ConfigItem.getWallpaperCategory.
        switch (wallpaperType) {
            case FOLD_ONE_TAKE_WALLPAPER:
                return FOLD_ONE_TAKE_WALLPAPER_NAME;
            default:
                return SUPER_WALLPAPER_NAME;
        }
    }

    /**
     * Interaction Wallpaper
     */
    String INTERACTION_EVENT = "interaction_event";
    /**
     * Read together with INTERACTION_EVENT from interaction wallpaper metadata.
     */
    String INTERACTION_VERSION = "interaction_version";

    /**
     * Advance Option
     */
    String USE_OPENGL = "use_openGL";
    /**
     * The advance option keys are flags and settings read from the same metadata as the keys
     * above.
     */
    String SUPPORT_SUSPEND_EVENT = "support_suspend_event";
    String SUPPORT_FRAME_EXTRACTION = "support_frame_extraction";
    String SUPER_WALLPAPER_SCHEME = "super_wallpaper_scheme";
    String SUPPORT_SEGMENT_ANIMATION = "support_segment_animation";
    String RENDER_PASS = "render_pass";
    String SUPPORT_POST_PROCESS = "support_post_process";
    String SUPPORT_BACKGROUND_BLUR = "support_background_blur";
    String SUPPORT_DARK_MODE = "support_dark_mode";
}
