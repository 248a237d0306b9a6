/*
 * Reads always-on-display settings for the current user from the secure settings store through
 * SettingsEx. It exposes the raw values and boolean checks built on them. Each read looks up the
 * current user by reflecting ActivityManager.getCurrentUser and falls back to user 0 if that
 * fails.
 */
package com.hihonor.wallpaper.utils;

import android.app.ActivityManager;

import com.hihonor.android.provider.SettingsEx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AodConfigurationUtils {
    /**
     * Always on display config
     */
    private static final String TAG = "AodConfigurationUtils";
    // 锁屏aod显示模式属性
    public static final String ENABLE_FULL_SCREEN_AOD = "enable_full_screen_AOD";

    // 全局and本地aod支持
    public static final String GLOBAL_AND_LOCAL = "global_and_local";

    // 仅支持全局aod
    public static final String GLOBAL_ONLY = "global_only";

    // 仅支持本地aod
    public static final String LOCAL_ONLY = "local_only";

    /**
     * 默认全屏aod状态
     */
    public static final int DEFAULT_FULL_SCREEN_STATE = -1;

    /**
     * 锁屏aod本地显示
     */
    public static final int AOD_LOCAL_SCREEN_DISPLAY = 0;

    /**
     * 锁屏aod全局显示
     */
    public static final int AOD_FULL_SCREEN_DISPLAY = 1;

    public static final String AOD_MODE_SUPPORTED = "aod-mode-supported";

    /**
     * 是否开启aod显示的开关
     */
    public static final String AOD_SWITCH = "aod_switch";

    /**
     * 是否开启aod显示锁屏开关关闭
     */
    public static final int AOD_SWITCH_CLOSE = 0;

    /**
     * 是否开启aod显示锁屏开关开启
     */
    public static final int AOD_SWITCH_OPEN = 1;

    /**
     * 获取aod的状态
     *
     * @return 全局为1，局部为0
     */
    public static int fetchAodMode() {
        // Local display (0) is passed as the default value for this read.
        int aodMode = SettingsEx.Secure.getIntForUser(GlobalContext.getContext()
                .getContentResolver(), ENABLE_FULL_SCREEN_AOD, AOD_LOCAL_SCREEN_DISPLAY,
                 getCurrentUser());
        LogUtil.i(TAG, "fetch aod mode = " + aodMode);
        return aodMode;
    }

    /**
     * 获取锁屏aod显示开关
     *
     * @return 开启开关为1，关闭开关为0
     */
    public static int fetchAodSwitch() {
        // Open (1) is passed as the default value for this read.
        int aodSwitch = SettingsEx.Secure.getIntForUser(GlobalContext.getContext()
                .getContentResolver(), AOD_SWITCH, AOD_SWITCH_OPEN,
                getCurrentUser());
        LogUtil.i(TAG, "fetch aod switch = " + aodSwitch);
        return aodSwitch;
    }

    /**
     * 锁屏aod显示模式：全局或仅本地
     *
     * @return 全局true，局部false
     */
    public static boolean isInFullScreenAodMode() {
        // Only exactly 1 counts as full screen. Any other value, such as DEFAULT_FULL_SCREEN_STATE
        // (-1), gives false.
        int aodMode = fetchAodMode();
        return aodMode == AOD_FULL_SCREEN_DISPLAY;
    }

    /**
     * 获取是否开启锁屏aod显示的开关
     *
     * @return 开启开关为true，关闭开关为false
     */
    public static boolean isAodSwitchOpen() {
        // Only exactly 1 counts as open. For example, 2 gives false.
        int aodSwitch = fetchAodSwitch();
        return aodSwitch == AOD_SWITCH_OPEN;
    }

    public static String fetchAodModeSupported() {
        // No default is passed, and the string is logged and returned as read.
        String aodModeSupported = SettingsEx.Secure.getStringForUser(
                GlobalContext.getContext().getContentResolver(),
                AOD_MODE_SUPPORTED, getCurrentUser());
        LogUtil.i(TAG, "fetch aodModeSupported: " + aodModeSupported);
        return aodModeSupported;
    }

    private static int getCurrentUser() {
        // User 0 is returned whenever the reflective lookup throws one of the caught exceptions.
        int currentUser = 0;
        try {
            Method method = ActivityManager.class.getMethod("getCurrentUser");
            if (method != null) {
                // getCurrentUser is static, so it is invoked with a null receiver, and the boxed
                // result is cast to int.
                Object object = method.invoke(null);
                currentUser = (int) object;
            }
        } catch (NoSuchMethodException e) {
            LogUtil.e(TAG, "No such Method err", e);
        } catch (IllegalAccessException e) {
            LogUtil.e(TAG, "illegal param err,", e);
        } catch (InvocationTargetException e) {
            LogUtil.e(TAG, "invocation err,", e);
        }
        return currentUser;
    }
}
