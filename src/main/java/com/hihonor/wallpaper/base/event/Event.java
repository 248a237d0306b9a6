package com.hihonor.wallpaper.base.event;

/**
 * Interface for starting query event.
 * <ul><li>start query.</li>
 * <li>stop query and release resource.</li>
 * <li>add listener.</li></ul>
 */
public interface Event {

    /**
     * Callback for the event.
     */
    interface EventListener {

        /**
         * Report event info.
         *
         * @param result baseInfo
         */
        void onEvent(BaseInfo result);
    }

    /**
     * Add listener.
     *
     * @param listener listener.
     */
    void setListener(EventListener listener);

    /**
     * Get event type.
     *
     * @return event type.
     */
    EventManager.EventType getEventType();

    /**
     * Get EventListener.
     *
     * @return EventListener.
     */
    EventListener getListener();

    /**
     * Start monitoring.
     */
    void start();

    /**
     * Query data now.
     */
    void query();

    /**
     * Release resources.
     */
    void destroy();
}
