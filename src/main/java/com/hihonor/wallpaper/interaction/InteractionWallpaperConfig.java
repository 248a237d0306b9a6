/*
 * Holds one parsed interaction wallpaper configuration: event maps, event attribute maps,
 * suspend-event maps and an ordered list of video segments. It also holds a theme title, read from
 * XML when the object is built. Lookups scan these lists in order and match on the "event" key or
 * on a segment's file. initConfig walks every event of every segment to fill two static maps, hold
 * times and priority per event name, which the static getters serve. Those maps are shared by all
 * instances and reflect the last initConfig call. Values such as transition time, pool capacity
 * and item indexes come from the first segment only.
 */
package com.hihonor.wallpaper.interaction;

import android.text.TextUtils;

import com.hihonor.wallpaper.interaction.event.InteractionEvent;
import com.hihonor.wallpaper.media.VideoItem;
import com.hihonor.wallpaper.media.VideoSegment;
import com.hihonor.wallpaper.utils.ConfigParserUtils;
import com.hihonor.wallpaper.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class InteractionWallpaperConfig
{
    private static final String TAG = "InteractionWallpaperConfig";

    private int mVersion;

    private boolean mSupportDarkMode;

    /**
     * For version 1 these maps are the registered events. Other versions derive them from
     * mEventAttribute instead.
     */
    private List<Map<String, String>> mInteractionEvents;

    private List<Map<String, String>> mEventAttribute;

    private List<Map<String, String>> mSupportSuspendEvents;

    /**
     * Static and rebuilt by whichever instance last ran initConfig. The TreeSet keeps each name's
     * hold times sorted ascending and free of duplicates.
     */
    private static Map<String, Set<Integer>> mHoldTimeMap = new HashMap<>();

    /**
     * Holds one priority per event name. When several events share a name, the last one visited in
     * initConfig wins.
     */
    private static Map<String, Integer> mPriorityMap = new HashMap<>();

    private String mCurrentThemeTitle;

    private List<VideoSegment> mVideoSegments;

    public InteractionWallpaperConfig()
    {
        mVersion = 1;
        mSupportDarkMode = false;
        mInteractionEvents = new ArrayList<>();
        mEventAttribute = new ArrayList<>();
        mSupportSuspendEvents = new ArrayList<>();
        mVideoSegments = new ArrayList<>();
        // The title is read once here; setCurrentThemeTitle can overwrite it later.
        mCurrentThemeTitle = ConfigParserUtils.readThemeTitleFromXml();
    }

    /**
     * This stores the caller's list itself, so later addInteractionEvents calls add to that same
     * list.
     */
    public void setInteractionEvents(List<Map<String, String>> events)
    {
        mInteractionEvents = events;
    }

    public void addInteractionEvents(Map<String, String> event)
    {
        mInteractionEvents.add(event);
    }

    public void addEventAttribute(Map<String, String> eventsAttribute) {
        mEventAttribute.add(eventsAttribute);
    }

    public void setSupportSuspendEvents(List<Map<String, String>> events)
    {
        mSupportSuspendEvents = events;
    }

    public void addSupportSuspendEvents(Map<String, String> event)
    {
        mSupportSuspendEvents.add(event);
    }

    public void setVideoSegments(List<VideoSegment> segments)
    {
        mVideoSegments = segments;
    }

    public List<Map<String, String>> getInteractionEvents()
    {
        // Version 1 returns the live list, so a caller that changes it changes this config.
        if (mVersion == 1) {
            return mInteractionEvents;
        }
        // Later versions register the event attributes flagged with register="true"
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> eventAttribute : mEventAttribute) {
            // An attribute counts as registered only when its "register" value is exactly "true".
            // The result is a new list on each call.
            if (eventAttribute.containsKey("register") &&
                    TextUtils.equals(eventAttribute.get("register"), "true")) {
                result.add(eventAttribute);
            }
        }
        return result;
    }

    public List<Map<String, String>> getEventAttribute() {
        return mEventAttribute;
    }

    public Map<String, String> getEventAttributeByEvent(InteractionEvent event) {
        if (event == null) {
            LogUtil.e(TAG, "getEventAttributeByEvent event null");
            return null;
        }
        // If several attribute maps share an event name, the first one in list order is returned.
        for (Map<String, String> eventAttribute : mEventAttribute) {
            if (TextUtils.equals(event.getEventName(), eventAttribute.get("event"))) {
                return eventAttribute;
            }
        }
        return null;
    }

    public Map<String, String> getEventAttributeByEventName(String eventName) {
        if (eventName == null) {
            LogUtil.e(TAG, "getEventAttributeByEventName name null");
            return null;
        }
        for (Map<String, String> eventAttribute : mEventAttribute) {
            if (TextUtils.equals(eventName, eventAttribute.get("event"))) {
                return eventAttribute;
            }
        }
        return null;
    }

    /**
     * Returns 0 when the event has no attribute map or the map has no "interruption_type". A
     * non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    public int getInterruptionTypeByEvent(InteractionEvent event) {
        Map<String, String> eventAttributeMap = getEventAttributeByEvent(event);
        if (eventAttributeMap == null) {
            LogUtil.e(TAG, "getInterruptionTypeByEvent map null of event:" + event);
            return 0;
        }
        if (!eventAttributeMap.containsKey(
                "interruption_type")) {
            LogUtil.w(TAG, "getInterruptionTypeByEvent map not " +
                    "contain type of event:" + event);
            return 0;
        }
        return Integer.parseInt(eventAttributeMap.get("interruption_type"));
    }

    public Map<String, String> getInteractionEvent(String name) {
        // This searches mInteractionEvents whatever the version, unlike getInteractionEvents.
        for (Map<String, String> event : mInteractionEvents) {
            if (TextUtils.equals(name, event.get("event"))) {
                return event;
            }
        }
        LogUtil.e(TAG, "getInteractionEvent return null");
        return null;
    }

    public Map<String, String> getSupportSuspendEvent(String name)
    {
        for (Map<String, String> event : mSupportSuspendEvents) {
            if (TextUtils.equals(name, event.get("event"))) {
                return event;
            }
        }
        LogUtil.e(TAG, "getSupportSuspendEvent return null");
        return null;
    }

    public List<Map<String, String>> getSupportSuspendEvents()
    {
        return mSupportSuspendEvents;
    }

    public List<VideoSegment> getVideoSegments()
    {
        return mVideoSegments;
    }

    public VideoSegment getVideoSegment(String name)
    {
        // Segments are matched by their file name, and the first match wins.
        for (VideoSegment segment : mVideoSegments) {
            if (TextUtils.equals(segment.getFile(), name)) {
                return segment;
            }
        }
        return null;
    }

    public VideoSegment getLastVideoSegment()
    {
        if (mVideoSegments.isEmpty()) {
            LogUtil.e(TAG, "getLastVideoSegment return null");
            return null;
        }
        return mVideoSegments.get(mVideoSegments.size() - 1);
    }

    public int getTransitionMs()
    {
        // Transition time and clip pool capacity come from the first segment only. Both methods
        // return 0 when there are no segments.
        if (mVideoSegments.isEmpty()) {
            LogUtil.e(TAG, "getTransitionMs return null");
            return 0;
        }
        return mVideoSegments.get(0).getClipTransitionMs();
    }

    public int getClipPoolCapacity()
    {
        if (mVideoSegments.isEmpty()) {
            LogUtil.e(TAG, "getTransitionMs return null");
            return 0;
        }
        return mVideoSegments.get(0).getClipPoolCapacity();
    }

    public void addVideoSegment(VideoSegment segment)
    {
        mVideoSegments.add(segment);
    }

    public void reset()
    {

    }

    public void setSupportDarkMode(boolean support)
    {
        mSupportDarkMode = support;
    }

    public boolean isSupportDarkMode()
    {
        return mSupportDarkMode;
    }

    public void setVersion(int version)
    {
        mVersion = version;
    }

    public int getVersion()
    {
        return mVersion;
    }

    public List<VideoItem> getItemsByEvent(InteractionEvent event)
    {
        List<VideoItem> items = new ArrayList<>();
        // Collects matching items from all segments, in segment order.
        for (VideoSegment segment : mVideoSegments) {
            items.addAll(segment.getVideoItemsByEvent(event));
        }
        return items;
    }

    public int getIndexOfItem(VideoItem item)
    {
        if (item == null) {
            LogUtil.w(TAG, "getIndexOfItem item is null");
            return -1;
        }

        // The index refers to the first segment's item list, matched by item tag, so it pairs with
        // getItemByIndex. At least one segment must exist, because get(0) throws on an empty list.
        List<VideoItem> items = mVideoSegments.get(0).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(item.getItemTag(), items.get(i).getItemTag())) {
                return i;
            }
        }
        LogUtil.w(TAG, "getIndexOfItem item index not found");
        return -1;
    }

    public VideoItem getItemByIndex(int index)
    {
        List<VideoItem> items = mVideoSegments.get(0).getItems();
        // An index outside 0..size-1 gives null, which includes the -1 that getIndexOfItem returns
        // when it finds nothing.
        if (index < 0 || index >= items.size()) {
            LogUtil.w(TAG, "getItemByIndex index is invalid:" + index);
            return null;
        }
        return items.get(index);
    }

    public static Set<Integer> getHoldTimeOfEvent(String eventName)
    {
        // Returns null for an unknown name or before any initConfig call.
        return mHoldTimeMap.get(eventName);
    }

    public static int getPriorityOfEvent(String eventName)
    {
        Integer result = mPriorityMap.get(eventName);
        // An unknown name gets Integer.MAX_VALUE instead of null.
        if (result == null) {
            LogUtil.e(TAG, "getPriorityOfEvent result is null of " + eventName);
            return Integer.MAX_VALUE;
        }
        return result;
    }

    public void setCurrentThemeTitle(String title)
    {
        mCurrentThemeTitle = title;
    }

    public String getCurrentThemeTitle()
    {
        return mCurrentThemeTitle;
    }

    /**
     * Rebuilds both static maps from every event in every segment. For example, two events named
     * "TOUCH" with hold times 500 and 200 and priorities 3 and 1, visited in that order, give the
     * hold-time set {200, 500} and priority 1.
     */
    public void initConfig() {
        List<InteractionEvent> list = new ArrayList<>();
        for (VideoSegment segment : mVideoSegments) {
            list.addAll(segment.getAllEvents());
        }
        // The maps are cleared only after the events are gathered, so names from an earlier config
        // do not survive the rebuild.
        mHoldTimeMap.clear();
        mPriorityMap.clear();
        for (InteractionEvent event : list) {
            String name = event.getEventName();
            if (!mHoldTimeMap.containsKey(name)) {
                Set<Integer> set = new TreeSet<>();
                set.add(event.getHoldTimeMs());
                mHoldTimeMap.put(name, set);
            } else {
                mHoldTimeMap.get(name).add(event.getHoldTimeMs());
            }
            mPriorityMap.put(name, event.getPriority());
        }
        // These loops only log the rebuilt maps and change nothing.
        for (Map.Entry entry : mPriorityMap.entrySet()) {
            LogUtil.i(TAG, "initConfig mPriority key:" + entry.getKey() + " value:" + entry.getValue());
        }
        for (Map.Entry entry : mHoldTimeMap.entrySet()) {
            LogUtil.i(TAG, "initConfig mHoldTimeMap key:" + entry.getKey() + " value:" + entry.getValue());
        }
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
