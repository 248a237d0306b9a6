package com.hihonor.wallpaper.utils;

import android.util.Log;

import java.util.Locale;

/**
 * 日志工具类
 *
 */
public class LogUtil {
    /**
     * Public and mutable; when false, every level, errors included, is silent.
     */
    public static boolean debug = true;
    /**
     * Prepended to every tag, so "Foo" logs as "H_Foo".
     */
    public static String LOG_PREFIX = "H_";

    /**
     * 打印调试日志
     *
     * @param tag log tag
     * @param msg log message
     */
    public static void d(String tag, String msg) {
        // The message is logged as is, so a '%' in it needs no escaping.
        if (debug) {
            Log.d(LOG_PREFIX + tag, msg);
        }
    }

    /**
     * log tag
     *
     * @param tag     log tag
     * @param message log msg
     * @param args    args
     */
    public static void d(String tag, String message, Object... args) {
        if (debug) {
            // message is a format pattern, so a literal '%' must be written "%%"; Locale.CHINA
            // keeps number output the same whatever the device locale.
            String log = String.format(Locale.CHINA, message, args);
            Log.d(LOG_PREFIX + tag, log);
        }
    }

    /**
     * log tag
     *
     * @param tag     log tag
     * @param message log msg
     * @param args    args
     */
    public static void i(String tag, String message, Object... args) {
        if (debug) {
            String log = String.format(Locale.CHINA, message, args);
            Log.i(LOG_PREFIX + tag, log);
        }
    }

    /**
     * log tag
     *
     * @param tag     log tag
     * @param message log msg
     * @param args    args
     */
    public static void w(String tag, String message, Object... args) {
        if (debug) {
            String log = String.format(Locale.CHINA, message, args);
            Log.w(LOG_PREFIX + tag, log);
        }
    }

    /**
     * log tag
     *
     * @param tag log tag
     * @param msg log msg
     */
    public static void e(String tag, String msg) {
        if (debug) {
            Log.e(LOG_PREFIX + tag, msg);
        }
    }

    /**
     * exception
     *
     * @param tag log tag
     * @param e   exception
     * @param msg log msg
     */
    public static void e(String tag, String msg, Throwable e) {
        if (debug) {
            Log.e(LOG_PREFIX + tag, msg, e);
        }
    }
}
