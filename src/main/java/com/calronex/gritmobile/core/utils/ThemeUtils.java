/*
 * Reports whether the context's theme sets windowIsTranslucent to true. A null context, or an
 * attribute that is unresolved or not a boolean, gives false.
 */
package com.calronex.gritmobile.core.utils;

import android.content.Context;
import android.util.TypedValue;

public class ThemeUtils {
    public static boolean isWindowTranslucent(Context context) {
        if (context == null) {
            return false;
        }
        //判断 activity 是否设置透明属性
        TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final value before the type check.
        boolean hasResolved = context.getTheme().resolveAttribute(android.R.attr.windowIsTranslucent, value, true);
        return hasResolved && value.type == TypedValue.TYPE_INT_BOOLEAN && value.data != 0;
    }
}
