/*
 * Holds the out-fold offset, frame step and last fixed frame, starting from defaults and replacing
 * all three from the theme map that is also handed to the base config.
 */
package com.hihonor.wallpaper.outfold;

import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.util.HashMap;

public class OutFoldWallpaperConfig extends WallpaperConfig {
    private static final float OUTFOLD_DEFAULT_OFFSET = 464.0F;

    private static final int OUTFOLD_DEFAULT_FRAME_STEP = 1;

    private static final int OUTFOLD_DEFAULT_LASTFIXEDFRAME = 10;

    private float offset = OUTFOLD_DEFAULT_OFFSET;

    private int frameStep = OUTFOLD_DEFAULT_FRAME_STEP;

    private int lastFixedFrame = OUTFOLD_DEFAULT_LASTFIXEDFRAME;

    public OutFoldWallpaperConfig(HashMap<String, String> map) {
        super(map);
        // The three values are replaced only when the map has outfold_offset. In that case
        // last_fixed_frame and linear_animation_extract_frame_step must also be present and
        // numeric, or parsing throws NumberFormatException.
        if (map != null && map.size() > 0 && map.get("outfold_offset") != null) {
            this.offset = Float.parseFloat(map.get("outfold_offset"));
            this.lastFixedFrame = Integer.parseInt(map.get("last_fixed_frame"));
            this.frameStep = Integer.parseInt(map.get("linear_animation_extract_frame_step"));
        }
    }

    public float getOffset() {
        return this.offset;
    }

    public int getFrameStep() {
        return this.frameStep;
    }

    public int getLastFixedFrame() {
        return this.lastFixedFrame;
    }
}
