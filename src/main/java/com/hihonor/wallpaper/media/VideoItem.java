/*
 * Describes one playable clip of a wallpaper video. A string attribute map gives its frame ranges
 * for the init, loop, back and exit phases, plus its tag, file, speed and event mode. It also
 * holds the interaction events that trigger the clip. setAttribute parses the map, fills in
 * missing loop and exit bounds, rebuilds the play-status bitmask and then decides which phases
 * join frame to frame. The bitmask uses bit 0 for init, bit 1 for loop, bit 2 for back and bit 3
 * for exit. The pool and loop flags, together with that mask, are what copy transfers and what
 * reset clears.
 */
package com.hihonor.wallpaper.media;

import android.text.TextUtils;

import com.hihonor.wallpaper.interaction.event.InteractionEvent;
import com.hihonor.wallpaper.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * video item info
 */

public class VideoItem {
    private static final String TAG = "VideoItem";

    /**
     * Keys that extractFromMap recognizes in the attribute map. Any other key is logged as unknown
     * and ignored.
     */
    private static final String ITEM_TAG = "tag";
    private static final String INIT_BEGIN = "frame_init_begin";
    private static final String INIT_END = "frame_init_end";
    private static final String LOOP_BEGIN = "frame_loop_begin";
    private static final String LOOP_END = "frame_loop_end";
    private static final String BACK_BEGIN = "frame_back_begin";
    private static final String BACK_END = "frame_back_end";
    private static final String EXIT_BEGIN = "frame_exit_begin";
    private static final String EXIT_END = "frame_exit_end";

    private static final String SPEED = "frame_play_speed";
    private static final String FILE = "file";
    private static final String EVENT_MODE = "event_mode";

    /**
     * Names the phases whose frame ranges touch each other. setContinuousType assigns every value
     * except INIT_EXIT.
     */
    public enum ContinuousType {
        INIT_LOOP_EXIT, INIT_LOOP, LOOP_EXIT, INIT_EXIT, NONE,
    }

    private final List<InteractionEvent> mEvents = new ArrayList<>();
    /**
     * Null until setAttribute runs and classifies the frame ranges.
     */
    private ContinuousType mContinuousType;

    private String mItemTag;
    private float mSpeed;
    private String mEventMode;
    private Map<String, String> mAttribute;

    /**
     * Position within a VideoSegment's list, set by VideoSegment.addVideoItem. It stays -1 for an
     * item never added.
     */
    private int mIndex = -1;

    /**
     * -1 means the key was absent. setDefault fills in the loop and exit bounds, but init and back
     * have no fallback.
     */
    private int mInitBegin = -1;
    private int mInitEnd = -1;
    private int mLoopBegin = -1;
    private int mLoopEnd = -1;
    private int mBackBegin = -1;
    private int mBackEnd = -1;
    private int mExitBegin = -1;
    private int mExitEnd = -1;

    /**
     * Four-bit mask of phases that have already played. A set bit can also mean the phase is empty
     * or is skipped by default.
     */
    private int mPlayStatus = 0;
    private boolean mAdded2Pool = false;
    private boolean mIsLoop = false;
    private String mFile;

    /**
     * setAttribute reparses the source's map and resets the status. setPlayStatus then overwrites
     * that status with the source's exact mask. Events are not copied.
     */
    public void copy(VideoItem videoItem) {
        LogUtil.i(TAG, "copy:" + videoItem);
        setAttribute(videoItem.getAttribute());
        mIsLoop = videoItem.isLoop();
        mAdded2Pool = videoItem.isAdded2Pool();
        setPlayStatus(videoItem.getPlayStatus());
    }

    public Map<String, String> getAttribute() {
        return mAttribute;
    }

    public String getItemTag() {
        return mItemTag;
    }

    public List<InteractionEvent> getEvents() {
        return mEvents;
    }

    /**
     * get event by event name
     * @param eventName event name
     * @return event
     */
    public InteractionEvent getEventByName(String eventName) {
        // Returns the first event whose name matches, or null with an error log when none does.
        for (InteractionEvent event : mEvents) {
            if (TextUtils.equals(eventName, event.getEventName())) {
                return event;
            }
        }
        LogUtil.e(TAG, "getEventByName return null");
        return null;
    }

    /**
     * get event by shot
     * @param shot shot
     * @return event
     */
    public InteractionEvent getEventByShot(String shot){
        // Shots are compared with TextUtils.equals, so a null shot matches the first event whose
        // shot is null.
        for (InteractionEvent event : mEvents) {
            if (TextUtils.equals(shot, event.getShot())) {
                return event;
            }
        }
        LogUtil.e(TAG, "getEventByShot return null");
        return null;
    }

    public float getSpeed() {
        return mSpeed;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getInitBegin() {
        return mInitBegin;
    }

    public int getInitEnd() {
        return mInitEnd;
    }

    public int getLoopBegin() {
        return mLoopBegin;
    }

    public int getLoopEnd() {
        return mLoopEnd;
    }

    public void setBackBegin(int backBegin) {
        mBackBegin = backBegin;
    }

    public int getBackBegin() {
        return mBackBegin;
    }

    public void setBackEnd(int backEnd) {
        mBackEnd = backEnd;
    }

    public int getBackEnd() {
        return mBackEnd;
    }

    public void setExitBegin(int exitBegin) {
        mExitBegin = exitBegin;
    }

    public int getExitBegin() {
        return mExitBegin;
    }

    public void setExitEnd(int exitEnd) {
        mExitEnd = exitEnd;
    }

    public int getExitEnd() {
        return mExitEnd;
    }

    public void setInitPartPlayed() {
        LogUtil.i(TAG, "setInitPartPlayed");
        // Bit 0 (value 1) marks the init phase.
        mPlayStatus |= 1;
    }

    public boolean initPartPlayed() {
        return (mPlayStatus & 1) == 1;
    }

    public void setLoopPartPlayed() {
        LogUtil.i(TAG, "setLoopPartPlayed");
        // Bit 1 (value 2) marks the loop phase.
        mPlayStatus |= (1 << 1);
    }

    public boolean loopPartPlayed() {
        return (mPlayStatus & (1 << 1)) == (1 << 1);
    }

    public void setBackPartPlayed() {
        // Bit 2 (value 4) marks the back phase. setDefault always sets it.
        mPlayStatus |= (1 << 2);
    }

    public boolean backPartPlayed() {
        return (mPlayStatus & (1 << 2)) == (1 << 2);
    }

    public void setExitPartPlayed() {
        // Bit 3 (value 8) marks the exit phase.
        mPlayStatus |= (1 << 3);
    }

    public void setAllPartPlayed() {
        LogUtil.i(TAG, "setAllPartPlayed");
        // 0b1111 is 15, which marks all four phases at once.
        mPlayStatus = 0b1111;
    }

    public void resetAllPart() {
        mPlayStatus = 0;
    }

    public boolean allPartPlayed() {
        // Only the low four bits are tested, so a status of 31 also counts as all played.
        return (mPlayStatus & 0b1111) == 0b1111;
    }

    public int getPlayStatus() {
        return mPlayStatus;
    }

    public void setPlayStatus(int status) {
        LogUtil.i(TAG, "setPlayStatus:" + status);
        mPlayStatus = status;
    }

    public ContinuousType getContinuousType() {
        return mContinuousType;
    }

    private void setContinuousType() {
        // Frame ranges count as joined when they are at most one frame apart. With init ending at
        // 30 and loop starting at 31 the type is INIT_LOOP, and a loop ending at 90 with exit
        // starting at 91 upgrades it to INIT_LOOP_EXIT. If only the exit joins, the type is
        // LOOP_EXIT, and if neither joins it is NONE. Every path assigns a value, so nothing is
        // left over from an earlier call.
        if (Math.abs(mLoopBegin - mInitEnd) <= 1) {
            mContinuousType = ContinuousType.INIT_LOOP;
        }
        if (Math.abs(mExitBegin - mLoopEnd) <= 1 && mContinuousType == ContinuousType.INIT_LOOP) {
            mContinuousType = ContinuousType.INIT_LOOP_EXIT;
        } else if (Math.abs(mExitBegin - mLoopEnd) <= 1) {
            mContinuousType = ContinuousType.LOOP_EXIT;
        } else if (Math.abs(mLoopBegin - mInitEnd) > 1) {
            mContinuousType = ContinuousType.NONE;
        }
    }

    /**
     * The order matters, because the exit bounds fall back to mLoopEnd only after mLoopEnd has its
     * own default. Given only init 0..30, loop and exit both become 30..30. That sets bits 1, 3
     * and 2 for a status of 14, leaving just the init phase to play.
     */
    private void setDefault() {
        resetAllPart();
        mLoopBegin = mLoopBegin < 0 ? mInitEnd : mLoopBegin;
        mLoopEnd = mLoopEnd < 0 ? mInitEnd : mLoopEnd;
        mExitBegin = mExitBegin < 0 ? mLoopEnd : mExitBegin;
        mExitEnd = mExitEnd < 0 ? mLoopEnd : mExitEnd;
        if (mLoopBegin == mLoopEnd) {
            setLoopPartPlayed();
        }
        if (mExitBegin == mExitEnd) {
            setExitPartPlayed();
        }
        // The back phase is marked played no matter what back bounds were given.
        setBackPartPlayed();
    }

    public boolean initLoopSame() {
        return mInitBegin == mLoopBegin && mInitEnd == mLoopEnd;
    }

    /**
     * set item attribute
     * @param attribute attribute
     */
    public void setAttribute(Map<String, String> attribute) {
        // The steps must run in this order, because classification reads the bounds that
        // setDefault has just filled in.
        mAttribute = attribute;
        extractFromMap(attribute);
        setDefault();
        setContinuousType();
    }

    public void addEvent(InteractionEvent event) {
        mEvents.add(event);
    }

    public String getFile() {
        return mFile;
    }

    public String getEventMode() {
        return mEventMode;
    }

    public void setFile(String file) {
        mFile = file;
    }

    /**
     * Both ends are inclusive, so init begin 0 and exit end 119 give 120 frames.
     */
    public int getFrameCount() {
        return mExitEnd - mInitBegin + 1;
    }

    public void setAdded2Pool(boolean added) {
        mAdded2Pool = added;
    }

    public boolean isAdded2Pool() {
        return mAdded2Pool;
    }

    public void setLoop(boolean isLoop) {
        mIsLoop = isLoop;
    }

    public boolean isLoop() {
        return mIsLoop;
    }

    private void extractFromMap(Map<String, String> attribute) {
        // A null or empty map keeps the current fields, and setAttribute still runs setDefault and
        // the classification on them.
        if (attribute == null || attribute.isEmpty()) {
            return;
        }
        final Set<Map.Entry<String, String>> set = attribute.entrySet();
        String key;
        String value;
        for (Map.Entry<String, String> entry : set) {
            key = entry.getKey();
            value = entry.getValue();
            switch (key) {
                case INIT_BEGIN:
                    // A value that is not a number throws NumberFormatException out of
                    // setAttribute, and keys already processed keep their new values.
                    mInitBegin = Integer.parseInt(value);
                    break;
                case INIT_END:
                    mInitEnd = Integer.parseInt(value);
                    break;
                case LOOP_BEGIN:
                    mLoopBegin = Integer.parseInt(value);
                    break;
                case LOOP_END:
                    mLoopEnd = Integer.parseInt(value);
                    break;
                case BACK_BEGIN:
                    mBackBegin = Integer.parseInt(value);
                    break;
                case BACK_END:
                    mBackEnd = Integer.parseInt(value);
                    break;
                case EXIT_BEGIN:
                    mExitBegin = Integer.parseInt(value);
                    break;
                case EXIT_END:
                    mExitEnd = Integer.parseInt(value);
                    break;
                case ITEM_TAG:
                    mItemTag = value;
                    break;
                case FILE:
                    mFile = value;
                    break;
                case SPEED:
                    mSpeed = Float.parseFloat(value);
                    break;
                case EVENT_MODE:
                    mEventMode = value;
                    break;
                default:
                    LogUtil.w(TAG, "unknown attribute: " + key + " " + value);
                    break;
            }
        }
    }

    /**
     * Frame bounds, tag and events are kept. Since the bounds already have their defaults,
     * setDefault only rebuilds the status bits for empty loop and exit phases and the back phase.
     */
    public void reset() {
        mAdded2Pool = false;
        mIsLoop = false;
        setDefault();
    }

    @Override
    public String toString() {
        return mItemTag + " mIsLoop:" + mIsLoop + " mAdded2Pool:" + mAdded2Pool + " mPlayStatus:"
            + mPlayStatus + " mContinuousType:" + mContinuousType;
    }
}
