/*
 * Forwards each call to android.util.Log, prefixing every tag with LOG_PREFIX; the varargs
 * overloads format the message first.
 */
package com.dorbebex.threedphotowallpaperengine.utils;

import android.util.Log;

import java.util.Locale;

/**
 * 日志工具类，用于日志打印
 */
public class LogUtil {
    /**
     * Non-final, so reassigning it changes the tag of all later calls.
     */
    public static String LOG_PREFIX = "SpatialWallpaper_";
    public static boolean debug;

    static {
        debug = true;
    }

    public static void d(String tag, String msg) {
        Log.d(LOG_PREFIX + tag, msg);
    }

    public static void d(String tag, String format, Object... args) {
        // Locale.CHINA fixes number formatting; a bad format or argument throws before logging.
        Log.d(LOG_PREFIX + tag, String.format(Locale.CHINA, format, args));
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(LOG_PREFIX + tag, String.format(Locale.CHINA, format, args));
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(LOG_PREFIX + tag, String.format(Locale.CHINA, format, args));
    }

    public static void e(String tag, String msg) {
        Log.e(LOG_PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        // Log appends the throwable's stack trace to the message.
        Log.e(LOG_PREFIX + tag, msg, throwable);
    }
}
