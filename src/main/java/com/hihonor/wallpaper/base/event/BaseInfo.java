package com.hihonor.wallpaper.base.event;

/**
 * Base class of event info.
 */
public class BaseInfo {
    /**
     * The name of event.
     */
    private String mEventType = "";

    /**
     * Constructor for BaseInfo.
     *
     * @param type the type is string.
     */
    public BaseInfo(String type) {
        // The constructor always overwrites the "" default, so getEventType returns whatever was
        // passed here, including null.
        mEventType = type;
    }

    /**
     * Get EventType.
     *
     * @return event type.
     */
    public String getEventType() {
        return mEventType;
    }

    /**
     * Set EventType.
     *
     * @param eventType value need set.
     */
    public void setEventType(String eventType) {
        mEventType = eventType;
    }
}
