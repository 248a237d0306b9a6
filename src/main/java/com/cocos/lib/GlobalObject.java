package com.cocos.lib;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the host's context for the engine's Java helpers, from init until destroy.
 */
public class GlobalObject {
    private static Context sContext = null;

    public static void init(Context context, Activity activity, boolean isLaunchedByEngine) {
        sContext = context;
    }

    public static void destroy() {
        sContext = null;
    }

    public static Context getContext() {
        return sContext;
    }
}
