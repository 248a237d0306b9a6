/*
 * Stand-in for the device SDK's com.hihonor.android.app.HiViewEx, the device's event reporting
 * service: a report is written to the log.
 */
package com.hihonor.android.app;

import android.content.Context;
import android.util.Log;

public final class HiViewEx {
    private static final String TAG = "HiViewEx";

    private HiViewEx() {
    }

    public static HiEventEx byJson(int eventId, String json) {
        return new HiEventEx(eventId, json);
    }

    /**
     * In this stub, report only writes the event to the log, and nothing reaches the device's
     * event service.
     */
    public static void report(HiEventEx event) {
        Log.i(TAG, "report " + event.eventId + " from " + event.packageName + ": " + event.json);
    }

    public static final class HiEventEx {
        private final int eventId;
        private final String json;
        private String packageName;

        private HiEventEx(int eventId, String json) {
            this.eventId = eventId;
            this.json = json;
        }

        public HiEventEx putAppInfo(Context context) {
            packageName = context.getPackageName();
            return this;
        }
    }
}
