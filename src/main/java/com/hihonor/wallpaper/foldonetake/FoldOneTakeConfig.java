/*
 * Turns a string map of wallpaper parameters into typed settings for the fold one-take animation,
 * read back through getters. A missing key keeps its field default, and most integer values are
 * clamped to at least zero. Non-numeric integer values make the constructor throw
 * NumberFormatException. The animation offset is static, so every instance shares the value from
 * the most recent construction.
 */
package com.hihonor.wallpaper.foldonetake;

import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.util.HashMap;

public class FoldOneTakeConfig extends WallpaperConfig {
    private static final int INITAL_ZERO_VALUE = 0;
    private int lastFixedFrame = 0;
    private int smallWakingupFrameCount = 0;
    private int bigToSmallFrameCount = 0;
    private boolean useOpenGL = false;
    private boolean supportFourSeagmentAnimation = false;
    /**
     * Static and shared: each new config resets it, then the newest one that supplies the key sets
     * it for all readers of getAnimationOffSet.
     */
    private static int animationOffSet = 0;
    private int animationPlayThreshold = 0;
    private int basicExtractFrameThreshold = 0;
    /**
     * Defaults to 1, but parsing clamps only to zero, so a supplied 0 or negative value yields 0.
     */
    private int maxExtractorFrameStep = 1;

    // 默认值设为-1，即“使用全局设置”，不为-1则给出具体值
    private int smallPlayFrameRate = -1;
    private int bigPlayFrameRate = -1;

    public FoldOneTakeConfig(HashMap<String, String> param) {
        super(param);
        // Reset before parsing so a config without animation_offset does not inherit an earlier
        // instance's value.
        animationOffSet = 0;
        // A null or empty map skips parsing entirely and leaves every field here at its default.
        if (param != null && param.size() > 0) {
            String lastFixedFrameString = param.get("last_fixed_frame");
            String smallWakingupFrameCountString =
                    param.get("small_frame_count");
            String bigToSmallFrameCountString =
                    param.get("big_to_small_frame_count");
            String useOpenGLString = param.get("use_openGL");
            String supoortFourSeagmentAnimationString =
                    param.get("support_four_seagment_animation");
            String animationOffsetString =
                    param.get("animation_offset");
            String animationPlayThresholdString =
                    param.get("animation_play_duration_threshold");
            String basicExtractFrameThresholdString =
                    param.get("basic_extractor_step_duration_threshold");
            String maxExtractorFrameStepString =
                    param.get("max_extractor_frame_step");
            String smallPlayFrameRateString =
                    param.get("small_play_frame_rate");
            String bigPlayFrameRateString =
                    param.get("big_play_frame_rate");
            if (lastFixedFrameString != null) {
                lastFixedFrame = Integer.parseInt(lastFixedFrameString);
                // Negative values clamp to zero, e.g. "-5" becomes 0; the same rule applies to the
                // other clamped counts below.
                lastFixedFrame = Math.max(lastFixedFrame, INITAL_ZERO_VALUE);
            }
            if (smallWakingupFrameCountString != null) {
                smallWakingupFrameCount = Integer.parseInt(smallWakingupFrameCountString);
                smallWakingupFrameCount = Math.max(smallWakingupFrameCount, INITAL_ZERO_VALUE);
            }
            if (bigToSmallFrameCountString != null) {
                bigToSmallFrameCount = Integer.parseInt(bigToSmallFrameCountString);
                bigToSmallFrameCount = Math.max(bigToSmallFrameCount, INITAL_ZERO_VALUE);
            }
            if (useOpenGLString != null) {
                // Boolean.parseBoolean yields true only for "true" in any case, so any other text
                // gives false.
                useOpenGL = Boolean.parseBoolean(useOpenGLString);
            }
            if (supoortFourSeagmentAnimationString != null) {
                supportFourSeagmentAnimation = Boolean.parseBoolean(supoortFourSeagmentAnimationString);
            }
            if (animationOffsetString != null) {
                // Not clamped, so a negative offset is kept as given.
                animationOffSet = Integer.parseInt(animationOffsetString);
            }
            if(animationPlayThresholdString != null){
                animationPlayThreshold = Integer.parseInt(animationPlayThresholdString);
                animationPlayThreshold = Math.max(animationPlayThreshold, INITAL_ZERO_VALUE);
            }
            if(basicExtractFrameThresholdString != null){
                basicExtractFrameThreshold = Integer.parseInt(basicExtractFrameThresholdString);
                basicExtractFrameThreshold = Math.max(basicExtractFrameThreshold, INITAL_ZERO_VALUE);
            }
            if (maxExtractorFrameStepString != null) {
                maxExtractorFrameStep = Integer.parseInt(maxExtractorFrameStepString);
                maxExtractorFrameStep = Math.max(maxExtractorFrameStep, INITAL_ZERO_VALUE);
            }

            if (smallPlayFrameRateString != null) {
                // Frame rates are not clamped; the player uses them only when both differ from -1.
                smallPlayFrameRate = Integer.parseInt(smallPlayFrameRateString);
            }

            if (bigPlayFrameRateString != null) {
                bigPlayFrameRate = Integer.parseInt(bigPlayFrameRateString);
            }
        }
    }

    public boolean getUseOpenGL() {
        return useOpenGL;
    }

    public boolean supportFourSeagmentAnimation() {
        return supportFourSeagmentAnimation;
    }

    public int getLastFixedFrame() {
        return lastFixedFrame;
    }

    public int getSmallWakingupFrameCount() {
        return smallWakingupFrameCount;
    }

    public int getBigToSmallFrameCount() {
        return bigToSmallFrameCount;
    }

    public static int getAnimationOffSet() {
        return animationOffSet;
    }

    @Override
    public String toString() {
        return "FoldOneTakeWallpaperConfig{" +
                "lastFixedFrame=" + lastFixedFrame +
                " smallWakingupFrameCount=" + smallWakingupFrameCount +
                " bigToSmallFrameCount=" + bigToSmallFrameCount +
                " bigPlayFrameRate=" + bigPlayFrameRate +
                " smallPlayFrameRate=" + smallPlayFrameRate +
                '}';
    }

    public int getAnimationPlayThreshold() {
        return animationPlayThreshold;
    }

    public int getBasicExtractFrameThreshold() {
        return basicExtractFrameThreshold;
    }

    /**
     * Returns the value parsed from max_extractor_frame_step.
     */
    public int getMaxExtractorFrame() {
        return maxExtractorFrameStep;
    }

    public int getSmallPlayFrameRate() {
        return smallPlayFrameRate;
    }

    public int getBigPlayFrameRate() {
        return bigPlayFrameRate;
    }
}
