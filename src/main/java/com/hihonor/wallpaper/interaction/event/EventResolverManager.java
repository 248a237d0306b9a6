/*
 * Keeps a registry of event resolvers keyed by their resolver names and connects each one to a
 * single outward listener. Adding a resolver gives it a forwarding listener and starts its
 * capability query on the thread pool. registerAllEvent and unregisterAllEvent then act on every
 * registered resolver. Lookups map an InteractionEvent to its resolver by event name, so hold-time
 * resets reach the right resolver.
 */
package com.hihonor.wallpaper.interaction.event;

import android.text.TextUtils;

import com.hihonor.wallpaper.utils.LogUtil;
import com.hihonor.wallpaper.utils.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventResolverManager {
    private static final String TAG = "EventResolverManager";

    private final List<EventResolver> mResolverList = new ArrayList<>();

    /**
     * Gets one entry for each resolver that is added, and is cleared together with mResolverList.
     */
    private final List<EventResolver.Listener> mResolverListenerList = new ArrayList<>();

    private Listener mListener;

    private Map<String, Set<Integer>> mHoldTimes;

    /**
     * A resolver whose name matches one already held is ignored and logged, so each name appears
     * only once.
     */
    public synchronized void addResolver(EventResolver eventResolver) {
        /*
         * filter duplicate eventResolver
         */
        for (EventResolver er : mResolverList) {
            if (TextUtils.equals(er.getEventResolverName(), eventResolver.getEventResolverName())) {
                LogUtil.w(TAG, er.getEventResolverName() + " already exist, return!");
                return;
            }
        }

        // The listener is set before the capability query starts, so a result reported by
        // queryCapabilities already has a forwarding path.
        final EventResolver.Listener listener = createListener();
        eventResolver.setListener(listener);
        ThreadPoolUtil.submit(eventResolver::queryCapabilities);

        mResolverList.add(eventResolver);
        mResolverListenerList.add(listener);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void registerAllEvent() {
        LogUtil.i(TAG, "registerAllEvent start");
        // Registration runs on a worker thread. It takes the manager's lock so the list cannot
        // change while resolvers are being registered.
        ThreadPoolUtil.submit(() -> {
            synchronized (EventResolverManager.this) {
                for (EventResolver er : mResolverList) {
                    er.register();
                }
            }
        });
    }

    public synchronized void unregisterAllEvent() {
        for (EventResolver er : mResolverList) {
            er.unRegister();
        }
        /*
         * if unregister all resolver, need to remove all
         */
        mResolverList.clear();
        mResolverListenerList.clear();
    }

    public EventResolver getResolverByName(String eventName) {
        for (EventResolver er : mResolverList) {
            if (TextUtils.equals(eventName, er.getEventResolverName())) {
                return er;
            }
        }
        LogUtil.e(TAG, "no resolver match " + eventName);
        return null;
    }

    /**
     * Only TOUCH and AO_CAMERA map to a resolver name. For any other name the lookup runs with
     * null and normally logs an error and returns null.
     */
    public EventResolver getResolverByEvent(InteractionEvent event) {
        String eventName = event.getEventName();
        String resolverName = null;
        switch (eventName) {
            case InteractionEvent.TOUCH:
                resolverName = "TouchEventResolver";
                break;
            case InteractionEvent.AO_CAMERA:
                resolverName = "AoCameraEventResolver";
                break;
            default:
                LogUtil.w(TAG, "getResolverByEvent match failed, eventName:" + eventName);
                break;
        }
        return getResolverByName(resolverName);
    }

    /**
     * Events without a matching resolver are logged and skipped, not treated as an error.
     */
    public void resetResolverHoldTime(InteractionEvent event) {
        EventResolver eventResolver = getResolverByEvent(event);
        if (eventResolver == null) {
            LogUtil.w(TAG, "resetResolverHoldTime resolver is null");
            return;
        }
        eventResolver.resetHoldTime();
    }

    /**
     * The returned listener reads mListener on each call, not when it is created. A listener set
     * after addResolver still receives events, and calls made while none is set are dropped.
     */
    private EventResolver.Listener createListener() {
        /*
         * Listener to observe eventResolver changed
         */
        return new EventResolver.Listener() {
            @Override
            public void onEvent(InteractionEvent interactionEvent) {
                if (mListener != null) {
                    mListener.onEvent(interactionEvent);
                }
            }

            @Override
            public void onResult(String queryResult) {
                if (mListener != null) {
                    mListener.onResult(queryResult);
                }
            }
        };
    }

    public interface Listener {
        void onEvent(InteractionEvent event);

        void onResult(String queryResult);
    }
}
