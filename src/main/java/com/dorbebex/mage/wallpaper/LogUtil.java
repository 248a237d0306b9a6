package com.dorbebex.mage.wallpaper;

import android.util.Log;

import java.util.Locale;

/**
 * 日志输出
 */
public class LogUtil {

    // log均使用此前缀
    public static String LOG_PREFIX = "VFX_";

    // Debug开关
    public static boolean debug = true;

    /**
     * Debug日志
     *
     * @param tag TAG
     * @param msg 消息
     */
    public static void d(String tag, String msg) {
        // Every tag gets LOG_PREFIX, so tag "Engine" is logged as "VFX_Engine".
        Log.d(LOG_PREFIX + tag, msg);
    }

    public static void d(String tag, String msg, Object... args) {
        // Locale.CHINA makes formatting independent of the device locale. A literal % in msg must
        // be written as %% here, unlike in d(tag, msg).
        Log.d(LOG_PREFIX + tag, String.format(Locale.CHINA, msg, args));
    }

    /**
     * Info日志
     *
     * @param tag TAG
     * @param msg 消息
     */
    public static void i(String tag, String msg, Object... args) {
        Log.i(LOG_PREFIX + tag, String.format(Locale.CHINA, msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(LOG_PREFIX + tag, String.format(Locale.CHINA, msg, args));
    }

    /**
     * Error日志
     *
     * @param tag TAG
     * @param msg 消息
     */
    public static void e(String tag, String msg) {
        Log.e(LOG_PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(LOG_PREFIX + tag, msg, e);
    }
}
