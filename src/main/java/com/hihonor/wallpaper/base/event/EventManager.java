/*
 * Keeps at most one Event per EventType, each wired to its own listener that forwards reports to a
 * single Callback. registerEvent builds the Event through getEvent and stores it, with its
 * listener, in two parallel lists guarded by the mEventsList lock. query and start then run every
 * stored Event on the thread pool, and unregistering or destroy tears them down. A Callback set
 * with registerListener receives every BaseInfo from every Event; with none set, infos are only
 * logged.
 */
package com.hihonor.wallpaper.base.event;

import android.content.Context;

import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Event manager.
 */
public class EventManager {
    private static final String TAG = "EventManager";
    private static final int INVALID_INDEX = -1;

    private final Context mContext;
    /**
     * Kept in step with mEventListenersList. Every add or remove touches both lists under the
     * mEventsList lock.
     */
    private final List<Event> mEventsList = new ArrayList<>();
    private final List<Event.EventListener> mEventListenersList = new ArrayList<>();

    /**
     * Only one callback is held. registerListener replaces any earlier one, and unRegisterListener
     * drops it.
     */
    private Callback mCallback;

    /**
     * Constructor function.
     *
     * @param context Context.
     */
    public EventManager(Context context) {
        mContext = context;
    }

    /**
     * Register event.
     *
     * @param eventType EventType.
     */
    public void registerEvent(EventType eventType) {
        LogUtil.i(TAG, "registerEvent.");
        // Duplicates are checked by type, so a second registerEvent(WEATHER) keeps the first Event
        // and creates nothing.
        for (Event event : mEventsList) {
            if (event.getEventType() == eventType) {
                LogUtil.i(
                        TAG, "The current eventType has already been registered and will not be re-registered.");
                return;
            }
        }

        // getEvent returns null only through its default branch, and then nothing is registered.
        Event event = getEvent(eventType);
        if (event != null) {
            registerEvent(event);
        }
    }

    private void registerEvent(Event event) {
        // The listener is attached before the event enters the list. Since query and start iterate
        // under the same lock, they never reach an event without one.
        Event.EventListener listener = createListener();
        event.setListener(listener);
        synchronized (mEventsList) {
            mEventsList.add(event);
            mEventListenersList.add(listener);
        }
    }

    /**
     * Unregister event.
     *
     * @param eventType EventType.
     */
    public void unRegisterEvent(EventType eventType) {
        LogUtil.i(TAG, "unRegisterEvent.");
        // Matches are copied out first, because removing from mEventsList while iterating it would
        // throw ConcurrentModificationException.
        List<Event> events = new ArrayList<>();
        for (Event event : mEventsList) {
            if (event.getEventType() == eventType) {
                events.add(event);
            }
        }
        for (Event event : events) {
            unRegisterEvent(event);
        }
    }

    private void unRegisterEvent(Event event) {
        synchronized (mEventsList) {
            int index = mEventsList.indexOf(event);
            if (index != INVALID_INDEX) {
                Event.EventListener listener = event.getListener();
                int listenerIndex = mEventListenersList.indexOf(listener);
                // The event is destroyed and removed only when both it and its listener are found,
                // which keeps the two lists aligned.
                if (listenerIndex != INVALID_INDEX) {
                    event.destroy();
                    mEventsList.remove(index);
                    mEventListenersList.remove(listenerIndex);
                }
            }
        }
    }

    /** UnRegister All Event */
    public void unRegisterAllEvent() {
        LogUtil.i(TAG, "unRegisterAllEvent.");
        synchronized (mEventsList) {
            for (Event event : mEventsList) {
                // Each event gets its destroy call before the lists are cleared.
                event.destroy();
            }
            mEventsList.clear();
            mEventListenersList.clear();
        }
    }

    /**
     * Register listener.
     *
     * @param callback Callback.
     */
    public void registerListener(Callback callback) {
        LogUtil.i(TAG, "registerListener.");
        mCallback = callback;
    }

    /** UnRegister Listener */
    public void unRegisterListener() {
        LogUtil.i(TAG, "unRegisterListener.");
        mCallback = null;
    }

    /** Destroy all event and listener. */
    public void destroy() {
        LogUtil.i(TAG, "destroy.");
        unRegisterAllEvent();
        unRegisterListener();
    }

    /** Query all events. */
    public void query() {
        LogUtil.i(TAG, "query.");
        // Returns at once. The queries run later on a pool thread and hold the lock for the whole
        // loop, so register and unregister calls wait until every query() returns.
        ThreadPoolUtil.submit(
                () -> {
                    synchronized (mEventsList) {
                        for (Event event : mEventsList) {
                            if (event != null) {
                                event.query();
                            }
                        }
                    }
                });
    }

    /** Start all events. */
    public void start() {
        LogUtil.i(TAG, "start.");
        // Same pattern as query(), calling start() on each stored event.
        ThreadPoolUtil.submit(
                () -> {
                    synchronized (mEventsList) {
                        for (Event event : mEventsList) {
                            if (event != null) {
                                event.start();
                            }
                        }
                    }
                });
    }

    private Event.EventListener createListener() {
        return new Event
                .EventListener() {
            @Override
            public void onEvent(BaseInfo info) {
                // info.toString() runs before the callback check, so info must be non-null even
                // when no callback is set. mCallback is read at delivery time, so later
                // registerListener calls take effect.
                LogUtil.i(TAG, "onEvent:" + info.toString());
                if (mCallback != null) {
                    mCallback.onEvent(info);
                }
            }
        };
    }

    private Event getEvent(EventType eventType) {
        // Builds a new Event on each call. The switch has a case for all six EventType values.
        switch (eventType) {
            case WEATHER:
                return new WeatherEventImpl(mContext);
            case MOTION:
                return new MotionEventImpl(mContext);
            case LOCATION:
                return new LocationEventImpl(mContext);
            case MUSIC:
                return new MusicStateEventImpl(mContext);
            case ANNIVERSARY:
                return new AnniversaryEventImpl(mContext);
            case YOYO:
                return new YoYoEventImpl(mContext);
            default:
                return null;
        }
    }

    /** Register callback. */
    public interface Callback {
        /**
         * called on event.
         *
         * @param info BaseInfo.
         */
        void onEvent(BaseInfo info);
    }

    /** Event Type. */
    public enum EventType {
        /** Weather*/
        WEATHER,
        /** Motion*/
        MOTION,
        /** Location*/
        LOCATION,
        /** Music*/
        MUSIC,
        /** Anniversary*/
        ANNIVERSARY,
        /** YoYo*/
        YOYO,
    }
}
