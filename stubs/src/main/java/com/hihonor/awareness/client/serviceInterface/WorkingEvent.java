/*
 * Stand-in for the device SDK's awareness WorkingEvent: the result of a request, by the key and
 * type of what it named, the request's operation, and a code (SUCCESS or an error).
 */
package com.hihonor.awareness.client.serviceInterface;

public class WorkingEvent {
    public static final int SUCCESS = 10000;

    private final String mKey;

    private final String mType;

    private final String mEvent;

    private final int mCode;

    public WorkingEvent(String key, String type, String event, int code) {
        mKey = key;
        mType = type;
        mEvent = event;
        mCode = code;
    }

    public String getKey() {
        return mKey;
    }

    public String getType() {
        return mType;
    }

    public String getEvent() {
        return mEvent;
    }

    public int getCode() {
        return mCode;
    }
}
