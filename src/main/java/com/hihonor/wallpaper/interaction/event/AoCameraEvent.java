/*
 * Represents one eye-gaze reading as an interaction event, adding a gaze flag and an event mode to
 * the base class's point, value, time and duration. checkEventChange tells callers whether a newer
 * reading differs enough to matter, and extractFromMap reads the mode from the extended attributes
 * that the superclass collects.
 */
package com.hihonor.wallpaper.interaction.event;

import android.text.TextUtils;

import com.hihonor.wallpaper.interaction.InteractionWallpaperConfig;
import com.hihonor.wallpaper.utils.CommonUtils;
import com.hihonor.wallpaper.utils.LogUtil;

import java.util.Map;

public class AoCameraEvent extends InteractionEvent {
    private static final String TAG = "AoCameraEvent";

    private static final String EVENT_MODE = "event_mode";

    private boolean mIsEyeGazed = false;

    private String mEventMode = "unknown";

    /**
     * Name and priority both use the key "AO_CAMERA", so the priority is whatever the config holds
     * for that name.
     */
    public AoCameraEvent() {
        setEventName("AO_CAMERA");
        setPriority(InteractionWallpaperConfig.getPriorityOfEvent("AO_CAMERA"));
    }

    @Override
    public boolean checkEventChange(InteractionEvent newEvent) {
        // A superclass difference decides first; otherwise a change in gaze flag (checked only
        // against another AoCameraEvent), hold duration or point area counts as a change.
        if (super.checkEventChange(newEvent)) {
            LogUtil.i(TAG, "checkEventChange super changed");
            return true;
        }

        boolean isEyeGazedChanged = false;
        if (newEvent instanceof AoCameraEvent) {
            isEyeGazedChanged = mIsEyeGazed != ((AoCameraEvent)newEvent).getIsEyeGazed();
        }

        boolean durationChanged = newEvent.getHappenedDuration() != getHappenedDuration();

        return isEyeGazedChanged || durationChanged
                || !CommonUtils.isInSameArea(newEvent.getHappenedPoint(), getHappenedPoint());
    }

    @Override
    public void extractFromMap(Map<String, String> map) {
        super.extractFromMap(map);
        // Runs after super.extractFromMap has filled mAttributeExtend; with no extended attributes
        // the mode keeps its earlier value, "unknown" by default.
        if (mAttributeExtend.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : mAttributeExtend.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            // Only "event_mode" is read; any other key is logged and ignored.
            if (TextUtils.equals(EVENT_MODE, key)) {
                mEventMode = val;
            } else {
                LogUtil.i(TAG, "unknown attribute: " + key + " " + val);
            }
        }

    }

    public String getEventMode() {
        return mEventMode;
    }

    public void setEventMode(String eventMode) {
        mEventMode = eventMode;
    }

    /**
     * 获取AO注视状态
     *
     * @return true表示凝视手机
     */
    public boolean getIsEyeGazed() {
        return mIsEyeGazed;
    }

    /**
     * 设置AO注视状态
     *
     * @param isEyeGazed AO注视状态
     */
    public void setIsEyeGazed(boolean isEyeGazed) {
        mIsEyeGazed = isEyeGazed;
    }
}
