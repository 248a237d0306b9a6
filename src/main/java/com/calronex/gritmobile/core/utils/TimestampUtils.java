/*
 * Formats the current time as a yyyyMMdd_HHmmss string in the default time zone.
 */
package com.calronex.gritmobile.core.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;

public class TimestampUtils {

    /**
     * 生成格式：年月日_时分秒
     */
    public static String formatCurrentTime() {
        long timestamp = System.currentTimeMillis();
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sdf.format(timestamp);
    }
}
