/*
 * Collects interaction events for usage reporting in two static lists, one for AO camera events
 * and one for touch events. addEventToCache stamps each event with the current time and a count of
 * 1. reportInteractionEventsResult turns each non-empty list into one summary JSON object, sends
 * the array through BigDataReporter, and then empties both lists. Events of any other type are not
 * kept.
 */
package com.hihonor.wallpaper.interaction;

import android.util.Log;

import com.hihonor.wallpaper.interaction.event.AoCameraEvent;
import com.hihonor.wallpaper.interaction.event.InteractionEvent;
import com.hihonor.wallpaper.interaction.event.TouchEvent;
import com.hihonor.wallpaper.utils.BigDataReporter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractionEventsBigDataResult
{
    private static final String TAG = "AoBigData";
    private static final String COUNT = "count";
    private static final String EVENT = "event";
    private static final String EVENT_MODE = "event_mode";
    private static final String EVENT_VALUE = "event_value";
    private static final String TIME_START_MS = "time_start_ms";
    private static final String TIME_END_MS = "time_end_ms";
    /**
     * Entries are appended in arrival order. buildJson relies on this and treats the first entry
     * as the oldest and the last as the newest.
     */
    private static final ArrayList<BigDataInteractionEvent> M_AO_EVENT_LIST = new ArrayList<>();
    private static final ArrayList<BigDataInteractionEvent> M_TOUCH_EVENT_LIST = new ArrayList<>();

    /**
     * One cached event. The fields are written through the setters and read directly by buildJson.
     */
    static class BigDataInteractionEvent {
        private String event;
        private String eventMode;
        private int eventValue;
        private int count;
        private long timeStartMs;
        public void setEvent(String event)
        {
            this.event = event;
        }

        public void setEventMode(String eventMode)
        {
            this.eventMode = eventMode;
        }

        public void setEventValue(int eventValue)
        {
            this.eventValue = eventValue;
        }

        public void setCount(int count)
        {
            this.count = count;
        }

        public void setTimeStartMs(long timeStartMs)
        {
            this.timeStartMs = timeStartMs;
        }

    }
    public static void reportInteractionEventsResult(String wallpaperExtra, String commandExtra, boolean result) {
        // With nothing cached, the method returns without building or reporting anything, and the
        // lists stay as they are.
        if (M_AO_EVENT_LIST.isEmpty() && M_TOUCH_EVENT_LIST.isEmpty()) {
            return;
        }
        JSONArray interactionResult = new JSONArray();
        JSONObject aoJson = buildJson("AO_CAMERA");
        if (aoJson != null) {
            interactionResult.put(aoJson);
        }
        JSONObject touchJson = buildJson("TOUCH");
        if (touchJson != null) {
            interactionResult.put(touchJson);
        }
        if (interactionResult.length() > 0) {
            BigDataReporter.reportOnCommandSucceed(wallpaperExtra,
                    "InteractionWallpaper", commandExtra, result, interactionResult);
        }
        // Both lists are cleared after every attempt, even when every summary failed and nothing
        // was sent, so the next report only covers new events.
        M_AO_EVENT_LIST.clear();
        M_TOUCH_EVENT_LIST.clear();
    }

    public static void addEventToCache(InteractionEvent event) {
        BigDataInteractionEvent bigDataInteractionEvent = new BigDataInteractionEvent();
        bigDataInteractionEvent.setEvent(event.getEventName());
        bigDataInteractionEvent.setEventValue(event.getValue());
        bigDataInteractionEvent.setCount(1);
        bigDataInteractionEvent.setTimeStartMs(System.currentTimeMillis());
        // Only AoCameraEvent provides an event mode, so touch entries keep a null mode. An event
        // of another class is built here but then discarded.
        if (event instanceof AoCameraEvent) {
            bigDataInteractionEvent.setEventMode(((AoCameraEvent) event).getEventMode());
            M_AO_EVENT_LIST.add(bigDataInteractionEvent);
        } else if (event instanceof TouchEvent) {
            M_TOUCH_EVENT_LIST.add(bigDataInteractionEvent);
        }
    }

    /**
     * Summarises a whole list as one object. Mode and value come from the first event, count is
     * the list size, and the start and end times are the first and last timestamps. For example,
     * touch events at 1000, 1500 and 2200 ms give count 3, time_start_ms 1000 and time_end_ms
     * 2200. The method returns null for an unknown name or an empty list.
     */
    private static JSONObject buildJson(String eventName) {
        JSONObject json = new JSONObject();
        ArrayList<BigDataInteractionEvent> eventList = null;
        if ("AO_CAMERA".equals(eventName)) {
            eventList = M_AO_EVENT_LIST;
        }
        if ("TOUCH".equals(eventName)) {
            eventList = M_TOUCH_EVENT_LIST;
        }
        if (eventList == null || eventList.isEmpty()) {
            return null;
        }
        try {
            json.put(EVENT, eventName);
            // For touch summaries the mode is null, and JSONObject.put with a null value leaves
            // the key out.
            json.put(EVENT_MODE, eventList.get(0).eventMode);
            json.put(EVENT_VALUE, eventList.get(0).eventValue);
            json.put(COUNT, eventList.size());
            json.put(TIME_START_MS, eventList.get(0).timeStartMs);
            json.put(TIME_END_MS, eventList.get(eventList.size() - 1).timeStartMs);
            return json;
        } catch (JSONException e) {
            Log.i(TAG, "handlerKeyguardGone touch json exception");
            return null;
        }
    }
}
