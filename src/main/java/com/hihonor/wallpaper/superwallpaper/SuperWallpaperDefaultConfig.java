/*
 * Holds fallback constants for SuperWallpaperConfig: flag values stored as 1/0 ints, extraction
 * stage sizes, scheme ids and frame layouts. The default layout has five 60-frame AOD-to-lock
 * segments and no lock-to-launcher part, so that part's start and end both sit at 299, the last
 * AOD frame. Full-screen AOD has its own layout of 30 AOD frames at 0..29 followed by 35
 * lock-to-launcher frames at 30..64. No value here is derived from another, so each last-frame
 * constant matches its count minus one only as written.
 */
package com.hihonor.wallpaper.superwallpaper;

/**
 * 超级壁纸默认配置
 *
 */
public class SuperWallpaperDefaultConfig {
    /**
     * 不支持切入切出动画
     */
    public static final int NOT_SUPPORT_TRANSITION_ANIMATION = 0;

    /**
     * 支持切入切出动画
     */
    public static final int SUPPORT_TRANSITION_ANIMATION = 1;

    /**
     * 锁屏转桌面的起始帧
     */
    public static final int LOCK_HOME_START_FRAME = 299;

    /**
     * 锁屏转桌面的结束帧
     */
    public static final int LOCK_HOME_END_FRAME = 299;

    /**
     * 锁屏转桌面的总帧数
     */
    public static final int LOCK_HOME_COUNT_FRAME = 0;

    /**
     * 首帧
     */
    public static final int STAGE_ONE_AOD_LOCK_FIRST_FRAME = 0;

    /**
     * 最后一帧
     */
    public static final int STAGE_ONE_AOD_LOCK_LAST_FRAME = 59;

    /**
     * aod转锁屏的总帧数
     */
    public static final int AOD_LOCK_COUNT_FRAME = 60;

    /**
     * aod转锁屏的帧间隔
     */
    public static final int AOD_LOCK_FRAME_INTERVAL = 59;

    /**
     * aod转锁屏的默认动画段
     */
    public static final int AOD_TO_LOCK_ANIMATION_STAGE = 2;

    /**
     * 抽帧第一阶段的原动画帧数
     */
    public static final int EXTRACT_STAGE_ONE_ORIG_ANIM_FRAME = 30;

    /**
     * 抽帧第二阶段的原动画帧数
     */
    public static final int EXTRACT_STAGE_TWO_ORIG_ANIM_FRAME = 15;

    /**
     * 支持灭屏动画
     */
    public static final int SUPPORT_OFF_SCREEN_ANIMATION = 1;

    /**
     * 不支持灭屏动画
     */
    public static final int NOT_SUPPORT_OFF_SCREEN_ANIMATION = 0;

    /**
     * 默认分段数
     */
    public static final int TOTAL_VIDEO_SEGMENT_FIVE = 5;

    /**
     * 三段动画切换
     */
    public static final int TOTAL_VIDEO_SEGMENT_THREE = 3;

    /**
     * 超级壁纸方案一
     */
    public static final int SUPER_WALLPAPER_SCHEME_ONE = 1;

    /**
     * 超级壁纸方案二
     */
    public static final int SUPER_WALLPAPER_SCHEME_TWO = 2;

    /**
     * 超级壁纸方案三
     */
    public static final int SUPER_WALLPAPER_SCHEME_THREE = 3;

    /**
     * 全屏aod不支持
     */
    public static final int NOT_SUPPORT_FULL_SCREEN_AOD = 0;

    /**
     * 全屏aod支持
     */
    public static final int SUPPORT_FULL_SCREEN_AOD = 1;

    /**
     * 全屏AOD aod转锁屏的起始帧
     */
    public static final int AOD_LOCK_FIRST_FRAME_FULL_AOD = 0;

    /**
     * 全屏AOD aod转锁屏的尾帧
     */
    public static final int AOD_LOCK_LAST_FRAME_FULL_AOD = 29;

    /**
     * 全屏AOD aod转锁屏的播放总帧数
     */
    public static final int AOD_LOCK_FRAME_COUNT_FULL_AOD = 30;

    /**
     * 全屏AOD 锁屏转Launcher的起始帧
     */
    public static final int LOCK_HOME_FIRST_FRAME_FULL_ADO = 30;

    /**
     * 全屏AOD 锁屏转Launcher的尾帧
     */
    public static final int LOCK_HOME_LAST_FRAME_FULL_AOD = 64;

    /**
     * 全屏AOD 锁屏转Launcher的播放总帧数
     */
    public static final int LOCK_HOME_FRAME_COUNT_FULL_AOD = 35;

    /**
     * A private constructor stops instantiation, so the class is used only through its static
     * constants.
     */
    private SuperWallpaperDefaultConfig() {
    }
}
