package com.hihonor.wallpaper.interaction.event;

import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;

import com.hihonor.wallpaper.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * InteractionEvent
 */
public class InteractionEvent {
    /**
     * State comes from a constructor or a configuration map; fields the map does not name keep the
     * defaults below.
     */
    private static final String TAG = "InteractionEvent";

    /**
     * AO_CAMERA
     */
    public static final String AO_CAMERA = "AO_CAMERA";

    /*
     * event key
     */
    public static final String EVENT = "event";

    /**
     * TOUCH
     */
    public static final String TOUCH = "TOUCH";

    /**
     * EYE_TRACKING
     */
    public static final String EYE_TRACKING = "EYE_TRACKING";

    /**
     * _KEYGUARD_GONE
     */
    public static final String KEYGUARD_GONE = "_KEYGUARD_GONE";

    /**
     * REGISTER
     */
    public static final String REGISTER = "register";

    /**
     * _IDLE
     */
    public static final String IDLE = "_IDLE";

    /*
     * response interval
     */
    public static final String RESPONSE_INTERVAL_MS = "response_interval_ms";

    /**
     * _REAPPLY
     */
    public static final String REAPPLY = "_REAPPLY";

    /**
     * _GOING_TO_SLEEP
     */
    public static final String GOING_TO_SLEEP = "_GOING_TO_SLEEP";

    /**
     * _SETUP
     */
    public static final String SETUP = "_SETUP";

    /**
     * INTERRUPTION_TYPE
     */
    public static final String INTERRUPTION_TYPE = "interruption_type";

    /**
     * AUDIO_STREAM
     */
    public static final String AUDIO_STREAM = "AUDIO_STREAM";

    /*
     * key corresponding to HOLD_TIME_MS defined in configuration file
     */
    private static final String HOLD_TIME_MS = "hold_time_ms";

    /*
     * key corresponding to shot defined in configuration file
     */
    private static final String SHOT = "shot";

    /*
     * key corresponding to strategy defined in configuration file
     */
    private static final String STRATEGY = "strategy";

    /*
     * key defined according to touch requirements in configuration file
     */
    private static final String BEGIN_X = "trigger_on_begin_x";

    private static final String BEGIN_Y = "trigger_on_begin_y";

    private static final String END_X = "trigger_on_end_x";

    private static final String END_Y = "trigger_on_end_y";

    /*
     * key corresponding to VALUE defined in configuration file
     */
    private static final String VALUE = "value";

    /*
     * key corresponding to VIBRATE_MS defined in configuration file
     */
    private static final String VIBRATE_MS = "vibrate_ms";

    /*
     * key corresponding to PRIORITY defined in configuration file
     */
    private static final String PRIORITY = "priority";

    /*
     * event attribute
     */
    private final RectF mValidArea = new RectF(0.0f, 0.0f, 1.0f, 1.0f);

    private String mEventName = "unknown";

    private long mHappenedTimeNs;

    private long mHappenedDurationMs = 0;

    private int mValue = 1;

    private int mVibrateMs;

    private int mHoldTimeMs = 0;

    private String mShot = "unknown";

    private String mStrategy = "unknown";

    private int mInterruptionType = 0;

    /**
     * Integer.MAX_VALUE stays the priority until a constructor or the "priority" key sets one.
     */
    private int mPriority = Integer.MAX_VALUE;

    private PointF mHappenedPoint = new PointF();

    /**
     * Replaced as a whole by addAttribute, not merged.
     */
    private Map<String, String> mAttribute = new HashMap<>();

    /*
     * attributes with keys not handled in extractFromMap
     */
    public Map<String, String> mAttributeExtend = new HashMap<>();

    /**
     * getEventName
     *
     * @return String
     */
    public String getEventName() {
        return mEventName;
    }

    /**
     * setEventName
     *
     * @param eventName String
     */
    public void setEventName(String eventName) {
        mEventName = eventName;
    }

    /**
     * getValue
     *
     * @return int
     */
    public int getValue() {
        return mValue;
    }

    /**
     * setValue
     *
     * @param value int
     */
    public void setValue(int value) {
        mValue = value;
    }

    /**
     * getShot
     *
     * @return String
     */
    public String getShot() {
        return mShot;
    }

    /**
     * setShot
     *
     * @param shot String
     */
    public void setShot(String shot) {
        mShot = shot;
    }

    /**
     * getStrategy
     *
     * @return String
     */
    public String getStrategy() {
        return mStrategy;
    }

    /**
     * setStrategy
     *
     * @param strategy String
     */
    public void setStrategy(String strategy) {
        mStrategy = strategy;
    }

    /**
     * getShotStrategy
     *
     * @return String
     */
    public String getShotStrategy() {
        // Example: shot "a" and strategy "b" give "a-b"; with no configuration the result is
        // "unknown-unknown".
        return mShot + "-" + mStrategy;
    }

    /**
     * getVibrateMs
     *
     * @return int
     */
    public int getVibrateMs() {
        return mVibrateMs;
    }

    /**
     * getValidArea
     *
     * @return RectF
     */
    public RectF getValidArea() {
        return mValidArea;
    }

    /**
     * getHappenedPoint
     *
     * @return PointF
     */
    public PointF getHappenedPoint() {
        return mHappenedPoint;
    }

    /**
     * setHappenedPoint
     *
     * @param point PointF
     */
    public void setHappenedPoint(PointF point) {
        mHappenedPoint = point;
    }

    /**
     * setHoldTimeMs
     *
     * @param msTime int
     */
    public void setHoldTimeMs(int msTime) {
        mHoldTimeMs = msTime;
    }

    /**
     * getHoldTimeMs
     *
     * @return int
     */
    public int getHoldTimeMs() {
        return mHoldTimeMs;
    }

    /**
     * addAttribute
     *
     * @param attribute Map<String, String>
     */
    public void addAttribute(Map<String, String> attribute) {
        // The map is stored as given and then parsed. A later call replaces it, but
        // mAttributeExtend keeps keys from earlier calls.
        mAttribute = attribute;
        extractFromMap(attribute);
    }

    /**
     * getAttribute
     *
     * @return Map<String, String>
     */
    public Map<String, String> getAttribute() {
        return mAttribute;
    }

    /**
     * checkEventChange
     *
     * @param event InteractionEvent
     * @return boolean
     */
    public boolean checkEventChange(InteractionEvent event) {
        // A missing event counts as a change.
        if (event == null) {
            LogUtil.e(TAG, "event is null");
            return true;
        }

        // Only names are compared, so two events with the same name but different values or points
        // count as unchanged.
        return !TextUtils.equals(mEventName, event.getEventName());
    }

    /**
     * setHappenedTime
     *
     * @param timeNs long
     */
    public void setHappenedTime(long timeNs) {
        mHappenedTimeNs = timeNs;
    }

    /**
     * getHappenedTime
     *
     * @return long
     */
    public long getHappenedTime() {
        return mHappenedTimeNs;
    }

    /**
     * setHappenedDuration
     *
     * @param durationMs long
     */
    public void setHappenedDuration(long durationMs) {
        mHappenedDurationMs = durationMs;
    }

    /**
     * getHappenedDuration
     *
     * @return long
     */
    public long getHappenedDuration() {
        return mHappenedDurationMs;
    }

    /**
     * setPriority
     *
     * @param priority int
     */
    public void setPriority(int priority) {
        mPriority = priority;
    }

    /**
     * getPriority
     *
     * @return int
     */
    public int getPriority() {
        return mPriority;
    }

    /**
     * extractFromMap
     *
     * @param eventAttributes Map<String, String>
     */
    public void extractFromMap(Map<String, String> eventAttributes) {
        // A null or empty map leaves every field as it was.
        if (eventAttributes == null || eventAttributes.isEmpty()) {
            LogUtil.e(TAG, "map is null or empty");
            return;
        }

        for (Map.Entry<String, String> entry : eventAttributes.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // Keys are matched exactly. Numeric keys go through Integer.parseInt or
            // Float.parseFloat, which throw NumberFormatException on non-numeric text; keys
            // already handled in this loop stay applied.
            switch (key) {
                case SHOT:
                    mShot = value;
                    break;
                case STRATEGY:
                    mStrategy = value;
                    break;
                case HOLD_TIME_MS:
                    mHoldTimeMs = Integer.parseInt(value);
                    break;
                // Area edges are screen fractions, defaulting to the whole screen (0,0)-(1,1).
                // Each key replaces one edge only, so a map with just trigger_on_begin_x=0.5 keeps
                // the right half.
                case BEGIN_X:
                    mValidArea.left = Float.parseFloat(value);
                    break;
                case BEGIN_Y:
                    mValidArea.top = Float.parseFloat(value);
                    break;
                case END_X:
                    mValidArea.right = Float.parseFloat(value);
                    break;
                case END_Y:
                    mValidArea.bottom = Float.parseFloat(value);
                    break;
                case VALUE:
                   mValue = Integer.parseInt(value);
                   break;
                case PRIORITY:
                    mPriority = Integer.parseInt(value);
                    break;
                case VIBRATE_MS:
                    mVibrateMs = Integer.parseInt(value);
                    break;
                // The "event" key can rename the event, overriding the name set by a subclass
                // constructor.
                case EVENT:
                    mEventName = value;
                    break;
                // Unknown keys are kept rather than dropped; a later value for the same key
                // overwrites the earlier one.
                default:
                    LogUtil.i(TAG, "extend key:" + key + " value:" + value);
                    mAttributeExtend.put(key, value);
                    break;
            }
        }
    }

    @Override
    public String toString() {
        return mEventName + " shot:" + mShot + " strategy:" + mStrategy + " priority:" + mPriority
                + " holdTime:" + mHoldTimeMs + " area:" + mValidArea + " mHappenedPoint:"
                + mHappenedPoint + " happenDuration:" + mHappenedDurationMs + " value:" + mValue;
    }

    /**
     * reset
     */
    public void reset() {
    }
}
