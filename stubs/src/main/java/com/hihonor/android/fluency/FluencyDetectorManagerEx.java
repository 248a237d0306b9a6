/*
 * Stand-in for the device SDK's com.hihonor.android.fluency.FluencyDetectorManagerEx, the
 * device's frame-drop detector: sessions are written to the log.
 */
package com.hihonor.android.fluency;

import android.util.Log;

public final class FluencyDetectorManagerEx {
    private static final String TAG = "FluencyDetector";

    private FluencyDetectorManagerEx() {
    }

    /**
     * Here begin, end and cancel only write a log line, so no frames are measured and no session
     * is reported.
     */
    public static void begin(int token, ConfigurationEx configuration) {
        Log.i(TAG, "begin " + token + " " + configuration);
    }

    public static void end(int token) {
        Log.i(TAG, "end " + token);
    }

    public static void cancel(int token) {
        Log.i(TAG, "cancel " + token);
    }

    public static class ConfigurationEx {
        private final int typeId;
        private final String layerName;
        private int targetFrameRate;
        private String componentName;
        private String tag;
        private long thresholdLostFrameMills;

        private ConfigurationEx(int typeId, String layerName) {
            this.typeId = typeId;
            this.layerName = layerName;
        }

        public static ConfigurationEx withLayerName(int typeId, String layerName) {
            return new ConfigurationEx(typeId, layerName);
        }

        public ConfigurationEx setTargetFrameRate(int frameRate) {
            targetFrameRate = frameRate;
            return this;
        }

        public ConfigurationEx setReportComponentName(String name) {
            componentName = name;
            return this;
        }

        public ConfigurationEx setTag(String value) {
            tag = value;
            return this;
        }

        public ConfigurationEx setThresholdLostFrameMills(long mills) {
            thresholdLostFrameMills = mills;
            return this;
        }

        @Override
        public String toString() {
            return typeId + " " + layerName + " at " + targetFrameRate + " fps for " + componentName + " " + tag
                    + ", lost frames over " + thresholdLostFrameMills + " ms";
        }
    }
}
