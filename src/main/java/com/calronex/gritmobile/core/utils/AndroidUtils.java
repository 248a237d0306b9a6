package com.calronex.gritmobile.core.utils;

import android.content.Context;

/**
 * The application context, set by GritPlayer when it is built.
 */
public class AndroidUtils {
    public static Context mContext;
}
