/*
 * Keeps one static Context and resolves app-specific external directories from it. init must run
 * before getExternalDir.
 */
package com.calronex.gritmobile.core.utils;

import android.content.Context;
import android.util.Log;

import com.calronex.gritmobile.log.GritLog;

public class ExternalStorage {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    /**
     * 获取外部文件目录路径
     * @param type 目录类型（如Environment.DIRECTORY_DOWNLOADS）
     * @return 目录绝对路径
     */
    public static String getExternalDir(String type) {
        // Without init, the method logs an error and returns null instead of a path.
        if (appContext != null) {
            return appContext.getExternalFilesDir(type).getAbsolutePath();
        } else {
            GritLog.log( Log.ERROR, "must call init first!!");
        }
        return null;
    }
}
