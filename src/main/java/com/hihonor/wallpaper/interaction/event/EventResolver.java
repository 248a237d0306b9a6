package com.hihonor.wallpaper.interaction.event;

import java.util.Map;
import java.util.Set;

/**
 * EventResolver used to send InteractionEvent to upper application.
 */
public interface EventResolver {

    /**
     * Names a resolver can be looked up by. AO_CAMERA_EVENT_RESOLVER matches the name
     * AoCameraEventResolver returns.
     */
    String TOUCH_EVENT_RESOLVER = "TouchEventResolver";

    String AO_CAMERA_EVENT_RESOLVER = "AoCameraEventResolver";

    /**
     * init listener.
     *
     * @param listener to report event
     */
    void setListener(Listener listener);

    /**
     * get listener from event resolver.
     *
     * @return listener
     */
    Listener getListener();

    /**
     * This method is used to register event listeners.
     */
    default void register() {

    }

    /**
     * cancel the listener to event.
     */
    default void unRegister() {

    }

    /**
     * query capability of event.
     */
    default void queryCapabilities() {

    }

    /**
     * event resolver name.
     */
    String getEventResolverName();

    /**
     * init event attributes.
     *
     * @param attributes event attributes
     */
    default void addAttribute(Map<String, String> attributes) {
    }

    /**
     * get event attributes.
     */
    default Map<String, String> getAttribute() {
        // Returns null by default, so callers must handle a resolver without attributes. The
        // lifecycle defaults above are no-ops, so resolvers only override what they support.
        return null;
    }

    /**
     * add event hold times.
     */
    default void addHoldTime(Set<Integer> holdTimes) {
    }

    /**
     * reset event HoldTime.
     */
    default void resetHoldTime() {
    }

    /**
     * This method is called when the surface is changed.
     */
    default void onSurfaceChanged() {

    }

    /**
     * Listener for event send.
     */
    interface Listener {

        /**
         * callback for event be triggered.
         *
         * @param event event triggered
         */
        void onEvent(InteractionEvent event);

        /**
         * callback for event result.
         *
         * @param result event result
         */
        void onResult(String result);
    }
}
