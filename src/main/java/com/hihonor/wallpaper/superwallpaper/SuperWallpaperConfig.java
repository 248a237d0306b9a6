/*
 * Turns a string map of video settings into frame indices and play durations for a wallpaper video
 * made of back-to-back AOD-to-lock segments, optionally followed by a lock-to-launcher part, with
 * a separate set of numbers for full-screen AOD. The constructor parses each key that is present
 * over defaults from SuperWallpaperDefaultConfig. It derives the dependent fields in an order that
 * later steps rely on, and ends by computing the per-frame time from the selected video's frame
 * rate. The getters compute segment boundaries, screen-off start and end frames and
 * extraction-stage end frames from those fields. The two duration methods also read the current
 * full-screen AOD mode on each call and cache their result for toString.
 */
package com.hihonor.wallpaper.superwallpaper;

import com.hihonor.wallpaper.utils.AodConfigurationUtils;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;
import com.hihonor.wallpaper.utils.WallpaperConfigurationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SuperWallpaperConfig extends WallpaperConfig {
    private static final String TAG = "SuperWallpaperConfig";

    /**
     * Fractions of the original frames actually played in each of the three frame-extraction
     * stages: half in stage one, about two thirds in stage two and all of them in stage three.
     */
    private static final float EXTRACT_STAGE_ONE_ACTUAL_PLAY_FRAME_RATIO = 0.5f;
    private static final float EXTRACT_STAGE_TWO_ACTUAL_PLAY_FRAME_RATIO = .667f;
    private static final float EXTRACT_STAGE_THREE_ACTUAL_PLAY_FRAME_RATIO = 1.0f;

    /**
     * Equals 1000 ms divided by 60 fps; perFrameTime keeps this value when the constructor returns
     * early on a null map.
     */
    private static final float DEFAULT_MILLISECOND_PER_FRAME = 16.666666f;
    private static final int FRAMES_PER_SECOND = 60;
    public static final float SECOND_TO_MILLISECOND = 1000.0f;

    /**
     * 无效值
     */
    private static final int INVALID_VALUE = -1;

    /**
     * 表示一的数值
     */
    private static final int ONE_NUM = 1;

    /**
     * 从AOD_Stage  转接至 AOD_Stage 之间的动画，锁屏播放的视频 首帧位置
     */
    private int stageOneAodToLockFirstFrame = SuperWallpaperDefaultConfig.STAGE_ONE_AOD_LOCK_FIRST_FRAME;

    /**
     * 从AOD_Stage  转接至 AOD_Stage 之间的动画，锁屏播放的视频 尾帧位置
     */
    private int stageOneAodToLockLastFrame = SuperWallpaperDefaultConfig.AOD_LOCK_COUNT_FRAME -
            ONE_NUM;
    /**
     * 锁屏转桌面动画的首帧位置
     */
    private int lockToHomeFirstFrame = SuperWallpaperDefaultConfig.LOCK_HOME_START_FRAME;
    /**
     * 锁屏转桌面动画的尾帧位置
     */
    private int lockToHomeLastFrame = SuperWallpaperDefaultConfig.LOCK_HOME_END_FRAME;

    /**
     * Length of one AOD-to-lock segment; segment boundaries, the lock-to-launcher start frame and
     * the frame interval all derive from it, e.g. 60 puts the segment starts at 0, 60, 120, 180
     * and 240.
     */
    private int aodToLockTotalFrame = SuperWallpaperDefaultConfig.AOD_LOCK_COUNT_FRAME;
    /**
     * Frames in the lock-to-launcher part; 0 means the video has none, and a negative value makes
     * firstFrameOfScreenOffAnimation return INVALID_VALUE.
     */
    private int lockToHomeTotalFrame = SuperWallpaperDefaultConfig.LOCK_HOME_COUNT_FRAME;

    /**
     * 1-based segment used for screen-off playback; the constructor replaces values of 0 or below
     * with the default 2.
     */
    private int aodToLockDefaultAnimationStage = SuperWallpaperDefaultConfig.AOD_TO_LOCK_ANIMATION_STAGE;
    /**
     * Set to the segment length minus one at the end of construction, so 59 for 60-frame segments.
     */
    private int aodToLockFrameInterval = SuperWallpaperDefaultConfig.AOD_LOCK_FRAME_INTERVAL;

    /**
     * Stays null unless the map has an aod_style entry.
     */
    private String aodStyle;
    /**
     * Both durations are written only by their duration methods, so they read 0 in toString until
     * those methods run.
     */
    private int launcherToAodDuration;
    private int lockToAodDuration;

    /**
     * Original frame counts covered by extraction stages one and two; frames beyond their sum fall
     * into stage three.
     */
    private int extractStageOneOrigAnimFrame = SuperWallpaperDefaultConfig.EXTRACT_STAGE_ONE_ORIG_ANIM_FRAME;
    private int extractStageTwoOrigAnimFrame = SuperWallpaperDefaultConfig.EXTRACT_STAGE_TWO_ORIG_ANIM_FRAME;

    private int supportOffScreenAnimation = SuperWallpaperDefaultConfig.SUPPORT_OFF_SCREEN_ANIMATION;
    /**
     * Only the value 3 changes behaviour: the first/last frame checks then test three segments,
     * and any other value tests five.
     */
    private int aodSegments = SuperWallpaperDefaultConfig.TOTAL_VIDEO_SEGMENT_FIVE;
    private int superWallpaperScheme = SuperWallpaperDefaultConfig.SUPER_WALLPAPER_SCHEME_TWO;
    /**
     * Milliseconds per frame, multiplied by frame counts in the two duration methods.
     */
    private float perFrameTime = DEFAULT_MILLISECOND_PER_FRAME;

    // 是否支持全屏AOD特性的变量
    private int supportFullScreenAod = SuperWallpaperDefaultConfig.NOT_SUPPORT_FULL_SCREEN_AOD;
    // 全屏AOD时aod转锁屏的总帧数
    private int aodToLockTotalFrameForFullAod =
            SuperWallpaperDefaultConfig.AOD_LOCK_FRAME_COUNT_FULL_AOD;
    // 全屏AOD时锁屏互转的起始帧
    private int aodToLockFirstFrameForFullAod =
            SuperWallpaperDefaultConfig.AOD_LOCK_FIRST_FRAME_FULL_AOD;
    // 全屏AOD时锁屏互转的最后一帧
    private int aodToLockLastFrameForFullAod =
            SuperWallpaperDefaultConfig.AOD_LOCK_LAST_FRAME_FULL_AOD;
    // 全屏AOD时锁屏转桌面的起始帧
    private int lockToHomeFirstFrameForFullAod =
            SuperWallpaperDefaultConfig.LOCK_HOME_FIRST_FRAME_FULL_ADO;
    // 全屏AOD时锁屏转桌面的结束帧
    private int lockToHomeLastFrameForFullAod =
            SuperWallpaperDefaultConfig.LOCK_HOME_LAST_FRAME_FULL_AOD;
    // 全屏AOD时锁屏转桌面的总帧数
    private int lockToHomeTotalFrameForFullAod =
            SuperWallpaperDefaultConfig.LOCK_HOME_FRAME_COUNT_FULL_AOD;

    /**
     * False unless the map's value parses as true; it selects the extracted-frame branch in both
     * duration methods.
     */
    private boolean supportFrameExtraction;
    private int aodSupportTransitionAnimation =
            SuperWallpaperDefaultConfig.NOT_SUPPORT_TRANSITION_ANIMATION;

    /**
     * 构造方法
     *
     * @param aodVideoInfo aodVideoInfo
     */
    public SuperWallpaperConfig(HashMap<String, String> aodVideoInfo) {
        // On a null map every field below keeps its default, including perFrameTime.
        super(aodVideoInfo);
        if (aodVideoInfo == null) {
            return;
        }

        // Boolean.parseBoolean is true only for "true", ignoring case, so any other present value
        // stores NOT_SUPPORT_TRANSITION_ANIMATION.
        if (aodVideoInfo.get("aod_support_transition_animation") != null) {
            aodSupportTransitionAnimation = Boolean.parseBoolean(
                    aodVideoInfo.get("aod_support_transition_animation")) ?
                    SuperWallpaperDefaultConfig.SUPPORT_TRANSITION_ANIMATION :
                    SuperWallpaperDefaultConfig.NOT_SUPPORT_TRANSITION_ANIMATION;
        }

        // Read first because the stage-one last frame, the lock-to-launcher range and the frame
        // interval below all derive from it; a non-numeric value makes Integer.parseInt throw
        // NumberFormatException out of the constructor.
        if (aodVideoInfo.get("aod_to_lock_total_frame") != null) {
            aodToLockTotalFrame = Integer.parseInt(
                    aodVideoInfo.get("aod_to_lock_total_frame"));
        }

        if (aodVideoInfo.get("aod_to_lock_default_animation_stage")
                != null) {
            aodToLockDefaultAnimationStage = Integer.parseInt(
                    aodVideoInfo.get("aod_to_lock_default_animation_stage"));
            verifyDefaultAnimationStage();
            LogUtil.i(TAG, "aodToLockDefaultAnimationStage:" + aodToLockDefaultAnimationStage);
        }

        // Recomputed even when the key is absent, so 60 frames gives 59.
        stageOneAodToLockLastFrame = aodToLockTotalFrame - ONE_NUM;

        // The segment count must be parsed before the lock-to-launcher block, which multiplies it
        // by the segment length.
        if (aodVideoInfo.get("aod_animation_segments") == null) {
            LogUtil.e(TAG, "AOD_ANIMATION_SEGMENTS is null!");
        } else {
            aodSegments = Integer.parseInt(
                    aodVideoInfo.get("aod_animation_segments"));
            LogUtil.i(TAG, "aodSegments: " + aodSegments);
        }

        // The lock-to-launcher frames follow all AOD segments: with 5 segments of 60 frames and 30
        // lock-to-launcher frames the range is 300..329, and with 0 frames both ends collapse onto
        // 299, the last AOD frame. If the key is absent, the defaults 299/299 stay whatever the
        // total and segment count read above.
        if (aodVideoInfo.get("lock_to_launcher_total_frame") != null) {
            lockToHomeTotalFrame = Integer.parseInt(
                    aodVideoInfo.get("lock_to_launcher_total_frame"));
            if (lockToHomeTotalFrame == 0) {
                lockToHomeFirstFrame = aodToLockTotalFrame * aodSegments
                        - ONE_NUM;
                lockToHomeLastFrame = lockToHomeFirstFrame;
            } else {
                lockToHomeFirstFrame = aodToLockTotalFrame * aodSegments;
                lockToHomeLastFrame = lockToHomeFirstFrame + lockToHomeTotalFrame
                        - ONE_NUM;
            }
        }

        aodToLockFrameInterval = aodToLockTotalFrame - ONE_NUM;

        if (aodVideoInfo.get("aod_style") != null) {
            aodStyle = aodVideoInfo.get("aod_style");
        }

        if (aodVideoInfo.get("support_frame_extraction") != null) {
            supportFrameExtraction = Boolean.parseBoolean(
                    aodVideoInfo.get("support_frame_extraction"));
        }

        if (aodVideoInfo.get("extract_stage_one_orig_anim_frame") != null) {
            extractStageOneOrigAnimFrame = Integer.parseInt(
                    aodVideoInfo.get("extract_stage_one_orig_anim_frame"));
        }

        if (aodVideoInfo.get("extract_stage_two_orig_anim_frame") != null) {
            extractStageTwoOrigAnimFrame = Integer.parseInt(
                    aodVideoInfo.get("extract_stage_two_orig_anim_frame"));
        }

        if (aodVideoInfo.get("support_off_screen_animation") != null) {
            supportOffScreenAnimation = Boolean.parseBoolean(
                    aodVideoInfo.get("support_off_screen_animation")) ?
                    SuperWallpaperDefaultConfig.SUPPORT_OFF_SCREEN_ANIMATION :
                    SuperWallpaperDefaultConfig.NOT_SUPPORT_OFF_SCREEN_ANIMATION;
        }

        if (aodVideoInfo.get("support_full_screen_aod") != null) {
            supportFullScreenAod = Boolean.parseBoolean(
                    aodVideoInfo.get("support_full_screen_aod")) ?
                    SuperWallpaperDefaultConfig.SUPPORT_FULL_SCREEN_AOD :
                    SuperWallpaperDefaultConfig.NOT_SUPPORT_FULL_SCREEN_AOD;
        }

        // Only the last frame moves with the total; the first frame stays 0. This must run before
        // the next block, which places the full-AOD lock-to-launcher range right after these
        // frames.
        if (aodVideoInfo.get("aod_to_lock_total_frame_full_aod") != null) {
            aodToLockTotalFrameForFullAod = Integer.parseInt(
                    aodVideoInfo.get("aod_to_lock_total_frame_full_aod"));
            aodToLockLastFrameForFullAod = aodToLockTotalFrameForFullAod - 1;
        }

        // With 30 AOD frames and 35 lock-to-launcher frames the range is 30..64; with 0
        // lock-to-launcher frames both ends become 29.
        if (aodVideoInfo.get("lock_to_launcher_total_frame_full_aod") != null) {
            lockToHomeTotalFrameForFullAod = Integer.parseInt(
                    aodVideoInfo.get("lock_to_launcher_total_frame_full_aod"));
            if (lockToHomeTotalFrameForFullAod == 0) {
                lockToHomeFirstFrameForFullAod = aodToLockTotalFrameForFullAod - 1;
                lockToHomeLastFrameForFullAod = lockToHomeFirstFrameForFullAod;
            } else {
                lockToHomeFirstFrameForFullAod = aodToLockTotalFrameForFullAod;
                lockToHomeLastFrameForFullAod = lockToHomeFirstFrameForFullAod
                        + lockToHomeTotalFrameForFullAod - 1;
            }
        }

        if (aodVideoInfo.get("super_wallpaper_scheme") != null) {
            superWallpaperScheme = Integer.parseInt(
                    aodVideoInfo.get("super_wallpaper_scheme"));
        }

        // Computed last because the video path depends on isSupportFullScreenAod(), set just
        // above, and on the full-screen AOD mode at this moment; a 30 fps video gives about 33.33
        // ms per frame.
        perFrameTime = SECOND_TO_MILLISECOND / CommonUtils.getFrameRate(
                WallpaperConfigurationUtils.getSuperPaperVideoPathFromThemesDir(
                        CommonUtils.getWallPaperUiMode(), supportDarkMode(),
                        isSupportFullScreenAod(), AodConfigurationUtils.isInFullScreenAodMode()));
    }

    /**
     * Only values of 0 or below are replaced; a positive stage larger than the segment count is
     * kept as given.
     */
    private void verifyDefaultAnimationStage() {
        if (aodToLockDefaultAnimationStage <= 0) {
            aodToLockDefaultAnimationStage = SuperWallpaperDefaultConfig.AOD_TO_LOCK_ANIMATION_STAGE;
        }
    }

    /**
     * Stage is 1-based; with 60-frame segments stage 3 gives 59 + 2 × 60 = 179.
     */
    private int aodToLockLastFrame(int stage) {
        int stageFrame = stageOneAodToLockLastFrame
                + (stage - ONE_NUM) * aodToLockTotalFrame;
        return stageFrame;
    }

    /**
     * With 60-frame segments stage 3 gives 0 + 2 × 60 = 120; it logs on every call.
     */
    private int aodToLockFirstFrame(int stage) {
        int stageFrame = stageOneAodToLockFirstFrame
                + (stage - ONE_NUM) * aodToLockTotalFrame;
        LogUtil.i(TAG, "aodToLockFirstFrame: %d, %d", stage, stageFrame);
        return stageFrame;
    }

    /**
     * 是否支持临近过渡动画
     *
     * @return 是否支持临近过渡动画。如果不支持返回0，反之返回1
     */
    public int aodSupportTransitionAnimation() {
        return aodSupportTransitionAnimation;
    }

    /**
     * stageOneAodToLockFirstFrame
     *
     * @return stageOneAodToLockFirstFrame
     */
    public int stageOneAodToLockFirstFrame() {
        return stageOneAodToLockFirstFrame;
    }

    /**
     * stageTwoAodToLockFirstFrame
     *
     * @return stageTwoAodToLockFirstFrame
     */
    public int stageTwoAodToLockFirstFrame() {
        // 60 with 60-frame segments.
        return aodToLockFirstFrame(2);
    }

    /**
     * stageThreeAodToLockFirstFrame
     *
     * @return stageThreeAodToLockFirstFrame
     */
    public int stageThreeAodToLockFirstFrame() {
        return aodToLockFirstFrame(3);
    }

    /**
     * stageFourAodToLockFirstFrame
     *
     * @return stageFourAodToLockFirstFrame
     */
    public int stageFourAodToLockFirstFrame() {
        return aodToLockFirstFrame(4);
    }

    /**
     * stageFiveAodToLockFirstFrame
     *
     * @return stageFiveAodToLockFirstFrame
     */
    public int stageFiveAodToLockFirstFrame() {
        return aodToLockFirstFrame(5);
    }

    /**
     * 是否支持灭屏动画
     *
     * @return 支持返回true， 否则返回false
     */
    public boolean isSupportOffScreenAnimation() {
        return supportOffScreenAnimation
                == SuperWallpaperDefaultConfig.SUPPORT_OFF_SCREEN_ANIMATION;
    }

    /**
     * 是否支持灭屏动画
     *
     * @return 1 支持 ；0 不支持
     */
    public int supportOffScreenAnimation() {
        return supportOffScreenAnimation;
    }

    /**
     * 是否支持动态的动画帧提取
     *
     * @return true 支持 ；false 不支持
     */
    public boolean isSupportFrameExtraction() {
        return supportFrameExtraction;
    }

    /**
     * Extraction Stage One OrigAnimationFrame
     *
     * @return Extraction Stage One OrigAnimationFrame
     */
    public int extractStageOneOrigAnimFrame() {
        return extractStageOneOrigAnimFrame;
    }

    /**
     * Extraction Stage Two OrigAnimationFrame
     *
     * @return Extraction Stage Two OrigAnimationFrame
     */
    public int extractStageTwoOrigAnimFrame() {
        return extractStageTwoOrigAnimFrame;
    }

    /**
     * 从配置读到的动画分段数
     *
     * @return 从配置读到的动画分段数
     */
    public int aodTotalSegment() {
        return aodSegments;
    }

    /**
     * 是否已经到达首帧
     *
     * @param frameIndex 帧索引
     * @return 到达返回true，否则返回false
     */
    public boolean isAodToLockFirstFrameIndex(int frameIndex) {
        // Any segment count other than 3 checks five starts, so with 60-frame segments the matches
        // are 0, 60, 120, 180 and 240.
        if (aodTotalSegment() == SuperWallpaperDefaultConfig.TOTAL_VIDEO_SEGMENT_THREE) {
            return frameIndex == stageOneAodToLockFirstFrame()
                    || frameIndex == stageTwoAodToLockFirstFrame()
                    || frameIndex == stageThreeAodToLockFirstFrame();
        }

        return frameIndex == stageOneAodToLockFirstFrame()
                || frameIndex == stageTwoAodToLockFirstFrame()
                || frameIndex == stageThreeAodToLockFirstFrame()
                || frameIndex == stageFourAodToLockFirstFrame()
                || frameIndex == stageFiveAodToLockFirstFrame();
    }

    /**
     * 是否已经到达尾帧，每一段动画的最后一帧
     *
     * @param frameIndex 帧索引
     * @return 到达返回true，否则返回false
     */
    public boolean isAodToLockLastFrameIndex(int frameIndex) {
        // With 60-frame segments and five segments the matches are 59, 119, 179, 239 and 299.
        if (aodTotalSegment() == SuperWallpaperDefaultConfig.TOTAL_VIDEO_SEGMENT_THREE) {
            return frameIndex == stageOneAodToLockLastFrame()
                    || frameIndex == stageTwoAodToLockLastFrame()
                    || frameIndex == stageThreeAodToLockLastFrame();
        }

        return frameIndex == stageOneAodToLockLastFrame()
                || frameIndex == stageTwoAodToLockLastFrame()
                || frameIndex == stageThreeAodToLockLastFrame()
                || frameIndex == stageFourAodToLockLastFrame()
                || frameIndex == stageFiveAodToLockLastFrame();
    }

    /**
     * defaultStageFirstFrame
     *
     * @return defaultStageFirstFrame
     */
    public int defaultStageFirstFrame() {
        // Equals (stage − 1) × segment length, the same as aodToLockFirstFrame(stage) because
        // stage one starts at 0; default stage 2 with 60 frames gives 60.
        return aodToLockDefaultAnimationStage * aodToLockTotalFrame - aodToLockTotalFrame;
    }

    /**
     * defaultStageLastFrame
     *
     * @return defaultStageLastFrame
     */
    public int defaultStageLastFrame() {
        // Default stage 2 with 60-frame segments gives 119.
        return aodToLockLastFrame(aodToLockDefaultAnimationStage);
    }

    /**
     * stageOneAodToLockLastFrame
     *
     * @return stageOneAodToLockLastFrame
     */
    public int stageOneAodToLockLastFrame() {
        return stageOneAodToLockLastFrame;
    }

    /**
     * stageTwoAodToLockLastFrame
     *
     * @return stageTwoAodToLockLastFrame
     */
    public int stageTwoAodToLockLastFrame() {
        return aodToLockLastFrame(2);
    }

    /**
     * stageThreeAodToLockLastFrame
     *
     * @return stageThreeAodToLockLastFrame
     */
    public int stageThreeAodToLockLastFrame() {
        return aodToLockLastFrame(3);
    }

    /**
     * stageFourAodToLockLastFrame
     *
     * @return stageFourAodToLockLastFrame
     */
    public int stageFourAodToLockLastFrame() {
        return aodToLockLastFrame(4);
    }

    /**
     * stageFiveAodToLockLastFrame
     *
     * @return stageFiveAodToLockLastFrame
     */
    public int stageFiveAodToLockLastFrame() {
        return aodToLockLastFrame(5);
    }

    /**
     * lockToHomeFirstFrame
     *
     * @return lockToHomeFirstFrame
     */
    public int lockToHomeFirstFrame() {
        return lockToHomeFirstFrame;
    }

    /**
     * lockToHomeLastFrame
     *
     * @return lockToHomeLastFrame
     */
    public int lockToHomeLastFrame() {
        return lockToHomeLastFrame;
    }

    /**
     * aod2Lock总帧数
     *
     * @return aodToLockTotalFrame
     */
    public int aodToLockTotalFrame() {
        return aodToLockTotalFrame;
    }

    /**
     * aod转锁屏的帧间隔
     *
     * @return aodToLockFrameInterval
     */
    public int aodToLockFrameInterval() {
        return aodToLockFrameInterval;
    }

    /**
     * 提供超级壁纸方案信息
     *
     * @return superWallpaperScheme, 三种取值之一 SUPER_WALLPAPER_SCHEME_ONE,
     *     SUPER_WALLPAPER_SCHEME_TWO,SUPER_WALLPAPER_SCHEME_THREE
     */
    public int superWallpaperScheme() {
        return superWallpaperScheme;
    }

    /**
     * 是否支持全屏AOD的模式
     *
     * @return 0 不支持 1 支持，其他按照不支持情况处理
     */
    public int supportFullScreenAod() {
        return supportFullScreenAod;
    }

    /**
     * 是否支持全屏AOD的模式
     *
     * @return 支持返回true，否则返回false
     */
    public boolean isSupportFullScreenAod() {
        return supportFullScreenAod == SuperWallpaperDefaultConfig.SUPPORT_FULL_SCREEN_AOD;
    }

    /**
     * 全屏AOD时 Aod转换为锁屏的总帧数
     *
     * @return 全屏AOD时 Aod转换为锁屏的总帧数
     */
    public int aodToLockTotalFrameForFullAod() {
        return aodToLockTotalFrameForFullAod;
    }

    /**
     * 全屏AOD时 锁屏转换为Launcher的总帧数
     *
     * @return 全屏AOD时 锁屏转换为Launcher的总帧数
     */
    public int lockToHomeTotalFrameForFullAod() {
        return lockToHomeTotalFrameForFullAod;
    }

    /**
     * 全屏AOD时 Aod转锁屏动画的首帧帧序号
     *
     * @return 全屏AOD时 Aod转锁屏动画的首帧帧序号
     */
    public int aodToLockFirstFrameForFullAod() {
        return aodToLockFirstFrameForFullAod;
    }

    /**
     * 全屏AOD时 Aod转锁屏动画的尾帧帧序号
     *
     * @return aodToLockLastFrameForFullAod
     */
    public int aodToLockLastFrameForFullAod() {
        return aodToLockLastFrameForFullAod;
    }

    /**
     * 全屏aod时候，锁屏转launcher的起始帧
     *
     * @return lockToHomeFirstFrameForFullAod
     */
    public int lockToHomeFirstFrameForFullAod() {
        return lockToHomeFirstFrameForFullAod;
    }

    /**
     * 全屏aod时候，锁屏转launcher的结束帧
     *
     * @return lockToHomeLastFrameForFullAod
     */
    public int lockToHomeLastFrameForFullAod() {
        return lockToHomeLastFrameForFullAod;
    }

    /**
     * 获取锁屏转aod的动画时长
     *
     * @return 时间
     */
    public int lockToAodDuration() {
        // Recomputed on every call and stored for toString. With extraction in full-screen AOD
        // mode, 30 × 16.67 × 0.5 ≈ 250 ms. With extraction outside that mode, the AOD frames alone
        // go through the three-stage table, so 60 frames play as 40, about 667 ms. Without
        // extraction, 60 × 16.67 ms ≈ 1000 ms.
        if (supportFrameExtraction) {
            if (AodConfigurationUtils.isInFullScreenAodMode()) {
                // 全屏aod
                lockToAodDuration = Math.round(perFrameTime * aodToLockTotalFrameForFullAod
                        * EXTRACT_STAGE_ONE_ACTUAL_PLAY_FRAME_RATIO);
            } else {
                lockToAodDuration = Math.round(
                        perFrameTime * getTotalPlayFrameCountsAfterExtracted(0));
            }
        } else {
            lockToAodDuration = Math.round(perFrameTime * aodToLockTotalFrame);
        }
        return lockToAodDuration;
    }

    /**
     * 获取launcher转aod的动画时长
     *
     * @return 时间
     */
    public int launcherToAodDuration() {
        // Like lockToAodDuration but adds the lock-to-launcher frames. In full-screen AOD mode the
        // whole count is halved regardless of the stage thresholds, e.g. (30 + 35) × 0.5 × 16.67 ≈
        // 542 ms.
        if (supportFrameExtraction) {
            if (AodConfigurationUtils.isInFullScreenAodMode()) {
                // 全屏aod
                launcherToAodDuration = Math.round((aodToLockTotalFrameForFullAod
                        + lockToHomeTotalFrameForFullAod) *
                        EXTRACT_STAGE_ONE_ACTUAL_PLAY_FRAME_RATIO * perFrameTime);
            } else {
                launcherToAodDuration = Math.round(
                        getTotalPlayFrameCountsAfterExtracted(lockToHomeTotalFrame)
                                * perFrameTime);
            }
        } else {
            launcherToAodDuration = Math.round(
                    (aodToLockTotalFrame + lockToHomeTotalFrame) * perFrameTime);
        }
        return launcherToAodDuration;
    }

    /**
     * 按照三阶段抽帧策略后的实际播放的帧数
     *
     * @param lockToHomeFrameCount 锁屏转launcher或者launcher转锁屏的原总帧数
     * @return int
     */
    private int getTotalPlayFrameCountsAfterExtracted(int lockToHomeFrameCount) {
        float totalPlayFrameCounts;
        // The count is split piecewise: the first extractStageOneOrigAnimFrame frames are played
        // at 0.5, the next extractStageTwoOrigAnimFrame at 0.667 and the rest at 1.0. With 30 and
        // 15, 20 frames give 10, 40 give 15 + 6.67 → 21, and 60 give 15 + 10 + 15 = 40.
        int aodToLockFrameCount = aodToLockTotalFrame + lockToHomeFrameCount;

        if (aodToLockFrameCount <= extractStageOneOrigAnimFrame) {
            totalPlayFrameCounts = EXTRACT_STAGE_ONE_ACTUAL_PLAY_FRAME_RATIO * aodToLockFrameCount;
        } else {
            // In this branch each stage's share is truncated on its own before summing, while the
            // other branches truncate once at the return; 15 × 0.667 = 10.005 becomes 10.
            if (aodToLockFrameCount > (extractStageOneOrigAnimFrame + extractStageTwoOrigAnimFrame)) {
                totalPlayFrameCounts =
                        (int) (extractStageOneOrigAnimFrame
                                * EXTRACT_STAGE_ONE_ACTUAL_PLAY_FRAME_RATIO)
                                + (int) (extractStageTwoOrigAnimFrame
                                * EXTRACT_STAGE_TWO_ACTUAL_PLAY_FRAME_RATIO)
                                + (int) ((aodToLockFrameCount - (extractStageOneOrigAnimFrame
                                + extractStageTwoOrigAnimFrame))
                                * EXTRACT_STAGE_THREE_ACTUAL_PLAY_FRAME_RATIO);
            } else {
                totalPlayFrameCounts = EXTRACT_STAGE_ONE_ACTUAL_PLAY_FRAME_RATIO
                        * extractStageOneOrigAnimFrame
                        + EXTRACT_STAGE_TWO_ACTUAL_PLAY_FRAME_RATIO * (aodToLockFrameCount
                        - extractStageOneOrigAnimFrame);
            }
        }

        return (int) totalPlayFrameCounts;
    }

    /**
     * 获取aod style names
     *
     * @return aodStyle
     */
    public String aodStyleNames() {
        return aodStyle;
    }

    /**
     * 获取lockToHomeTotalFrame
     *
     * @return lockToHomeTotalFrame
     */
    public int lockToHomeTotalFrame() {
        return lockToHomeTotalFrame;
    }

    /**
     * 暗屏时，首次开始播放的动画帧(让动画播放到下一个开机动画临近的一帧，无论
     * 是否含有锁屏与开机动画)
     *
     * @param isScreenOff 灭屏标记
     * @return 動畫播放的幀
     */
    public int firstFrameOfScreenOffAnimation(boolean isScreenOff) {
        // Only a negative count is rejected; 0 passes on to the default-stage frame below.
        if (lockToHomeTotalFrame < 0) {
            LogUtil.i(TAG, "lock to home total frame lower than 0!");
            return INVALID_VALUE;
        }

        // Screen off with lock-to-launcher frames starts at lockToHomeLastFrame, e.g. 329.
        // Otherwise playback starts at the default stage's last frame, 119 at defaults, whatever
        // isScreenOff is.
        if (isLockToHomeAnimationIncludedWhenScreenOff(isScreenOff)) {
            return lockToHomeLastFrame;
        }

        return defaultStageLastFrame();
    }

    private boolean isLockToHomeAnimationIncludedWhenScreenOff(boolean isScreenOff) {
        return lockToHomeTotalFrame > 0 && isScreenOff;
    }

    /**
     * lastFrameOfScreenOffAnimation
     *
     * @return lastFrameOfScreenOffAnimation
     */
    public int lastFrameOfScreenOffAnimation() {
        // Default stage first frame, 60 at defaults, which is lower than either start frame
        // returned by firstFrameOfScreenOffAnimation.
        return defaultStageFirstFrame();
    }

    /**
     * extractionStageOneEndFrame
     *
     * @param isScreenOff isScreenOff
     * @return extractionStageOneEndFrame
     */
    public int extractionStageOneEndFrame(boolean isScreenOff) {
        // At defaults with isScreenOff false: 119 − 30 + 1 = 90.
        return endFrameIndexForCurrentExtractionStage(isScreenOff, extractStageOneOrigAnimFrame);
    }

    /**
     * extractionStageTwoEndFrame
     *
     * @param isScreenOff isScreenOff
     * @return extractionStageTwoEndFrame
     */
    public int extractionStageTwoEndFrame(boolean isScreenOff) {
        // At defaults with isScreenOff false, the 45 frames of stages one and two give 119 − 45 +
        // 1 = 75.
        return endFrameIndexForCurrentExtractionStage(isScreenOff,
                extractStageOneOrigAnimFrame + extractStageTwoOrigAnimFrame);
    }

    /**
     * endFrameIndexForCurrentExtractionStage
     *
     * @param isScreenOff        是否灭屏
     * @param currentStageOriginalFrame currentStageOriginalFrame
     * @return endFrameIndexForCurrentExtractionStage
     */
    public int endFrameIndexForCurrentExtractionStage(boolean isScreenOff,
            int currentStageOriginalFrame) {
        // If the lock-to-launcher part is shorter than the stage's frame count, the stage runs
        // past it, and the remaining frames are counted down from the default stage's last frame.
        // With 30 lock-to-launcher frames at 300..329 and 45 stage frames this gives 119 − 15 + 1
        // = 105. Otherwise the stage ends inside that part, e.g. 329 − 30 + 1 = 300.
        if (isLockToHomeAnimationIncludedWhenScreenOff(isScreenOff)) {
            boolean isLockToHomeAnimationBreakupInCurrentStage =
                    lockToHomeTotalFrame < currentStageOriginalFrame;
            if (isLockToHomeAnimationBreakupInCurrentStage) {
                return endFrameIndex(defaultStageLastFrame(),
                        Math.abs(currentStageOriginalFrame - lockToHomeTotalFrame));
            }

            return endFrameIndex(lockToHomeLastFrame, currentStageOriginalFrame);
        }
        return endFrameIndex(defaultStageLastFrame(), currentStageOriginalFrame);
    }

    /**
     * Returns the frame that lies count − 1 below the start, so start and result span count frames
     * inclusive; 119 and 30 give 90.
     */
    private int endFrameIndex(int endFrameIndex, int currentStageOriginalFrame) {
        return endFrameIndex - currentStageOriginalFrame + ONE_NUM;
    }

    /**
     * 构建补充配置项列表
     *
     * @return 补充配置项列表
     */
    @Override
    public List<String> buildConfigItemList() {
        // Builds a new list on each call with four keys, a subset of the keys the constructor
        // reads.
        List<String> result = new ArrayList<>();
        result.add("lock_to_launcher_total_frame");
        result.add("aod_to_lock_total_frame");
        result.add("aod_style");
        result.add("aod_support_transition_animation");
        return result;
    }

    @Override
    public String toString() {
        // The stage last frames are computed fresh, while the two durations are whatever the
        // duration methods last stored.
        return "SuperWallpaperConfig{" + super.toString() + ", stageOneAodToLockFirstFrame="
                + stageOneAodToLockFirstFrame + ", stageOneAodToLockLastFrame="
                + stageOneAodToLockLastFrame + ", stageTwoAodToLockLastFrame="
                + stageTwoAodToLockLastFrame() + ", stageThreeAodToLockLastFrame="
                + stageThreeAodToLockLastFrame() + ", stageFourAodToLockLastFrame="
                + stageFourAodToLockLastFrame() + ", stageFiveAodToLockLastFrame="
                + stageFiveAodToLockLastFrame() + ", lockToHomeFirstFrame=" + lockToHomeFirstFrame
                + ", lockToHomeLastFrame=" + lockToHomeLastFrame + ", aodToLockTotalFrame="
                + aodToLockTotalFrame + ", aodToLockFrameInterval=" + aodToLockFrameInterval
                + ",lockToHomeTotalFrame=" + lockToHomeTotalFrame + ", aodStyle='" + aodStyle + '\''
                + ", lockToAodDuration=" + lockToAodDuration + ", launcherToAodDuration="
                + launcherToAodDuration + ", extractionStageOneOriginalAnimationFrame="
                + extractStageOneOrigAnimFrame + ", extractionStageTwoOriginalAnimationFrame="
                + extractStageTwoOrigAnimFrame + ", supportOffScreenAnimation="
                + supportOffScreenAnimation + ", aodToLockVideoSegments=" + aodSegments
                + ", aodToLockDefaultAnimationStage=" + aodToLockDefaultAnimationStage
                + ", supportFullScreenAod=" + supportFullScreenAod + ". superWallpaperScheme="
                + superWallpaperScheme + ", aodToLockTotalFrameForFullAod="
                + aodToLockTotalFrameForFullAod + ", lockToHomeTotalFrameForFullAod="
                + lockToHomeTotalFrameForFullAod + '}';
    }
}
