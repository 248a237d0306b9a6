/*
 * Turns a string-to-string wallpaper config map into integer frame-index lists that say which
 * parts of one video to play for each transition: AOD to lock, lock to launcher, taps or clicks,
 * and sensor tilts. All parsing happens once, in the constructor. Each key is split into integers,
 * and a list whose key is missing falls back to values derived from other keys. The getters hand
 * out the same list objects, and the animation strategy reads them and may extend them. The result
 * is logged through toString.
 */
package com.hihonor.wallpaper.verticalinfold;

import android.text.TextUtils;

import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.WallpaperConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class VerticalInFoldWallpaperConfig extends WallpaperConfig {
    private static final String TAG = VerticalInFoldWallpaperConfig.class.getSimpleName();
    private static final String COMMA_SEPARATOR = ",";
    private static final float MILLISECOND_PER_FRAME = (1000f / 60);
    public static final float SECOND_TO_MILLISECOND = 1000f;
    private static final int FRAMES_PER_SECOND = 60;
    private static final String FUSION_SEPARATOR = ",|;";
    private static final int INVALID_VALUE = -1;
    private static final int FIRST_FRAME = 0;
    private ArrayList<Integer> mAodToLockFrameIndexes = new ArrayList<>();
    private ArrayList<Integer> mLockToLauncherFrameIndexes = new ArrayList<>();
    private ArrayList<Integer> mClickFrameIndexes;
    private ArrayList<Integer> mTapFrameIndexes;
    private boolean isSupportSegmentAnimation = false;
    private boolean isSensorConfig;
    private ArrayList<Integer> mSensorVideoIndexes;

    public VerticalInFoldWallpaperConfig(HashMap<String, String> wallpaperConfig) {
        super(wallpaperConfig);
        isSensorConfig = false;
        mTapFrameIndexes = new ArrayList<>();
        mClickFrameIndexes = new ArrayList<>();
        mSensorVideoIndexes = new ArrayList<>();
        // With no map, every list stays empty and both flags stay false.
        if (wallpaperConfig == null) {
            LogUtil.i(TAG, toString());
            return;
        }
        // Tap sections win: when tap_video_section is non-empty, the click list stays empty.
        // Otherwise the click list starts with frame 0 before the parsed values, so "50,100" gives
        // [0, 50, 100].
        String tapVideoSections = wallpaperConfig.get("tap_video_section");
        String clickVideoSections = wallpaperConfig.get("click_video_section");
        if (!TextUtils.isEmpty(tapVideoSections)) {
            parseFrameIndexes(tapVideoSections, mTapFrameIndexes);
        } else if (!TextUtils.isEmpty(clickVideoSections)) {
            mClickFrameIndexes.add(FIRST_FRAME);
            getFrameIndexes(clickVideoSections, mClickFrameIndexes);
        }
        String aodLockSection =
                wallpaperConfig.get("aod_lock_section");
        String supportSegmentAnimation =
                wallpaperConfig.get("support_segment_animation");
        // Boolean.parseBoolean accepts only "true", in any letter case; null or any other text
        // leaves segment animation off.
        isSupportSegmentAnimation =
                supportSegmentAnimation != null && Boolean.parseBoolean(supportSegmentAnimation);
        String unlockSegmentTotalFrame =
                wallpaperConfig.get("unlock_segment_total_frame");
        // Without aod_lock_section, the range falls back to the first two click entries ([0, 50]
        // in the example above), then to [0, total] from unlock_segment_total_frame when segment
        // animation is on; if neither applies, the list stays empty.
        if (!TextUtils.isEmpty(aodLockSection)) {
            getFrameIndexes(aodLockSection, mAodToLockFrameIndexes);
        } else {
            if (mClickFrameIndexes != null && mClickFrameIndexes.size() >= 2) {
                mAodToLockFrameIndexes.add(mClickFrameIndexes.get(FIRST_FRAME));
                mAodToLockFrameIndexes.add(mClickFrameIndexes.get(1));
            } else if (isSupportSegmentAnimation && !TextUtils.isEmpty(unlockSegmentTotalFrame)) {
                mAodToLockFrameIndexes.add(FIRST_FRAME);
                mAodToLockFrameIndexes.add(parseIntSegmentFrame(unlockSegmentTotalFrame));
            }
        }
        String lockLauncherSection =
                wallpaperConfig.get("lock_launcher_section");
        if (!TextUtils.isEmpty(lockLauncherSection)) {
            getFrameIndexes(lockLauncherSection, mLockToLauncherFrameIndexes);
        } else {
            // This fallback stores only the segment end, e.g. [120] for "120". The strategy later
            // appends the video's total frame count to make it a two-element range.
            if (isSupportSegmentAnimation && !TextUtils.isEmpty(unlockSegmentTotalFrame)) {
                mLockToLauncherFrameIndexes.add(parseIntSegmentFrame(unlockSegmentTotalFrame));
            }
        }
        String sensorVideoSection = wallpaperConfig.get("sensor_video_section");
        // The flag turns true whenever the key has text, even if no token parses and the list
        // stays empty.
        if (!TextUtils.isEmpty(sensorVideoSection)) {
            parseFrameIndexes(sensorVideoSection, mSensorVideoIndexes);
            isSensorConfig = true;
        }
        LogUtil.i(TAG, toString());
    }

    /**
     * Returns 0 for null, empty or non-numeric text, so a bad value makes the derived ranges start
     * or end at frame 0. There is no range check on the parsed number.
     */
    private static int parseIntSegmentFrame(String unlockSegmentTotalFrame) {
        if (unlockSegmentTotalFrame == null || unlockSegmentTotalFrame.isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(unlockSegmentTotalFrame);
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, unlockSegmentTotalFrame + " is not a valid number");
            return 0;
        }
    }

    /**
     * Splits on commas only and appends to the given list. A token that fails to parse, including
     * an empty one from ",,", is logged and skipped, so "10, x, 30" adds 10 and 30.
     */
    private void getFrameIndexes(String configJson, ArrayList<Integer> arrayList) {
        String[] split = configJson.split(COMMA_SEPARATOR);
        for (String valueStr : split) {
            try {
                arrayList.add(Integer.parseInt(valueStr.trim()));
            } catch (NumberFormatException e) {
                LogUtil.w(TAG, valueStr + " is not a valid number");
            }
        }
    }

    /**
     * Like getFrameIndexes, but the regex also splits on semicolons, so "0,50;51,100" appends 0,
     * 50, 51 and 100 in that order.
     */
    private void parseFrameIndexes(String configJson, ArrayList<Integer> arrayList) {
        String[] split = configJson.split(FUSION_SEPARATOR);
        for (String valueStr : split) {
            try {
                arrayList.add(Integer.parseInt(valueStr.trim()));
            } catch (NumberFormatException e) {
                LogUtil.w(TAG, valueStr + " is not a valid number");
            }
        }
    }

    /**
     * The getters return the live lists, not copies, so a caller that adds to or clears one
     * changes this config.
     */
    public ArrayList<Integer> getAodToLockFrameIndexes() {
        return mAodToLockFrameIndexes;
    }

    public ArrayList<Integer> getLockToLauncherFrameIndexes() {
        return mLockToLauncherFrameIndexes;
    }

    public ArrayList<Integer> getClickFrameIndexes() {
        return mClickFrameIndexes;
    }

    public ArrayList<Integer> getTapFrameIndexes() {
        return mTapFrameIndexes;
    }

    public boolean isSensorConfig() {
        return isSensorConfig;
    }

    public boolean isSupportSegmentAnimation() {
        return isSupportSegmentAnimation;
    }

    public ArrayList<Integer> getSensorVideoIndexes() {
        return mSensorVideoIndexes;
    }

    @Override
    public String toString() {
        return "VerticalInFoldWallpaperConfig{" +
                "aodToLockFrameIndexes= " + getAodToLockFrameIndexes() +
                ", lockToLauncherFrameIndexes= " + getLockToLauncherFrameIndexes() +
                ", clickFrameIndexes= " + getClickFrameIndexes() +
                ", tapFrameIndexes= " + getTapFrameIndexes() +
                ", isSupportSegmentAnimation= " + isSupportSegmentAnimation +
                ", isSensorConfig= " + isSensorConfig +
                ", sensorVideoIndexes= " + getSensorVideoIndexes() +
                '}';
    }
}
