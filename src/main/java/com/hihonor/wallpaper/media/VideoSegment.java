/*
 * Groups the VideoItems that make up one wallpaper video segment, together with its path, alias,
 * file, screen id, clip pool capacity and clip transition time. Items are appended through
 * addVideoItem, which numbers each by its position. Lookups scan the list in order by tag or by a
 * triggered InteractionEvent. getVideoItemsByEvent resets every item before matching it.
 * isEventMatch accepts a configured event only when the name, value, touch area, camera event mode
 * and hold duration all match.
 */
package com.hihonor.wallpaper.media;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.hihonor.wallpaper.interaction.event.AoCameraEvent;
import com.hihonor.wallpaper.interaction.event.InteractionEvent;
import com.hihonor.wallpaper.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoSegment {
    private static final String TAG = "VideoSegment";

    /**
     * Attribute map keys read by extractFromMap. Other keys are ignored without a log.
     */
    private static final String ALIAS = "alias";
    private static final String PATH = "path";
    private static final String FILE = "file";

    private String mAlias;
    private String mPath;
    private String mFile;
    private Map<String, String> mAttribute;
    private int mScreenId;
    /**
     * The pool capacity defaults to 1 and the transition to -1 until the setters change them.
     */
    private int mClipPoolCapacity = 1;
    private int mClipTransitionMs = -1;
    private List<VideoItem> mItems = new ArrayList<>();

    public VideoSegment() {
    }

    /**
     * The given list is adopted as is, so items already in it keep their existing indexes and
     * later addVideoItem calls append to it.
     */
    public VideoSegment(String path, int screenId, String alias, List<VideoItem> list) {
        mPath = path;
        mScreenId = screenId;
        mAlias = alias;
        mItems = list;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getPath() {
        return mPath;
    }

    public String getFile() {
        return mFile;
    }

    public int getScreenId() {
        return mScreenId;
    }

    public void setClipPoolCapacity(int clipPoolCapacity) {
        mClipPoolCapacity = clipPoolCapacity;
    }

    public int getClipPoolCapacity() {
        return mClipPoolCapacity;
    }

    public void setClipTransitionMs(int clipTransitionMs) {
        mClipTransitionMs = clipTransitionMs;
    }

    public int getClipTransitionMs() {
        return mClipTransitionMs;
    }

    public List<VideoItem> getItems() {
        return mItems;
    }

    public void setPath(String path) {
        mPath = path;
    }

    /**
     * Only alias, path and file are overwritten, and only when the map contains them. A null or
     * empty map changes nothing.
     */
    public void setAttribute(Map<String, String> attribute) {
        mAttribute = attribute;
        extractFromMap(attribute);
    }

    public Map<String, String> getAttribute() {
        return mAttribute;
    }

    public void setScreenId(int id) {
        mScreenId = id;
    }

    public void addVideoItem(VideoItem item) {
        // The index is the size before insertion, so items added only through this method are
        // numbered 0, 1, 2 and so on.
        item.setIndex(mItems.size());
        mItems.add(item);
    }

    public VideoItem getLastVideoItem() {
        // Returns null with an error log when the segment has no items.
        if (mItems.isEmpty()) {
            LogUtil.e(TAG, "mItems is empty");
            return null;
        }
        return mItems.get(mItems.size() - 1);
    }

    /**
     * get videoItem by item tag
     * @param tag item tag
     * @return videoItem
     */
    public VideoItem getVideoItemByTag(String tag) {
        for (VideoItem item : mItems) {
            // TextUtils.equals treats two nulls as equal, so a null tag returns the first item
            // that has no tag.
            if (TextUtils.equals(tag, item.getItemTag())) {
                return item;
            }
        }
        LogUtil.e(TAG, "getVideoItem return null");
        return null;
    }

    /**
     * get videoItems by event
     * @param triggeredEvent        triggeredEvent
     * @return matching videoItems
     */
    public List<VideoItem> getVideoItemsByEvent(InteractionEvent triggeredEvent) {
        final List<VideoItem> result = new ArrayList<>();
        for (VideoItem item : mItems) {
            // Every item is reset, matched or not, so the whole segment's pool, loop and play
            // state is cleared on each lookup.
            item.reset();
            for (InteractionEvent sEvent : item.getEvents()) {
                if (isEventMatch(triggeredEvent, sEvent)) {
                    result.add(item);
                    // The break adds an item at most once, even when several of its events match.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The checks run in a fixed order, and the first mismatch logs and returns false.
     */
    private boolean isEventMatch(InteractionEvent triggeredEvent, InteractionEvent item) {
        final String eventName = triggeredEvent.getEventName();
        final String itemEventName = item.getEventName();
        if (!TextUtils.equals(eventName, itemEventName)) {
            LogUtil.i(TAG, "name:" + eventName + " " + itemEventName + " not match");
            return false;
        }
        final int itemValue = item.getValue();
        final int value = triggeredEvent.getValue();
        if (itemValue != value) {
            LogUtil.i(TAG, "value:" + itemValue + " " + value + " doesn't match");
            return false;
        }
        final RectF itemArea = item.getValidArea();
        final PointF area = triggeredEvent.getHappenedPoint();
        // RectF.contains is true for left <= x < right and top <= y < bottom, and false for an
        // empty rectangle.
        if(!itemArea.contains(area.x, area.y)) {
            LogUtil.i(TAG, "area:" + itemArea + " doesn't contain " + area);
            return false;
        }
        // Event modes are compared only when both events are AoCameraEvent. For any other pair
        // this check is skipped.
        if(item instanceof AoCameraEvent && triggeredEvent instanceof AoCameraEvent) {
            // check eventMode
            final String eventMode = ((AoCameraEvent)triggeredEvent).getEventMode();
            final String itemEventMode = ((AoCameraEvent)item).getEventMode();
            if (!TextUtils.equals(eventMode, itemEventMode)) {
                LogUtil.i(TAG, "mode:" + eventMode + " " + itemEventMode + "doesn't match");
                return false;
            }
        }
        final long duration = triggeredEvent.getHappenedDuration();
        final long itemDuration = item.getHoldTimeMs();
        // The durations must be exactly equal. A 500 ms hold does not match a configured 501 ms.
        if (duration != itemDuration) {
            LogUtil.i(TAG, "duration:" + duration + " " + itemDuration + " doesn't match");
            return false;
        }
        return true;
    }

    /**
     * get all events in this Segment
     * @return all events
     */
    public List<InteractionEvent>  getAllEvents() {
        // Events are listed in item order, and an event shared by two items appears twice.
        final List<InteractionEvent> result = new ArrayList<>();
        for (VideoItem item : mItems) {
            result.addAll(item.getEvents());
        }
        return result;
    }

    private void extractFromMap(Map<String, String> attribute) {
        if (attribute == null || attribute.isEmpty()) {
            return;
        }
        final Set<Map.Entry<String, String>> set = attribute.entrySet();
        for (Map.Entry<String, String> entry : set) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            switch (key) {
                case ALIAS:
                    mAlias = value;
                    break;
                case PATH:
                    mPath = value;
                    break;
                case FILE:
                    mFile = value;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String toString() {
        // Delegates to Object.toString, which gives the class name and hash code rather than
        // segment fields.
        return super.toString();
    }
}
