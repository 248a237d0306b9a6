/*
 * Video handler for the folding-fan wallpaper. It sets the inherited frame timing to 100 frames at
 * a 20,000 spacing over a 2,000,000 duration, and it names the start image.
 */
package com.hihonor.wallpaper.outfold.handler;

import android.content.Context;

import com.hihonor.wallpaper.utils.LogUtil;

/**
 * 出折扇视频处理类
 */

public class OutFoldHandler extends VideoHandler {

    public OutFoldHandler(Context context, String wallpaperName) {
        super(context, wallpaperName);
        mVideoFrameInterval = DEFAULT_FRAMEINTERVER;
        mVideoDuration = DEFALUT_DURATION;
        mTotalFrameCount = DEFAULT_TOTAL_FRAME;
        // The last frame's timestamp is 2,000,000 - 20,000 = 1,980,000, because 100 frames spaced
        // 20,000 apart start at 0.
        mEndPts = mVideoDuration - mVideoFrameInterval;
        mDegreeSpan = DURING_DEGREE / mTotalFrameCount;
        LogUtil.i(TAG, "mDegreeSpan = " + mDegreeSpan);
        mFrameRenderInterval = 11111L;
    }

    @Override
    public String getStartImageResourceName() {
        return "folding_fan.astc";
    }
}
