/*
 * Reads the frame settings from the same string map given to the base config. If a key is absent,
 * or the map is null or empty, the defaults stay: 0 for the last fixed frame, 1 for the extract
 * step and false for OpenGL.
 */
package com.hihonor.wallpaper.folddynamic;

import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.util.HashMap;

public class FoldableDynamicWallpaperConfig extends WallpaperConfig {
    private static final int INITAL_ZERO_VALUE = 0;
    private static final int DEFAULT_EXTRACT_FRAME_STEP = 1;
    private int lastFixedFrame = INITAL_ZERO_VALUE;
    private int linearAnimationExtractFrameStep = DEFAULT_EXTRACT_FRAME_STEP;
    private boolean useOpenGL;

    public FoldableDynamicWallpaperConfig(HashMap<String, String> map) {
        super(map);
        if (map != null && map.size() > 0) {
            String frame = map.get("last_fixed_frame");
            String frameStep = map.get("linear_animation_extract_frame_step");
            String useOpenGL = map.get("use_openGL");
            if (frame != null) {
                lastFixedFrame = Integer.parseInt(frame);
                // A negative value falls back to 0, which the player treats as no fixed-frame
                // window.
                lastFixedFrame = (lastFixedFrame >= 0) ? lastFixedFrame : INITAL_ZERO_VALUE;
            }
            if (frameStep != null) {
                // parseInt throws NumberFormatException on a non-numeric value; a negative step
                // becomes 1, while 0 passes the check unchanged.
                linearAnimationExtractFrameStep = Integer.parseInt(frameStep);
                linearAnimationExtractFrameStep = (linearAnimationExtractFrameStep >= 0)
                        ? linearAnimationExtractFrameStep : DEFAULT_EXTRACT_FRAME_STEP;
            }
            if (useOpenGL != null) {
                // Only a case-insensitive "true" yields true.
                this.useOpenGL = Boolean.parseBoolean(useOpenGL);
            }
        }
    }

    public boolean getUseOpenGL() {
        return useOpenGL;
    }

    public int getLastFixedFrame() {
        return lastFixedFrame;
    }

    public int getLinearAnimationExtractFrameStep() {
        return linearAnimationExtractFrameStep;
    }

    @Override
    public String toString() {
        return "FoldableDynamicWallpaperConfig{" + "lastFixedFrame=" + lastFixedFrame
                + " linearAnimationExtractFrameStep=" + linearAnimationExtractFrameStep
                + '}';
    }
}
